/*
 * A Robolectric test that inflates OritationView at 96 by 96 px in a resumed Activity and draws it
 * once for each of the eight orientation indices. Drawing goes to a Canvas that records each
 * bitmap and its destination rectangle instead of painting. Each pass must draw exactly two
 * bitmaps through that drawBitmap overload: first the background over the whole view, then the
 * arrow picked by the index. The arrow must be scaled to 25 px, touch the centre and point i times
 * 45 degrees clockwise from up.
 */
package com.melbelio.jinxingda.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OritationViewTest {
    /**
     * The index passed to setOritation picks from this array, so the order runs clockwise from up,
     * as the sine and cosine checks below expect.
     */
    private static final String[] ARROWS =
            {"up", "right_up", "right", "right_down", "down", "left_down", "left", "left_up"};

    @Test
    public void drawsBackgroundAndTheSelectedArrow() throws Exception {
        // setup() runs the activity through create, start and resume, so the content view set
        // below is attached to a visible window.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        Activity activity = controller.get();
        // Both dimensions go to the inflated view and, through generateLayoutParams, to its layout
        // params in root, so the view is laid out at 96 by 96 px.
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.layout_width, "96px")
                .addAttribute(android.R.attr.layout_height, "96px").build();
        FrameLayout root = new FrameLayout(activity);
        // With a null prefix the name must be the full class name; createView builds the view
        // through its (Context, AttributeSet) constructor.
        OritationView view = (OritationView) LayoutInflater.from(activity)
                .createView(activity, OritationView.class.getName(), null, attrs);
        root.addView(view, root.generateLayoutParams(attrs));
        activity.setContentView(root);
        // This runs queued main-thread work, such as the layout pass, so the view has its size
        // before it is drawn.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        final List<Bitmap> bitmaps = new ArrayList<>();
        final List<RectF> rects = new ArrayList<>();
        // Only this drawBitmap overload is recorded, so the count of two holds only if the view
        // draws both bitmaps through it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, RectF dst, Paint paint) {
                bitmaps.add(bitmap);
                rects.add(dst);
            }
        };
        for (int i = 0; i < 8; i++) {
            view.setOritation(i);
            // The lists would otherwise build up across passes; clearing them after setOritation
            // leaves only this draw's bitmaps.
            bitmaps.clear();
            rects.clear();
            view.draw(canvas);
            assertEquals(2, bitmaps.size());
            // Robolectric's bitmap description names the resource it was loaded from, which
            // identifies the background.
            assertTrue(shadowOf(bitmaps.get(0)).getDescription().endsWith("drawable/bg_oritation"));
            assertEquals(new RectF(0, 0, 96, 96), rects.get(0));
            // 32 px arrows shrink with the 120 px background to the 96 px view
            Bitmap arrow = bitmaps.get(1);
            // The trailing space keeps the match exact: "drawable/right " does not match inside
            // "drawable/right_up ".
            assertTrue(shadowOf(arrow).getDescription().contains("drawable/" + ARROWS[i] + " "));
            // 32 × 96 / 120 = 25.6, and the expected 25 means the fraction is dropped, not rounded
            // up.
            assertEquals(25, arrow.getWidth());
            // the arrow touches the center and lies i * 45 degrees clockwise from up
            RectF r = rects.get(1);
            assertTrue(r.left <= 48 && r.right >= 48 && r.top <= 48 && r.bottom >= 48);
            // For i = 1, sin 45° rounds to 1, so the centre must lie right of 48; for i = 2, cos
            // 90° is about 6e-17 and rounds to 0, so centerY must be exactly 48.
            assertEquals(Math.round(Math.sin(Math.PI * i / 4)), Math.signum(r.centerX() - 48), 0);
            // The cosine is negated because screen y grows downward: for i = 0 the arrow must lie
            // above the centre, and for i = 4 below it.
            assertEquals(-Math.round(Math.cos(Math.PI * i / 4)), Math.signum(r.centerY() - 48), 0);
        }
        controller.pause().stop().destroy();
    }
}
