/*
 * Boots the whole app under Robolectric and drives it the way a phone would for a set time, then
 * reports what the top screen shows. run() sets up mounted storage and a connected Wi-Fi whose
 * DHCP server is MyApplication.mDeviceIP, then taps the chosen family's launcher button. It then
 * loops: host() turns every service and activity start the app asked for into a live controller,
 * the main looper advances 20 ms, real time passes 20 ms so network threads can work, and
 * scheduled taps fire. The screens list is a stack whose last entry is the top activity, and
 * frameShown is set only by print().
 */
package com.melbelio.jinxingda;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melbelio.jinxingda.activity.MainActivity;
import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.view.WFImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * Not a test: runs the app against the device stand-in (stubs/device/Device.java), the way a
 * phone would, for -Dseconds, then prints the screen. Started by `mvn test -Prun -Dfamily=...`.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stack of opened activities with the launcher first; top() and the teardown rely on the last
     * entry being the visible screen.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * One controller per service class name, so a second start of the same service reuses its
     * instance instead of creating another.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Counter handed to startCommand and incremented before each use, so the first start gets 1.
     */
    private int startId;
    private boolean frameShown;

    @Test
    public void run() throws Exception {
        String family = System.getProperty("family", "g58");
        // Pairs of family name and launcher button id name; the loop checks the even entries and
        // takes the one after the match, e.g. "jieli" gives "btn_jieli".
        String[] buttons = {"g58", "btn_528", "g526", "btn_526", "g525", "btn_525", "jieli", "btn_jieli",
                "jielihd", "btn_jieli_hd", "osd", "btn_camera"};
        String button = null;
        for (int i = 0; i < buttons.length; i += 2) {
            if (buttons[i].equals(family)) button = buttons[i + 1];
        }
        if (button == null) throw new IllegalArgumentException("-Dfamily=g58|g526|g525|jieli|jielihd|osd");

        // The phone's storage is mounted, its Wi-Fi on the drone's network, whose DHCP server is the drone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        DhcpInfo dhcp = new DhcpInfo();
        String[] ip = MyApplication.mDeviceIP.split("\\.");
        for (int i = 3; i >= 0; i--) dhcp.serverAddress = dhcp.serverAddress << 8 | Integer.parseInt(ip[i]);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // The broadcast is sticky, so receivers the app registers later still get this connected
        // state as soon as they register.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, wifi));

        // The launcher, and a tap on the family's button.
        screens.add(Robolectric.buildActivity(MainActivity.class).setup());
        Activity main = screens.get(0).get();
        // The button is looked up by its resource name, so the family table only needs id names.
        main.findViewById(main.getResources().getIdentifier(button, "id", main.getPackageName())).performClick();

        // Opens the activity the tap asked for before the loop begins, so top() already returns
        // it.
        host();
        // -Dtap=id,id...: a tap a second on these views, in the dialog on top if it has the id, else on
        // the screen; an empty id waits a second.
        String[] taps = System.getProperty("tap", "").isEmpty() ? new String[0] : System.getProperty("tap").split(",");
        long start = System.currentTimeMillis();
        // Runs for -Dseconds of wall-clock time, 20 by default; the looper advances in 20 ms steps
        // alongside real sleeps so that both posted tasks and socket threads make progress.
        for (int tapped = 0; System.currentTimeMillis() - start < 1000L * Integer.getInteger("seconds", 20); ) {
            host();
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
            // Tap n, counting from 0, fires on the first pass after n+1 seconds; tapped++ comes
            // last in the condition, so it only counts once that time has come, and an empty entry
            // uses up its second without a click. Example: -Dtap=a,,b clicks a after 1 s and b
            // after 3 s.
            if (tapped < taps.length && System.currentTimeMillis() - start > 1000L * (tapped + 1)
                    && !taps[tapped++].isEmpty()) {
                int id = app.getResources().getIdentifier(taps[tapped - 1], "id", app.getPackageName());
                // The dialog is searched first, so an id present both there and on the screen
                // underneath hits the dialog.
                View v = dialog() != null ? dialog().findViewById(id) : null;
                v = v != null ? v : top().findViewById(id);
                System.out.println("tap " + taps[tapped - 1] + (v == null ? ": no such view" : ""));
                if (v != null) v.performClick();
            }
        }

        Activity screen = top();
        System.out.println("==== " + screen.getClass().getSimpleName() + " after " + System.getProperty("seconds", "20") + " s");
        print(screen.getWindow().getDecorView());
        System.out.println("==== video frame shown: " + (frameShown ? "yes" : "no"));
        if (dialog() != null) {
            System.out.println("==== dialog on top");
            print(dialog().getWindow().getDecorView());
        }
        System.out.println("==== files in " + MyApplication.mPath);
        File[] files = new File(MyApplication.mPath).listFiles();
        // listFiles returns null when the folder doesn't exist or can't be read, and then no files
        // are printed.
        for (File f : files == null ? new File[0] : files) System.out.println(f.getName() + " " + f.length() + " bytes");

        // Closing the screen lets it send its goodbyes to the device.
        screens.remove(screens.size() - 1).pause().stop().destroy();
        // host() already paused and stopped the remaining screens when they were covered, so only
        // destroy is left for them.
        for (int i = screens.size() - 1; i >= 0; i--) screens.get(i).destroy();
        // Services started while the screens close are created and started too, and the extra
        // second of looper time runs the tasks those closings posted.
        host();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Only the most recently created dialog is considered; once it is dismissed this returns null
     * even if an older one is still showing.
     */
    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /** What Android does for the app: starts the services and opens the activities it asks for. */
    @SuppressWarnings("unchecked")
    private void host() throws Exception {
        Intent intent;
        // Drains every pending service start: the first intent for a class builds and creates the
        // service, and each intent, the first included, then goes through startCommand with a
        // fresh id.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create());
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            // Implicit intents such as a settings action have no component, so they are only
            // printed and no screen opens.
            if (intent.getComponent() == null) {
                System.out.println("(the app asked for " + intent.getAction() + ")");
                continue;
            }
            // The current top is paused and stopped before the new one is set up, the same order
            // Android uses when one activity covers another.
            screens.get(screens.size() - 1).pause().stop();
            Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            screens.add(Robolectric.buildActivity(c, intent).setup());
        }
    }

    /** Id and text of each visible TextView, and whether a visible WFImageView shows a frame. */
    private void print(View v) {
        // A hidden view hides its whole subtree, so returning here skips all its children.
        if (!v.isShown()) return;
        String id = "";
        if (v.getId() != View.NO_ID) {
            try {
                id = v.getResources().getResourceEntryName(v.getId());
            } catch (RuntimeException e) {
                // Ids that have no resource entry, such as ones generated at runtime, print as
                // their number.
                id = "#" + v.getId();
            }
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(id + ": " + ((TextView) v).getText());
        } else if (v instanceof WFImageView) {
            Drawable frame = ((WFImageView) v).getDrawable();
            // Or-ed in so that any WFImageView showing a frame sets the flag; run() prints it
            // after walking the screen and before walking the dialog.
            frameShown |= frame != null;
            System.out.println(id + " (WFImageView): " + (frame == null ? "no video frame"
                    : "shows a video frame, " + frame.getIntrinsicWidth() + "x" + frame.getIntrinsicHeight()));
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
