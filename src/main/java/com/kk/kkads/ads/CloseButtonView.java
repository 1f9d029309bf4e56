/*
 * Draws a round close button: a filled circle sized to the view with a white X across its middle
 * half. The fill color comes from a two-entry state list keyed on pressed. It is read again on
 * every drawable state change and repaints only when the color differs.
 */
package com.kk.kkads.ads;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

public class CloseButtonView extends View
{
    private Paint paint;
    private int currentColor;
    private ColorStateList colorStates;
    private int size;
    
    public CloseButtonView(final Context context, final int size) {
        super(context);
        this.size = size;
        this.paint = new Paint();
        // The pressed entry comes first because a state list returns the first matching entry, and
        // the negated entry matches everything else.
        final int[][] states = { { android.R.attr.state_pressed }, { -android.R.attr.state_pressed } };
        final int[] colors = { 2097152000, 1275068416 };
        this.colorStates = new ColorStateList(states, colors);
        this.setLayoutParams(new ViewGroup.LayoutParams(size, size));
    }
    
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        this.paint.setColor(this.currentColor);
        // These are integer halves and quarters: size 48 gives a circle centered at 24 with radius
        // 24, and lines from 12 to 36.
        canvas.drawCircle(this.size / 2, this.size / 2, this.size / 2, this.paint);
        this.paint.setColor(Color.WHITE);
        canvas.drawLine(this.size / 4, this.size / 4, this.size * 3 / 4, this.size * 3 / 4, this.paint);
        canvas.drawLine(this.size * 3 / 4, this.size / 4, this.size / 4, this.size * 3 / 4, this.paint);
    }
    
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        this.refreshColor();
    }
    
    private void refreshColor() {
        final int[] states = this.getDrawableState();
        // The default 0 applies only if no entry matches, and currentColor starts at 0 until the
        // first state change.
        final int color = this.colorStates.getColorForState(states, 0);
        if (color != this.currentColor) {
            this.currentColor = color;
            this.invalidate();
        }
    }
}
