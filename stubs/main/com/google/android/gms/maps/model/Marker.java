// Stands for Google Play services' maps API (com.google.android.gms.maps.model): a marker placed
// on the map.
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng mPosition;
    private final String mTitle;
    private final boolean mFlat;

    public Marker(LatLng position, String title, boolean flat) {
        mPosition = position;
        mTitle = title;
        mFlat = flat;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    public boolean isFlat() {
        return mFlat;
    }
}
