package com.dianping.t.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;

import com.dianping.dataservice.Request;
import com.dianping.dataservice.Response;
import com.dianping.widget.NetworkImageView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/**
 * A NetworkImageView for thumbnails: loaded bitmaps are also kept, weakly, in a memory cache shared
 * by all thumbs (and read by the share code through getMemBitmap), so a thumb seen again shows at
 * once. imageRetrieve tells whether the current URL's bitmap has arrived.
 */
public class NetworkThumbView extends NetworkImageView {

    private static final Map<String, WeakReference<Bitmap>> MEMCACHE = new HashMap<String, WeakReference<Bitmap>>();

    protected boolean imageRetrieve;

    public NetworkThumbView(Context context) {
        this(context, null, 0);
    }

    public NetworkThumbView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkThumbView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    protected static Map<String, WeakReference<Bitmap>> memcache() {
        return MEMCACHE;
    }

    public static Bitmap getMemBitmap(String url) {
        WeakReference<Bitmap> ref = url == null ? null : MEMCACHE.get(url);
        Bitmap bm = ref == null ? null : ref.get();
        return bm == null || bm.isRecycled() ? null : bm;
    }

    @Override
    public void setImage(String url) {
        Bitmap bm = getMemBitmap(url);
        if (bm != null) {
            cancel();
            this.url = url;
            imageRetrieve = true;
            setImageBitmap(bm);
            return;
        }
        if (url == null || !url.equals(this.url))
            imageRetrieve = false;
        super.setImage(url);
    }

    @Override
    public void onRequestFinish(Request req, Response resp) {
        if (!imageRetrieve && req == request && resp.result() instanceof Bitmap) {
            memcache().put(req.url(), new WeakReference<Bitmap>((Bitmap) resp.result()));
            imageRetrieve = true;
        }
        super.onRequestFinish(req, resp);
    }
}
