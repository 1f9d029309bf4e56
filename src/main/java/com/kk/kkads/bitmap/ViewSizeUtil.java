/*
 * Estimates an ImageView's width or height for decoding. It tries, in order, the laid-out size,
 * the layout-param size and the private max-size field read by reflection. A null view gets
 * defaults of 720 by 96, while a non-null view with none of these known yields 0.
 */
package com.kk.kkads.bitmap;

import android.view.ViewGroup;
import android.widget.ImageView;

import java.lang.reflect.Field;

public class ViewSizeUtil
{
    private static int defaultWidth = 720;
    private static int defaultHeight = 96;
    
    public static int getViewWidth(final ImageView view) {
        int width = 0;
        if (view != null) {
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            // WRAP_CONTENT skips the measured size; a view not yet laid out reports 0 and falls
            // through.
            if (layoutParams != null && layoutParams.width != ViewGroup.LayoutParams.WRAP_CONTENT) {
                width = view.getWidth();
            }
            if ((width <= 0) && (layoutParams != null)) {
                // MATCH_PARENT and WRAP_CONTENT are negative, so they still fall through to the
                // max field.
                width = layoutParams.width;
            }
            if (width <= 0) {
                width  = readIntField(view, "mMaxWidth");
            }
        }
        else {
            width = ViewSizeUtil.defaultWidth;
        }
        return width;

        }
    
    public static int getViewHeight(final ImageView view) {
        int height = 0;
        if (view != null) {
            final ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
            if (layoutParams != null && layoutParams.height != ViewGroup.LayoutParams.WRAP_CONTENT) {
                height = view.getHeight();
            }
            if ((height <= 0) && (layoutParams != null)) {
                height = layoutParams.height;
            }
            if (height <= 0) {
                height = readIntField(view, "mMaxHeight");
            }
        }
        else {
            height = ViewSizeUtil.defaultHeight;
        }
        return height;
    }
    
    private static int readIntField(final ImageView view, final String fieldName) {
        try {
            final Field field = ImageView.class.getDeclaredField(fieldName);
            field.setAccessible(true);
            final int value = (Integer)field.get(view);
            // A non-positive maximum, or an unset one equal to Integer.MAX_VALUE, counts as
            // unknown and gives 0.
            if (value > 0 && value < Integer.MAX_VALUE) {
                return value;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
