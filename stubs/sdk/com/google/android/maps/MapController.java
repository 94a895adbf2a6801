// Stands in for Google Maps v1's MapController: moves the centre and sets the zoom of its MapView.
package com.google.android.maps;

public class MapController {
    private final MapView map;

    MapController(MapView map) {
        this.map = map;
    }

    public void animateTo(GeoPoint point) {
        setCenter(point);
    }

    public void setCenter(GeoPoint point) {
        map.center = point;
        map.invalidate();
    }

    public int setZoom(int level) {
        map.zoom = Math.max(1, Math.min(level, map.getMaxZoomLevel()));
        map.invalidate();
        return map.zoom;
    }

    /** Takes the closest zoom at which the span (microdegrees) fits in the view. */
    public void zoomToSpan(int latSpanE6, int lngSpanE6) {
        int w = map.getWidth() > 0 ? map.getWidth() : 256, h = map.getHeight() > 0 ? map.getHeight() : 256;
        int z = map.getMaxZoomLevel();
        while (z > 1 && (latSpanE6 * MapView.scale(z) > h || lngSpanE6 * MapView.scale(z) > w))
            z--;
        setZoom(z);
    }
}
