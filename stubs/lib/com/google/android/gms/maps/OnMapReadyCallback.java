// Stand-in for Google Maps' OnMapReadyCallback (maps need Play services and a renderer; not served
// here): told when the map of a SupportMapFragment is ready.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
