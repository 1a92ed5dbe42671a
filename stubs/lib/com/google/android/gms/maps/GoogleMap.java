// Stand-in for Google Maps' GoogleMap (maps need Play services and a renderer; not served here):
// keeps its markers and camera, and writes them as text into the fragment's plain view in place
// of map tiles. With no renderer, animating the camera moves it at once.
package com.google.android.gms.maps;

import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    private final List<MarkerOptions> markers = new ArrayList<>();
    private LatLng cameraTarget;
    private float cameraZoom = 2.0f;
    private TextView view;

    GoogleMap() {
    }

    void setView(TextView view) {
        this.view = view;
        show();
    }

    public void addMarker(MarkerOptions options) {
        markers.add(options);
        show();
    }

    public void moveCamera(CameraUpdate update) {
        cameraTarget = update.target;
        if (update.zoom != null) cameraZoom = update.zoom;
        show();
    }

    public void animateCamera(CameraUpdate update) {
        moveCamera(update);
    }

    private void show() {
        if (view == null) return;
        StringBuilder text = new StringBuilder();
        for (MarkerOptions marker : markers) {
            text.append(marker.getTitle());
            if (marker.getSnippet() != null) text.append("\n").append(marker.getSnippet());
            text.append("\n");
        }
        if (cameraTarget != null) {
            text.append(String.format(java.util.Locale.US, "%.5f, %.5f (zoom %.0f)",
                    cameraTarget.latitude, cameraTarget.longitude, cameraZoom));
        }
        view.setText(text.toString().trim());
    }
}
