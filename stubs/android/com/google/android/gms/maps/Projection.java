// Stand-in for the Google Maps SDK (renderer): the visible region, a box centred on the camera
// target whose span follows the zoom (no real viewport).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {
    private final CameraPosition camera;

    Projection(CameraPosition camera) {
        this.camera = camera;
    }

    public VisibleRegion getVisibleRegion() {
        // Zoom 2 gives half 22.5, a 45-degree box.
        double half = 180.0 / Math.pow(2, Math.max(0f, camera.zoom)) / 2;
        LatLng c = camera.target;
        return new VisibleRegion(new LatLngBounds(
                new LatLng(c.latitude - half, c.longitude - half),
                new LatLng(c.latitude + half, c.longitude + half)));
    }
}
