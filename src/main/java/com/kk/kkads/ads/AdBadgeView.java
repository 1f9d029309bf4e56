/*
 * Builds a fixed-style ad label: white text on a translucent dark background, centered, with 4dp
 * by 2dp padding and a 12dp text size converted to pixels.
 */
package com.kk.kkads.ads;

import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.kk.kkads.util.DensityUtil;

public class AdBadgeView extends TextView {
	public AdBadgeView(Context context) {
		super(context);
		setPadding(DensityUtil.dpToPx(context, 4), DensityUtil.dpToPx(context, 2), 
						DensityUtil.dpToPx(context, 4), DensityUtil.dpToPx(context, 2));
		setGravity(Gravity.CENTER);
		// The label text is two code points joined into one string.
		setText(String.valueOf(Character.toChars(24191)) + String.valueOf(Character.toChars(21578)));
		setTextSize(TypedValue.COMPLEX_UNIT_PX, DensityUtil.dpToPx(context, 12));
		setTextColor(0xffffffff);
		setBackgroundColor(0x4c000000);
	}
}
