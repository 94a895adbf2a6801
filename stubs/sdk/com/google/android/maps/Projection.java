// Stands in for Google Maps v1's Projection: from a position to a point on the map view.
package com.google.android.maps;

import android.graphics.Point;

public interface Projection {
    Point toPixels(GeoPoint in, Point out);
}
