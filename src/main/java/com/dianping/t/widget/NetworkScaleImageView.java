/*
 * Thumbnail view that rescales each downloaded bitmap to a width tied to the screen size, then
 * resizes its own layout params to match. onRequestFinish passes the response through adjustSize,
 * caches the scaled bitmap by URL and hands it to setImageBitmap.
 */
package com.dianping.t.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.ViewGroup;

import com.dianping.dataservice.Request;
import com.dianping.dataservice.Response;
import com.dianping.t.app.TuanApplication;
import com.dianping.t.util.Utils;

import java.lang.ref.WeakReference;

public class NetworkScaleImageView extends NetworkThumbView {

	public NetworkScaleImageView(Context context) {
		this(context, null);
	}

	public NetworkScaleImageView(Context context, AttributeSet attrs) {
		super(context, attrs, 0);
	}

	public NetworkScaleImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onRequestFinish(Request req, Response response) {
		// Only the first response to the current request is used; stale or repeated responses are
		// ignored. The view is marked retrieved and the request cleared even when scaling yields
		// null.
		if (Boolean.FALSE == imageRetrieve && req == request) {
			Bitmap bm = (Bitmap) response.result();
			bm = adjustSize(bm);
			if (bm != null) {
				// The cache holds only a weak reference, so the scaled bitmap can be reclaimed
				// once the view drops it.
				memcache().put(req.url(),new WeakReference<Bitmap>(bm));
				setImageBitmap(bm);
			}
			imageRetrieve = true;
			request = null;
		}
	}

	protected Bitmap adjustSize(Bitmap bm) {
		if (bm == null) {
			return null;
		}
		Context ctx = TuanApplication.instance();
		DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
		int width = dm.widthPixels;

		int bmWidth = bm.getWidth();
		int bmHeight = bm.getHeight();
		// Target width is three quarters of the screen width, capped at 360 dp. Height keeps the
		// bitmap's aspect ratio but is capped at 1.2 times the width. On a 720 px screen whose cap
		// exceeds 540, a 400x600 bitmap targets 540 wide and 810 high, capped to 648, so the axes
		// scale by 1.35 and 1.08.
		int toWidth = width * 3 / 4;
		if (toWidth > Utils.dip2px(ctx, 360)) {
			toWidth = Utils.dip2px(ctx, 360);
		}
		int toHeight = toWidth * bmHeight / bmWidth;
		if (toHeight > toWidth * 6 / 5) {
			toHeight = toWidth * 6 / 5;
		}
		// 缩放图片动作
		if (toWidth != bmWidth || toHeight != bmHeight) {
			Bitmap tbm;
			try {
				Matrix matrix = new Matrix();
				matrix.postScale(((float) toWidth) / bmWidth, ((float) toHeight)
						/ bmHeight);
				tbm = Bitmap.createBitmap(bm, 0, 0, bmWidth, bmHeight, matrix,
						true);
				// The source bitmap is recycled once the scaled copy exists, so callers must not
				// reuse the bitmap they passed in.
				bm.recycle();
				bm = tbm;
			} catch (OutOfMemoryError e) {
				// When memory runs out, null is returned, so nothing is cached or shown.
				System.gc();
				System.runFinalization();
				return null;
			}
		}
		return bm;
	}
	
	@Override
	public void setImageBitmap(Bitmap bm) {
		// Sizes the layout params to the bitmap's pixel size before display; bm must not be null
		// when params exist.
		ViewGroup.LayoutParams lp = getLayoutParams();
		if(lp != null) {
			lp.height = bm.getHeight();
			lp.width = bm.getWidth();
		}
		super.setImageBitmap(bm);
	}
}
