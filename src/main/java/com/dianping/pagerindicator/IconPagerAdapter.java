package com.dianping.pagerindicator;

public interface IconPagerAdapter {
	/**
	 * Get icon representing the page at {@code index} in the adapter.
	 */
	int getIconResId(int index);
	
	/**
	 * Number of pages; icons are requested for indices from zero up to one less than this count.
	 */
	int getCount();
}
