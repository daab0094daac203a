// Stands for Google Play services' maps API (com.google.android.gms.maps), which needs the Play
// services app on the device and is served only on androidx: the callback a map is handed through.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
