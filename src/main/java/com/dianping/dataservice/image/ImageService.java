/*
 * Fetches images by URL. It looks in the disk cache first, then falls back to a GET through
 * HttpService.exchange on the debug agent's switched URL. The bytes are decoded into a Bitmap, and
 * freshly fetched bytes are stored only once they decode. Every answer is a BasicHttpResponse:
 * status 200 with the Bitmap, or a failure carrying an error.
 */
package com.dianping.dataservice.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.dianping.dataservice.DataService;
import com.dianping.dataservice.Request;
import com.dianping.dataservice.Response;
import com.dianping.dataservice.cache.CacheService;
import com.dianping.dataservice.http.BasicHttpResponse;
import com.dianping.dataservice.http.HttpService;
import com.dianping.dataservice.image.impl.ImageRequest;
import com.dianping.dataservice.mapi.MApiDebugAgent;

import java.io.File;

/**
 * Fetches images by URL; the answer's result is a Bitmap. Images of cacheable requests (any request
 * that is not an ImageRequest counts as one) are kept in {@link #cache()}.
 */
public class ImageService extends DataService<Request, Response> {
	private final MApiDebugAgent debugAgent;
	private final CacheService cache;

	public ImageService(Context context, MApiDebugAgent debugAgent) {
		this.debugAgent = debugAgent;
		this.cache = new CacheService(new File(context.getCacheDir(), "image"));
	}

	public CacheService cache() {
		return cache;
	}

	@Override
	public Response execSync(Request req) {
		boolean cacheable = !(req instanceof ImageRequest) || ((ImageRequest) req).cacheable();
		// Long.MAX_VALUE means stored images never expire by age; uncacheable requests skip the
		// lookup entirely.
		byte[] data = cacheable ? cache.get(req.url(), Long.MAX_VALUE) : null;
		boolean fetched = data == null;
		if (fetched) {
			BasicHttpResponse http = HttpService.exchange(debugAgent.switchUrl(req.url()), "GET", null, null);
			// A failure carries the exception, or for a non-2xx status a text such as "HTTP 404".
			if (http.error() != null || http.statusCode() / 100 != 2)
				return new BasicHttpResponse(http.statusCode(), http.headers(), null, http.error() != null ? http.error() : "HTTP " + http.statusCode());
			data = (byte[]) http.result();
		}
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
		// Bytes that do not decode fail with status 200 and are not written to the cache.
		if (bitmap == null)
			return new BasicHttpResponse(200, null, null, "not an image: " + req.url());
		// Only bytes just fetched are written, so a cache hit is not rewritten.
		if (fetched && cacheable)
			cache.put(req.url(), data);
		return new BasicHttpResponse(200, null, bitmap, null);
	}
}
