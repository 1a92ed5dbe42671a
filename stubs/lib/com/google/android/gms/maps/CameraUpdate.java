// Stand-in for Google Maps' CameraUpdate (maps need Play services and a renderer; not served
// here): a camera move made by CameraUpdateFactory; a null zoom keeps the current one.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public class CameraUpdate {
    final LatLng target;
    final Float zoom;

    CameraUpdate(LatLng target, Float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
