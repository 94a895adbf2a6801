// Stands in for the BitmapFun sample's ImageCache: a memory cache (LruCache, an eighth of the heap)
// of decoded images by key, one per cache name; it caches nothing when its memory cache is off.
package com.example.android.bitmapfun.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import java.util.HashMap;
import java.util.Map;

public class ImageCache {
    public static class ImageCacheParams {
        public final String uniqueName;
        public boolean memoryCacheEnabled = true;

        public ImageCacheParams(String uniqueName) {
            this.uniqueName = uniqueName;
        }
    }

    private static final Map<String, ImageCache> caches = new HashMap<String, ImageCache>();
    private final LruCache<String, Bitmap> memory;

    private ImageCache(ImageCacheParams params) {
        memory = !params.memoryCacheEnabled ? null
                : new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
                    @Override
                    protected int sizeOf(String key, Bitmap value) {
                        return value.getRowBytes() * value.getHeight();
                    }
                };
    }

    public static synchronized ImageCache findOrCreateCache(Activity activity, ImageCacheParams params) {
        ImageCache cache = caches.get(params.uniqueName);
        if (cache == null)
            caches.put(params.uniqueName, cache = new ImageCache(params));
        return cache;
    }

    Bitmap get(String key) {
        return memory == null ? null : memory.get(key);
    }

    void put(String key, Bitmap bitmap) {
        if (memory != null)
            memory.put(key, bitmap);
    }
}
