// Stands for Google Play services' maps API (com.google.android.gms.maps): a map with no tiles
// that keeps its camera position, map type and markers, as the real map does.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;

    private LatLng mCameraTarget;
    private float mZoom;
    private int mMapType = MAP_TYPE_NORMAL;
    private final List<Marker> mMarkers = new ArrayList<Marker>();

    GoogleMap() {
    }

    public void moveCamera(CameraUpdate update) {
        mCameraTarget = update.target;
        mZoom = update.zoom;
    }

    public void setMapType(int type) {
        mMapType = type;
    }

    public int getMapType() {
        return mMapType;
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.getPosition(), options.getTitle(), options.isFlat());
        mMarkers.add(marker);
        return marker;
    }

    /** The camera's target, or null before any move. */
    public LatLng getCameraTarget() {
        return mCameraTarget;
    }

    public float getCameraZoom() {
        return mZoom;
    }

    public List<Marker> getMarkers() {
        return mMarkers;
    }
}
