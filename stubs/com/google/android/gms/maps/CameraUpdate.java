// Stand-in for Google Maps' CameraUpdate (see MapFragment in this folder): a camera position, or
// bounds that the camera fits into the map's view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    private static final float MAX_ZOOM = 21;

    private final CameraPosition position;
    private final LatLngBounds bounds;
    private final int padding;

    CameraUpdate(CameraPosition position, LatLngBounds bounds, int padding) {
        this.position = position;
        this.bounds = bounds;
        this.padding = padding;
    }

    /**
     * Google Maps applies updates inside the map; here the map calls this with its view size and
     * density to turn bounds into a centred camera.
     */
    CameraPosition apply(int width, int height, float density) {
        if (position != null) {
            return position;
        }
        if (width == 0 || height == 0) {
            throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0.");
        }
        double left = Projection.worldX(bounds.southwest.longitude);
        double right = Projection.worldX(bounds.northeast.longitude);
        double top = Projection.worldY(bounds.northeast.latitude);
        double bottom = Projection.worldY(bounds.southwest.latitude);
        double base = Projection.worldSize(0, density);
        double fit = Math.min((width - 2.0 * padding) / ((right - left) * base), (height - 2.0 * padding) / ((bottom - top) * base));
        float zoom = (float) Math.min(MAX_ZOOM, Math.log(fit) / Math.log(2));
        LatLng centre = new LatLng(Projection.latitude((top + bottom) / 2), (bounds.southwest.longitude + bounds.northeast.longitude) / 2);
        return new CameraPosition(centre, zoom);
    }
}
