// Stand-in for the Google Maps SDK (renderer): nothing is drawn; the map keeps its markers,
// camera position, map type and settings as state. moveCamera applies at once, animateCamera
// on the main looper; camera-change listeners are told on the main looper.
// setMyLocationEnabled(true) throws SecurityException without a location permission, as on a
// device. Stand-in only: getStandInMarkers() lists the markers on the map.
package com.google.android.gms.maps;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    /** The deprecated camera listener the app uses. */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final Context context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), 2f, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private float minZoom = 2f;
    private float maxZoom = 21f;
    private OnMarkerClickListener markerClickListener;
    private OnCameraChangeListener cameraChangeListener;

    GoogleMap(Context context) {
        this.context = context;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        if (enabled && context != null
                && context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("my location requires permission ACCESS_FINE_LOCATION or ACCESS_COARSE_LOCATION");
        }
        myLocationEnabled = enabled;
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public void setMinZoomPreference(float minZoom) {
        this.minZoom = minZoom;
        if (cameraPosition.zoom < minZoom) apply(cameraPosition);
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public Projection getProjection() {
        return new Projection(cameraPosition);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        return marker;
    }

    public void clear() {
        for (Marker m : markers) m.remove();
        markers.clear();
    }

    /** Stand-in only: the markers now on the map. */
    public List<Marker> getStandInMarkers() {
        return new ArrayList<>(markers);
    }

    /** Stand-in only: a tap on a marker, as the user would make it. */
    public boolean standInClickMarker(Marker marker) {
        boolean consumed = markerClickListener != null && markerClickListener.onMarkerClick(marker);
        if (!consumed) {
            marker.showInfoWindow();
            apply(new CameraPosition(marker.getPosition(), cameraPosition.zoom,
                    cameraPosition.tilt, cameraPosition.bearing));
        }
        return consumed;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        markerClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        cameraChangeListener = listener;
    }

    public void moveCamera(CameraUpdate update) {
        apply(update.position);
    }

    /**
     * Unlike the SDK, which moves the camera through intermediate frames over time, this stub
     * jumps to the final position on the next main-looper turn.
     */
    public void animateCamera(final CameraUpdate update) {
        main.post(new Runnable() {
            @Override
            public void run() {
                apply(update.position);
            }
        });
    }

    private void apply(CameraPosition p) {
        float zoom = Math.max(minZoom, Math.min(maxZoom, p.zoom));
        cameraPosition = new CameraPosition(p.target, zoom, p.tilt, p.bearing);
        final CameraPosition now = cameraPosition;
        main.post(new Runnable() {
            @Override
            public void run() {
                if (cameraChangeListener != null) cameraChangeListener.onCameraChange(now);
            }
        });
    }
}
