// Stands in for the BitmapFun sample's ImageFetcher: downloads an image by URL (HttpURLConnection)
// and decodes it resized to the worker's size.
package com.example.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class ImageFetcher extends ImageResizer {
    public ImageFetcher(Context context, int imageSize) {
        super(context, imageSize);
    }

    @Override
    protected Bitmap processBitmap(Object data) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(String.valueOf(data)).openConnection();
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;
            // Buffers the whole body in memory with no disk cache, unlike BitmapFun's
            // ImageFetcher, which downloads to a cache file first.
            InputStream in = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) != -1;)
                out.write(buf, 0, n);
            in.close();
            return decodeSampledBitmap(out.toByteArray(), mImageWidth, mImageHeight);
        } catch (Exception e) {
            return null;
        } finally {
            if (conn != null)
                conn.disconnect();
        }
    }
}
