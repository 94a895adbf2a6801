package com.dianping.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.dianping.app.DPApplication;
import com.dianping.dataservice.Request;
import com.dianping.dataservice.RequestHandler;
import com.dianping.dataservice.Response;
import com.dianping.dataservice.image.ImageService;
import com.dianping.dataservice.image.impl.ImageRequest;
import com.dianping.t.R;

/**
 * An ImageView that loads its picture by URL through the "image" service. While loading, for an
 * empty URL and after a failure it shows the matching placeholder (0 = none), centred; the
 * view's own scale type comes back with the picture.
 */
public class NetworkImageView extends ImageView implements RequestHandler<Request, Response> {

    protected int placeholderEmpty = R.drawable.network_image_view_placeholder;
    protected int placeholderLoading = R.drawable.network_image_view_placeholder;
    protected int placeholderError = R.drawable.network_image_view_placeholder;
    protected boolean hasSavedScaleType;
    protected ScaleType savedScaleType;
    protected boolean currentPlaceholder;
    protected String url;
    protected Request request;

    public NetworkImageView(Context context) {
        this(context, null, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setPlaceholderEmpty(int resId) {
        placeholderEmpty = resId;
    }

    public void setPlaceholderLoading(int resId) {
        placeholderLoading = resId;
    }

    public void setPlaceholderError(int resId) {
        placeholderError = resId;
    }

    /** Loads the URL unless it is the one already shown or loading. */
    public void setImage(String url) {
        if (url != null && url.equals(this.url) && (request != null || !currentPlaceholder))
            return;
        cancel();
        this.url = url;
        if (TextUtils.isEmpty(url)) {
            showPlaceholder(placeholderEmpty);
            return;
        }
        showPlaceholder(placeholderLoading);
        request = new ImageRequest(url, ImageRequest.TYPE_THUMBNAIL, true);
        ((ImageService) DPApplication.instance().getService("image")).exec(request, this);
    }

    /** Shows a bundled drawable in place of any URL. */
    public void setLocalDrawable(Drawable drawable) {
        cancel();
        url = null;
        restoreScaleType();
        currentPlaceholder = false;
        setImageDrawable(drawable);
    }

    protected void cancel() {
        if (request != null)
            ((ImageService) DPApplication.instance().getService("image")).abort(request, this, true);
        request = null;
    }

    protected ScaleType placeholderScaleType() {
        return ScaleType.CENTER;
    }

    protected void showPlaceholder(int resId) {
        if (!hasSavedScaleType) {
            savedScaleType = getScaleType();
            hasSavedScaleType = true;
        }
        setScaleType(placeholderScaleType());
        currentPlaceholder = true;
        setImageDrawable(resId == 0 ? null : getResources().getDrawable(resId));
    }

    private void restoreScaleType() {
        if (hasSavedScaleType)
            setScaleType(savedScaleType);
        hasSavedScaleType = false;
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        restoreScaleType();
        currentPlaceholder = false;
        super.setImageBitmap(bm);
    }

    @Override
    public void onRequestStart(Request req) {
    }

    @Override
    public void onRequestProgress(Request req, int count, int total) {
    }

    @Override
    public void onRequestFinish(Request req, Response resp) {
        if (req != request)
            return;
        request = null;
        if (resp.result() instanceof Bitmap)
            setImageBitmap((Bitmap) resp.result());
        else
            showPlaceholder(placeholderError);
    }

    @Override
    public void onRequestFailed(Request req, Response resp) {
        if (req != request)
            return;
        request = null;
        showPlaceholder(placeholderError);
    }
}
