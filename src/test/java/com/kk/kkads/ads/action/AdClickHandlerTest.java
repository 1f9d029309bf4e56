/*
 * Tests AdClickHandler through a small subclass bound to a Robolectric activity, covering how
 * handleAdClick acts on each action type and the views its factory methods build.
 * getNextStartedActivity takes intents off the shadow's queue, so a null there means nothing was
 * started since the last check. The close button's drawing is captured by a canvas that records
 * calls instead of painting.
 */
package com.kk.kkads.ads.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.kk.kkads.ads.AdBadgeView;
import com.kk.kkads.ads.AdData;
import com.kk.kkads.ads.CloseButtonView;
import com.kk.kkads.ads.ResultActivity;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class AdClickHandlerTest {
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** The ad view's part: it opens links itself. */
    private class AdView extends AdClickHandler {
        String opened;

        AdView() {
            // Pointing the handler's activityRef at the test activity makes that activity's shadow
            // the one that records started intents.
            activityRef = new SoftReference<Activity>(activity);
        }

        @Override
        protected void openUrl(String url) {
            // Records the url instead of opening it, so action 2 can be checked without a browser.
            opened = url;
        }

        boolean click(int type, String data) {
            AdData ad = new AdData();
            ad.actionType = type;
            ad.actionData = data;
            return handleAdClick(ad);
        }
    }

    @Test
    public void handlesTheFourActions() {
        AdView ad = new AdView();
        ShadowActivity shadow = shadowOf(activity);
        // Action 1 returns false and opens the url in ResultActivity.
        assertFalse(ad.click(1, "http://ads.example.test/a"));
        Intent browser = shadow.getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), browser.getComponent().getClassName());
        assertEquals("http://ads.example.test/a", browser.getStringExtra(ResultActivity.EXTRA_URL));

        assertTrue(ad.click(2, "http://ads.example.test/b"));
        assertEquals("http://ads.example.test/b", ad.opened);
        assertNull(shadow.getNextStartedActivity());

        // Action 3 reads JSON: the Activity key names the class to start, and the other keys
        // become string extras of the same names.
        assertTrue(ad.click(3, "{\"Activity\":\"com.kk.kkads.ads.ResultActivity\",\"url\":\"http://c\",\"from\":\"ad\"}"));
        Intent action = shadow.getNextStartedActivity();
        assertEquals(ResultActivity.class.getName(), action.getComponent().getClassName());
        assertEquals("http://c", action.getStringExtra("url"));
        assertEquals("ad", action.getStringExtra("from"));
        // an Activity that isn't there, or no JSON at all: nothing is started
        assertTrue(ad.click(3, "{\"Activity\":\"com.example.Missing\"}"));
        assertTrue(ad.click(3, "not json"));
        assertNull(shadow.getNextStartedActivity());

        // Action 4 returns false, while type 9 and a null ad return true; the one null check after
        // them covers all three, since none of them queued an intent.
        assertFalse(ad.click(4, "http://ads.example.test/d"));
        assertTrue(ad.click(9, "x"));
        assertTrue(ad.handleAdClick(null));
        assertNull(shadow.getNextStartedActivity());
    }

    /**
     * The xhdpi qualifier fixes two pixels per dp, so every pixel value asserted here is the one
     * for that density.
     */
    @Test
    @Config(qualifiers = "xhdpi")
    public void buildsTheAdViews() {
        AdView ad = new AdView();
        AdBadgeView badge = ad.createBadge(activity);
        assertEquals("\u5e7f\u544a", badge.getText().toString());
        assertEquals(24f, badge.getTextSize(), 0.01);
        assertEquals(8, badge.getPaddingLeft());
        assertEquals(4, badge.getPaddingTop());
        int[] rules = ((RelativeLayout.LayoutParams) badge.getLayoutParams()).getRules();
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
        assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_RIGHT]);

        // The plain container fills its parent's width; the centered one fills the height and
        // centers its children.
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, ad.createContainer(activity).getLayoutParams().width);
        RelativeLayout centered = ad.createCenteredContainer(activity);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, centered.getLayoutParams().height);
        assertEquals(Gravity.CENTER, centered.getGravity());
        // The 300 by 50 is used as given in pixels, with the image stretched to fill it.
        ImageView image = ad.createImageView(activity, 300, 50);
        assertEquals(ImageView.ScaleType.FIT_XY, image.getScaleType());
        assertEquals(300, image.getLayoutParams().width);
        assertEquals(50, image.getLayoutParams().height);

        CloseButtonView close = ad.createCloseButton(activity);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) close.getLayoutParams();
        assertEquals(32, lp.width);
        assertEquals(6, lp.topMargin);
        assertEquals(6, lp.leftMargin);
        // a dark circle with a white cross; darker while pressed
        List<String> drawn = new ArrayList<>();
        // The bitmap is 32 by 32, the close button's size, and the overrides note each circle and
        // line with its paint colour.
        Canvas canvas = new Canvas(Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawCircle(float x, float y, float r, Paint paint) {
                drawn.add("circle " + x + "," + y + " r" + r + " #" + Integer.toHexString(paint.getColor()));
            }

            @Override
            public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
                drawn.add("line " + x1 + "," + y1 + "-" + x2 + "," + y2 + " #" + Integer.toHexString(paint.getColor()));
            }
        };
        close.setPressed(true);
        close.draw(canvas);
        close.setPressed(false);
        close.draw(canvas);
        // The circle is centred at 16,16 with radius 16, half the 32-pixel width, and the lines
        // run from 8 to 24, a quarter of the width in from each edge; the pressed alpha 0x7d is
        // above the resting 0x4c.
        assertEquals("[circle 16.0,16.0 r16.0 #7d000000, line 8.0,8.0-24.0,24.0 #ffffffff, line 24.0,8.0-8.0,24.0 #ffffffff,"
                + " circle 16.0,16.0 r16.0 #4c000000, line 8.0,8.0-24.0,24.0 #ffffffff, line 24.0,8.0-8.0,24.0 #ffffffff]",
                drawn.toString());
    }
}
