// Stand-in for Google Maps' OnMapReadyCallback (see MapFragment in this folder).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
