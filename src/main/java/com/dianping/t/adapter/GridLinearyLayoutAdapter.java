/*
 * Base adapter for a grid laid out in rows. Subclasses give the column count and may override the
 * per-item weight (default 1) and the column width and spacings (default 0).
 */
package com.dianping.t.adapter;

import com.dianping.adapter.BasicAdapter;

public abstract class GridLinearyLayoutAdapter extends BasicAdapter {

	/**
	 * 列数
	 */
	public abstract int getColumnCount();

	/**
	 * 列的占比
	 */
	public float getWeight(int position) {
		return 1.0f;
	}

	public int getColumnWidth() {
		return 0;
	}
	
	public int getVerticalSpacing() {
		return 0;
	}

	public int getHorizontalSpacing() {
		return 0;
	}
}
