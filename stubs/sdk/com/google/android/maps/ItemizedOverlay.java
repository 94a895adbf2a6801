// Stands in for Google Maps v1's ItemizedOverlay: populate() takes the items from createItem/size;
// it draws each item's marker at its position and hands a tap on a marker to onTap(index).
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the items built by the last populate() and draws each item's marker, or the default one,
 * at its projected point. Taps test the last item first.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();
    private int focused = -1;

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    protected final void populate() {
        items.clear();
        for (int i = 0, n = size(); i < n; i++)
            items.add(createItem(i));
        if (focused >= items.size())
            focused = -1;
    }

    public final Item getItem(int position) {
        return items.get(position);
    }

    protected void setLastFocusedIndex(int index) {
        focused = index;
    }

    public void setFocus(Item item) {
        focused = items.indexOf(item);
    }

    /** Anchors the drawable at its bottom centre. */
    protected static Drawable boundCenterBottom(Drawable d) {
        int w = d.getIntrinsicWidth(), h = d.getIntrinsicHeight();
        d.setBounds(-w / 2, -h, w - w / 2, 0);
        return d;
    }

    protected boolean onTap(int index) {
        return false;
    }

    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection pr = mapView.getProjection();
        Point tap = pr.toPixels(p, null);
        for (int i = items.size() - 1; i >= 0; i--) {
            Point at = pr.toPixels(items.get(i).getPoint(), null);
            if (marker(items.get(i)).getBounds().contains(tap.x - at.x, tap.y - at.y))
                return onTap(i);
        }
        return false;
    }

    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        Projection pr = mapView.getProjection();
        for (Item item : items) {
            Point at = pr.toPixels(item.getPoint(), null);
            drawAt(canvas, marker(item), at.x, at.y, shadow);
        }
    }

    private Drawable marker(Item item) {
        Drawable d = item.getMarker(0);
        return d != null ? d : defaultMarker;
    }
}
