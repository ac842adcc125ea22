/*
 * A Robolectric test that lays RockerHideView out at 400 by 400 px and records the last position
 * its listener receives. It checks two paths: a drag followed by resetPostion(), and a drag ended
 * by ACTION_CANCEL. Each must post the normalised centre, 0.5, 0.5. After the cancel, drawing must
 * make no drawBitmap(Bitmap, Rect, Rect, Paint) call.
 */
package com.melbelio.jinxingda.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class RockerHideViewTest {
    @Test
    public void resetAndCancelPostTheCentreAndCancelHidesTheStick() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view has no parent and no attributes; its size comes only from the measure and
        // layout calls below.
        RockerHideView view = new RockerHideView(activity, null);
        view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 400, 400);
        final float[] posted = new float[2];
        // posted starts at 0, 0, so the first check can pass only if a post of 0.5, 0.5 happened.
        view.setListener((x, y) -> { posted[0] = x; posted[1] = y; });
        final int[] drawn = {0};
        // Only this overload is counted, so a zero count shows that no bitmap was drawn through
        // it.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, Rect src, Rect dst, Paint paint) {
                drawn[0]++;
            }
        };

        // Pressing at x = 200 (the centre) and moving to 250 drags the stick 50 px right of
        // centre.
        touch(view, MotionEvent.ACTION_DOWN, 200);
        touch(view, MotionEvent.ACTION_MOVE, 250);
        view.resetPostion();
        assertArrayEquals(new float[]{.5f, .5f}, posted, 0);

        touch(view, MotionEvent.ACTION_DOWN, 200);
        touch(view, MotionEvent.ACTION_MOVE, 250);
        touch(view, MotionEvent.ACTION_CANCEL, 250);
        assertArrayEquals(new float[]{.5f, .5f}, posted, 0);
        view.draw(canvas);
        assertEquals(0, drawn[0]);
    }

    /**
     * y is fixed at 200, the vertical centre. onTouchEvent is called directly, skipping dispatch,
     * and recycle returns the event to MotionEvent's pool.
     */
    private static void touch(View view, int action, float x) {
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, 200, 0);
        view.onTouchEvent(e);
        e.recycle();
    }
}
