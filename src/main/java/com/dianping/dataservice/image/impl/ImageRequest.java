package com.dianping.dataservice.image.impl;

import com.dianping.dataservice.Request;

/**
 * An image by URL. A cacheable one is kept in, and first looked up in, the image cache.
 */
public class ImageRequest implements Request {
	public static final int TYPE_THUMBNAIL = 1;

	private final String url;
	private final boolean cacheable;

	/** {@code type}: the kind of image (e.g. {@link #TYPE_THUMBNAIL}); all kinds are fetched alike. */
	public ImageRequest(String url, int type, boolean cacheable) {
		this.url = url;
		this.cacheable = cacheable;
	}

	@Override
	public String url() {
		return url;
	}

	public boolean cacheable() {
		return cacheable;
	}
}
