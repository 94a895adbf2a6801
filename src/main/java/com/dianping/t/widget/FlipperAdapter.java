/*
 * A callback contract for a flipper that steps between items, builds and recycles their views, and
 * reports taps and moves.
 */
package com.dianping.t.widget;

import android.view.View;

public interface FlipperAdapter<T> {

    View getView(T object, View convertView);

    void recycleView(View convertView);

    T getPreviousItem(T object);

    T getNextItem(T object);

    void onTap(T object);

    void onMoved(T previousObject, T currentObject);

    void onMoving(T previousObject, T currentObject);

}
