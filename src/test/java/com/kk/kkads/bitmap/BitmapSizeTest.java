/*
 * Checks that BitmapDecoder samples an image down to fit the requested bounds. Also checks that
 * ViewSizeUtil takes a view's size from its laid-out size, its layout params or its maximum size,
 * and gives fixed values for no view.
 */
package com.kk.kkads.bitmap;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BitmapSizeTest {

    @Test
    public void decodesWithinBounds() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // An 800 by 400 PNG held in memory; the decoder's source is these bytes, handed to
        // BitmapFactory with the decoder's options.
        Bitmap.createBitmap(800, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] bytes = png.toByteArray();
        BitmapDecoder decoder = new BitmapDecoder() {
            @Override
            public Bitmap decodeWithOptions(BitmapFactory.Options options) {
                return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            }
        };
        Bitmap small = decoder.decodeBitmap(200, 200); // sample size max(2, 4)
        assertEquals(200, small.getWidth());
        assertEquals(100, small.getHeight());
        // The sampled bitmap is decoded as RGB_565.
        assertEquals(Bitmap.Config.RGB_565, small.getConfig());
        // Bounds larger than the image need no sampling, so the full 800 by 400 comes back.
        Bitmap full = decoder.decodeBitmap(1000, 1000);
        assertEquals(800, full.getWidth());
        assertEquals(400, full.getHeight());
    }

    @Test
    public void readsViewSizes() {
        Application app = RuntimeEnvironment.getApplication();
        // A null view gives 720 wide and 96 high.
        assertEquals(720, ViewSizeUtil.getViewWidth(null));
        assertEquals(96, ViewSizeUtil.getViewHeight(null));
        ImageView view = new ImageView(app);
        view.setLayoutParams(new ViewGroup.LayoutParams(300, 50));
        assertEquals(300, ViewSizeUtil.getViewWidth(view));
        assertEquals(50, ViewSizeUtil.getViewHeight(view));
        // Once laid out, the view's 120 by 40 takes precedence over its 300 by 50 params.
        view.layout(0, 0, 120, 40);
        assertEquals(120, ViewSizeUtil.getViewWidth(view));
        assertEquals(40, ViewSizeUtil.getViewHeight(view));
        // With -2 (WRAP_CONTENT) and no maximum set, the width reads 0; once maximums are set,
        // they are returned.
        view.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
        assertEquals(0, ViewSizeUtil.getViewWidth(view));
        view.setMaxWidth(500);
        view.setMaxHeight(90);
        assertEquals(500, ViewSizeUtil.getViewWidth(view));
        assertEquals(90, ViewSizeUtil.getViewHeight(view));
    }
}
