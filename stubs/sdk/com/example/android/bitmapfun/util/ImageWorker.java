// Stands in for the BitmapFun sample's ImageWorker: loads an image by its data (or by an adapter
// position) into an ImageView off the main thread, through the cache, showing the loading image
// meanwhile and the failed image when the load gives nothing; a newer load or cancelWork on the
// same view drops the older one.
package com.example.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Loads images into ImageViews on two daemon threads, after checking the memory cache by the
 * data's string. The loads map keeps the newest Load for each view, and a finished Load sets its
 * view only if it is still that entry and not cancelled.
 */
public abstract class ImageWorker {
    public static abstract class ImageWorkerAdapter {
        public boolean isEnd;

        public abstract Object getItem(int num);

        public abstract int getSize();
    }

    private static final Map<ImageView, Load> loads = new WeakHashMap<ImageView, Load>();
    private static final Handler main = new Handler(Looper.getMainLooper());
    private static final Executor executor = Executors.newFixedThreadPool(2, new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "ImageWorker");
            t.setDaemon(true);
            return t;
        }
    });

    protected final Context mContext;
    private ImageWorkerAdapter adapter;
    private ImageCache cache;
    private boolean fadeIn = true;
    private int loadingImage, failedImage;

    protected ImageWorker(Context context) {
        mContext = context;
    }

    /** Gives the bitmap for the data, or null when it cannot be had; runs on a worker thread. */
    protected abstract Bitmap processBitmap(Object data);

    public void loadImage(int num, ImageView imageView) {
        loadImage(adapter.getItem(num), imageView);
    }

    public void loadImage(Object data, ImageView imageView) {
        cancelWork(imageView);
        Bitmap cached = cache == null ? null : cache.get(String.valueOf(data));
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        Load load = new Load(data, imageView);
        synchronized (loads) {
            loads.put(imageView, load);
        }
        if (loadingImage != 0)
            imageView.setImageResource(loadingImage);
        executor.execute(load);
    }

    public static void cancelWork(ImageView imageView) {
        synchronized (loads) {
            Load load = loads.remove(imageView);
            if (load != null)
                load.cancelled = true;
        }
    }

    public void setAdapter(ImageWorkerAdapter adapter) {
        this.adapter = adapter;
    }

    public ImageWorkerAdapter getAdapter() {
        return adapter;
    }

    public void setImageCache(ImageCache cache) {
        this.cache = cache;
    }

    public void setImageFadeIn(boolean fadeIn) {
        this.fadeIn = fadeIn;
    }

    public void setLoadingImage(int resId) {
        loadingImage = resId;
    }

    public void setLoadFailedImage(int resId) {
        failedImage = resId;
    }

    private class Load implements Runnable {
        final Object data;
        final WeakReference<ImageView> view;
        volatile boolean cancelled;

        Load(Object data, ImageView imageView) {
            this.data = data;
            view = new WeakReference<ImageView>(imageView);
        }

        public void run() {
            // A Load cancelled before it runs skips processBitmap but still posts, and the check
            // on the main thread then drops it.
            final Bitmap bitmap = cancelled ? null : processBitmap(data);
            if (bitmap != null && cache != null)
                cache.put(String.valueOf(data), bitmap);
            main.post(new Runnable() {
                public void run() {
                    ImageView iv = view.get();
                    synchronized (loads) {
                        if (cancelled || iv == null || loads.get(iv) != Load.this)
                            return;
                        loads.remove(iv);
                    }
                    if (bitmap == null) {
                        if (failedImage != 0)
                            iv.setImageResource(failedImage);
                    } else if (fadeIn) {
                        TransitionDrawable td = new TransitionDrawable(new Drawable[] {
                                new ColorDrawable(Color.TRANSPARENT), new BitmapDrawable(mContext.getResources(), bitmap) });
                        iv.setImageDrawable(td);
                        td.startTransition(200);
                    } else {
                        iv.setImageBitmap(bitmap);
                    }
                }
            });
        }
    }
}
