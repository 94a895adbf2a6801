/*
 * Plain holder tying a named view to its owning CellAgent.
 */
package com.dianping.app.loader;

import android.view.View;

public class Cell {
	public String name;
	public View view;
	public CellAgent owner;
}
