/*
 * Decodes a bitmap in two passes: the first reads only its dimensions, and the second decodes in
 * RGB_565 with a sample size that shrinks it toward the given bounds. Subclasses supply
 * decodeWithOptions and must be able to read their source twice.
 */
package com.kk.kkads.bitmap;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;
import android.util.Log;

public abstract class BitmapDecoder
{
    public Bitmap decodeBitmap(int maxWidth, int maxHeight) {
    	Log.e("ADS", "BitmapDecoder -- decodeBitmap[" + new Throwable().getStackTrace()[0].getLineNumber() + "]  : " + maxWidth + " " + maxHeight);
        Options options = new Options();
        options.inJustDecodeBounds = true;
        this.decodeWithOptions(options);
        this.applySampleSize(options, maxWidth, maxHeight);
        return this.decodeWithOptions(options);
    }
    
    private void applySampleSize(final Options options, final int maxWidth, final int maxHeight) {
        final int width = options.outWidth;
        final int height = options.outHeight;
        int scale = 1;
        if (width > maxWidth || height > maxHeight) {
            // Example: 2000x1000 into 720x96 gives round(10.42)=10 and round(2.78)=3, so
            // inSampleSize is 10; images within both bounds keep 1.
            scale = Math.max(Math.round(height / (float)maxHeight), Math.round(width / (float)maxWidth));
        }
        options.inSampleSize = scale;
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        options.inJustDecodeBounds = false;
        options.inPurgeable = true;
        options.inInputShareable = true;
    }
    
    public abstract Bitmap decodeWithOptions(Options options);
}
