/*
 * Checks that each MainActivity button starts the right screen and sets the state that screen
 * reads. The test then opens that screen with the same intent and runs it through to destroy, so a
 * crash while starting fails the test. Each click uses a fresh MainActivity, and the device type
 * is read from the static MyApplication.sDeviceType right after the click.
 */
package com.melbelio.jinxingda.activity;

import android.app.Activity;
import android.content.Intent;

import com.melbelio.jinxingda.R;
import com.melbelio.jinxingda.base.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private Intent click(int id) {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        main.findViewById(id).performClick();
        // Null when the click started nothing, and then the caller's getComponent throws.
        return shadowOf(main).getNextStartedActivity();
    }

    private void open(Intent intent) {
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(intentClass(intent), intent).setup();
        controller.pause().stop().destroy();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> intentClass(Intent intent) {
        try {
            // Loads the target class from the intent's component name; a name not on the class
            // path fails as an assertion.
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void eachButtonOpensItsScreenWithItsState() {
        Intent intent = click(R.id.btn_528);
        assertEquals(G58Activity.class.getName(), intent.getComponent().getClassName());
        // The 528 and 526 buttons open the same G58Activity and differ only in the static device
        // type they set first.
        assertEquals(MyApplication.DeviceType.JXD528, MyApplication.sDeviceType);
        open(intent);

        intent = click(R.id.btn_526);
        assertEquals(G58Activity.class.getName(), intent.getComponent().getClassName());
        assertEquals(MyApplication.DeviceType.JXD526, MyApplication.sDeviceType);
        open(intent);

        intent = click(R.id.btn_525);
        assertEquals(G525Activity.class.getName(), intent.getComponent().getClassName());
        open(intent);

        intent = click(R.id.btn_jieli);
        assertEquals(JieLiActivity.class.getName(), intent.getComponent().getClassName());
        // The two buttons to JieLiActivity differ only in "mJtxh", 9 or 10; reading 0 would mean
        // the extra is missing.
        assertEquals(9, intent.getIntExtra("mJtxh", 0));
        open(intent);

        intent = click(R.id.btn_jieli_hd);
        assertEquals(10, intent.getIntExtra("mJtxh", 0));
        open(intent);

        intent = click(R.id.btn_camera);
        assertEquals(OsdActivity.class.getName(), intent.getComponent().getClassName());
        open(intent);

        intent = click(R.id.btn_files);
        assertEquals(BrowseSelActivity.class.getName(), intent.getComponent().getClassName());
        open(intent);
    }
}
