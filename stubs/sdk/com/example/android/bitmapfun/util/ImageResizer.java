// Stands in for the BitmapFun sample's ImageResizer: decodes images down-sampled (inSampleSize)
// to the worker's size.
package com.example.android.bitmapfun.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public abstract class ImageResizer extends ImageWorker {
    protected int mImageWidth, mImageHeight;

    public ImageResizer(Context context, int imageSize) {
        super(context);
        mImageWidth = mImageHeight = imageSize;
    }

    /** Decodes the bytes with the largest power-of-two sample size that keeps both sides at least the requested size. */
    public static Bitmap decodeSampledBitmap(byte[] data, int reqWidth, int reqHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight)
            sample *= 2;
        options.inSampleSize = sample;
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }
}
