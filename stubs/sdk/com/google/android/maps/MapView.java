// Stands in for Google Maps v1's MapView: a plain view with no map tiles. It holds its centre,
// zoom and overlays, and draws the overlays on a flat projection (256 px for 360 degrees at zoom 0).
package com.google.android.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    GeoPoint center = new GeoPoint(0, 0);
    int zoom = 1;
    private final List<Overlay> overlays = new ArrayList<Overlay>();
    private final MapController controller = new MapController(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Pixels per microdegree at a zoom level. */
    static double scale(int zoom) {
        return 256.0 * (1 << zoom) / 360e6;
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    public int getMaxZoomLevel() {
        return 21;
    }

    public void setBuiltInZoomControls(boolean on) {
    }

    public Projection getProjection() {
        return new Projection() {
            public Point toPixels(GeoPoint in, Point out) {
                if (out == null)
                    out = new Point();
                double s = scale(zoom);
                out.set((int) (getWidth() / 2 + (in.getLongitudeE6() - center.getLongitudeE6()) * s),
                        (int) (getHeight() / 2 - (in.getLatitudeE6() - center.getLatitudeE6()) * s));
                return out;
            }
        };
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        for (Overlay o : new ArrayList<Overlay>(overlays))
            o.draw(canvas, this, false);
    }
}
