/*
 * Checks the labels CustomSeekbar draws, both for a bar made in code and for the height bar of the
 * flying dialog. labels() lays the bar out 610 pixels wide and draws it onto a canvas that records
 * each drawText call instead of painting.
 */
package com.melbelio.jinxingda.view;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.melbelio.jinxingda.R;
import com.melbelio.jinxingda.base.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class CustomSeekbarTest {
    @Test
    public void drawsTheLabelsOfCodeMadeBarsAndOfTheFlyingDialog() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomSeekbar bar = new CustomSeekbar(activity);
        bar.initData(new String[]{"10m"});
        assertEquals(Arrays.asList("10m"), labels(bar));

        // The flag is static, so it is set before the dialog is built; with it false, the height
        // labels expected are 15m, 30m and 50m.
        MyApplication.JXD528_200m = false;
        CustomDialog dialog = new CustomDialog(activity, CustomDialog.DialogType.FLYING);
        dialog.show();
        assertEquals(Arrays.asList("15m", "30m", "50m"),
                labels((CustomSeekbar) dialog.findViewById(R.id.fly_height)));
        dialog.dismiss();
    }

    private static List<String> labels(CustomSeekbar bar) {
        final List<String> texts = new ArrayList<>();
        Canvas canvas = new Canvas(Bitmap.createBitmap(610, 200, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }
        };
        // An exact width with an unspecified height lets the bar choose its own height, which
        // layout then uses.
        bar.measure(View.MeasureSpec.makeMeasureSpec(610, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        bar.layout(0, 0, 610, bar.getMeasuredHeight());
        bar.draw(canvas);
        return texts;
    }
}
