// Stand-in for Google Maps' BitmapDescriptor (see MapFragment in com/google/android/gms/maps): the
// drawable resource a marker shows.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }
}
