// Stands for Google Play services' maps API (com.google.android.gms.maps.model): a marker's
// settings, set builder-style.
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng mPosition;
    private String mTitle;
    private boolean mFlat;

    /**
     * A null position is stored here in this stub; the Play services class throws
     * IllegalArgumentException for a null LatLng.
     */
    public MarkerOptions position(LatLng position) {
        mPosition = position;
        return this;
    }

    public MarkerOptions title(String title) {
        mTitle = title;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        mFlat = flat;
        return this;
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
