/*
 * Drives G525Activity over real UDP through a socket that plays the drone at
 * MyApplication.mDeviceIP port 2001. send() and raw() write frames to the app's port 54198, and
 * sent(), frame() and frames() read what the app sends back, telling 22-byte control frames apart
 * from commands whose first byte is 4. Assertions then read the screen's views, dialogs and map
 * markers. Main-looper time advances by hand through idle() or runUntil(), while until() and
 * sent() also wait in real time for the app's network threads. Each test starts from a freshly
 * set-up activity and closes the socket after destroying it.
 */
package com.melbelio.jinxingda.activity;

import android.app.Dialog;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.TextureMapView;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.melbelio.jinxingda.R;
import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.net.UdpMessageTool525;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class G525ActivityTest {
    /**
     * d3 and the D2 home frame send each of these as four bytes, low byte first.
     */
    private static final int LON = 1140579000, LAT = 225431000; // Shenzhen, 1e-7 degrees
    private DatagramSocket dev;
    private ActivityController<G525Activity> ctl;
    private G525Activity act;

    @Before
    public void setUp() throws Exception {
        // Binding the drone's address and port makes the app's datagrams to the drone arrive here;
        // if the port is already in use, setUp fails.
        dev = new DatagramSocket(new InetSocketAddress(MyApplication.mDeviceIP, 2001));
        // The 50 ms timeout lets the receive loops in sent() and frames() check their deadlines
        // instead of blocking.
        dev.setSoTimeout(50);
        open();
    }

    @After
    public void tearDown() {
        try {
            // finally closes the socket even when tearing down the activity throws, so the next
            // test can bind port 2001 again.
            ctl.pause().stop().destroy();
        } finally {
            dev.close();
        }
    }

    private void open() {
        ctl = Robolectric.buildActivity(G525Activity.class).setup();
        act = ctl.get();
    }

    // A frame as the drone sends it: length, body, inverted sum of the bytes before, low byte first.
    private void send(int... body) throws Exception {
        // Example: send(0xD0) gives length 4 and sum 4 + 0xD0 = 0xD4; ~0xD4 has low byte 0x2B and
        // next byte 0xFF, so the frame is {4, 0xD0, 0x2B, 0xFF}, the valid frame
        // badFramesAreDroppedAndTheReceiverGoesOn sends raw.
        byte[] f = new byte[body.length + 3];
        f[0] = (byte) f.length;
        int sum = f.length;
        for (int i = 0; i < body.length; i++) {
            f[i + 1] = (byte) body[i];
            // Only the low byte of each body value is sent and summed, so callers can pass wider
            // ints such as alt >> 8 without masking.
            sum += body[i] & 0xff;
        }
        f[f.length - 2] = (byte) ~sum;
        f[f.length - 1] = (byte) (~sum >> 8);
        raw(f);
    }

    private void raw(byte[] f) throws Exception {
        dev.send(new DatagramPacket(f, f.length, new InetSocketAddress(MyApplication.mDeviceIP, 54198)));
    }

    // D3 status: satellites, flyable, battery, low voltage, altitude, distance, angle, position.
    private void d3(int sats, int flyable, int battery, int low, int alt, int dist) throws Exception {
        // The body has 21 values, so a status frame is 24 bytes, the largest length the receiver
        // accepts.
        send(0xD3, sats, flyable, battery, low, 0, 0, alt, alt >> 8, dist, dist >> 8, 90, 0,
                LON, LON >> 8, LON >> 16, LON >> 24, LAT, LAT >> 8, LAT >> 16, LAT >> 24);
    }

    /**
     * Runs the main looper and polls c every 20 ms of real time for up to 5 s, and fails the test
     * if c never holds.
     */
    private void until(BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (c.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out");
            Thread.sleep(20);
        }
    }

    // The next datagram the app sends that matches.
    private byte[] sent(Predicate<byte[]> p) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // One buffer is reused, and each match is copied out at the datagram's length; anything
        // longer than 64 bytes would be cut.
        byte[] buf = new byte[64];
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            DatagramPacket dp = new DatagramPacket(buf, buf.length);
            try {
                dev.receive(dp);
            } catch (SocketTimeoutException e) {
                continue;
            }
            byte[] b = Arrays.copyOf(buf, dp.getLength());
            // Datagrams that don't match are dropped, so a later sent() never sees them.
            if (p.test(b)) return b;
        }
        throw new AssertionError("not sent");
    }

    private static boolean isFrame(byte[] b) {
        // Control frames are 22 bytes long and begin with their own length, 0x16.
        return b.length == 22 && b[0] == 0x16;
    }

    private byte[] frame(int index, int value) throws Exception {
        return sent(b -> isFrame(b) && b[index] == value);
    }

    // Control frames received within ms.
    private int frames(long ms) throws Exception {
        // Unlike sent(), this loop does not advance the main looper while it listens.
        int n = 0;
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            try {
                DatagramPacket dp = new DatagramPacket(new byte[64], 64);
                dev.receive(dp);
                if (isFrame(Arrays.copyOf(dp.getData(), dp.getLength()))) n++;
            } catch (SocketTimeoutException e) {
                // keep listening
            }
        }
        return n;
    }

    private <T extends View> T view(int id) {
        return act.findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private int image(int id) {
        // Returns the drawable resource the ImageView's image was created from, as Robolectric's
        // shadow records it.
        return shadowOf(((ImageView) view(id)).getDrawable()).getCreatedFromResId();
    }

    private Dialog click(int id) {
        // Runs the work the click posted and returns the newest dialog, which is null when none
        // has been created in this test.
        view(id).performClick();
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private void confirm(Dialog d) {
        // Presses the right-hand button of the app's two-button dialog, which the tests use as the
        // confirm action.
        d.findViewById(R.id.btn_common_dialog_double_right).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void idle(int seconds) {
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    // Runs the main looper's tasks, each at its time, until c holds; returns the time that took.
    private long runUntil(BooleanSupplier c) {
        // Each runToNextTask moves the clock to the next scheduled main-looper task and runs it,
        // so a 60 s countdown costs no real time; the assert stops the loop once 90 s of looper
        // time have passed.
        long t = SystemClock.uptimeMillis();
        while (!c.getAsBoolean()) {
            assertTrue(SystemClock.uptimeMillis() - t < 90000);
            shadowOf(Looper.getMainLooper()).runToNextTask();
        }
        return SystemClock.uptimeMillis() - t;
    }

    private AMap amap() {
        return ((TextureMapView) view(R.id.map_view)).getMap();
    }

    private void touch(View v, int action, float x, float y) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
    }

    @Test
    public void calibrationQueuesCommandsShowsStepsAndPlacesHome() throws Exception {
        // A status frame goes out first, and the test waits for a control frame with byte 2 set
        // before calibration starts.
        d3(5, 0, 80, 0, 0, 0);
        frame(2, 1);
        // D0 starts the magnetic step; the app answers with ADJUST_MAGNETIC_ARR, matched as a
        // command whose second byte is non-zero.
        send(0xD0);
        assertArrayEquals(UdpMessageTool525.ADJUST_MAGNETIC_ARR, sent(b -> b[0] == 4 && b[1] != 0));
        until(() -> view(R.id.gif_view).getVisibility() == View.VISIBLE);
        assertEquals(R.drawable.anim_525, image(R.id.gif_view));
        // The first call drains frames already queued, and the second then sees at most one in 300
        // ms, so control frames pause during calibration.
        frames(300);
        assertTrue(frames(300) <= 1); // one frame may have been on its way when the timer stopped
        // D1 ending in 0 makes the app repeat the magnetic command; ending in 1 moves it on to the
        // GPS command and the wait_gps prompt.
        send(0xD1, 0, 0);
        assertArrayEquals(UdpMessageTool525.ADJUST_MAGNETIC_ARR, sent(b -> b[0] == 4));
        send(0xD1, 0, 1);
        assertArrayEquals(UdpMessageTool525.ADJUST_GPS_ARR, sent(b -> b[0] == 4));
        until(() -> text(R.id.iv_top_center).equals(act.getString(R.string.wait_gps)));
        assertEquals(View.GONE, view(R.id.gif_view).getVisibility());
        // D4 with second byte 0 repeats the GPS command; 1 with 9 satellites moves on to the
        // direction step and its animation.
        send(0xD4, 0, 4);
        assertArrayEquals(UdpMessageTool525.ADJUST_GPS_ARR, sent(b -> b[0] == 4));
        send(0xD4, 1, 9);
        until(() -> text(R.id.tv_moon_count).equals("9"));
        assertEquals(act.getString(R.string.wait_direction), text(R.id.iv_top_center));
        assertEquals(View.VISIBLE, view(R.id.gif_view).getVisibility());
        assertEquals(R.drawable.direction_525, image(R.id.gif_view));
        // D2 with 0 repeats the come-back command; with 1 and a position, a home marker joins the
        // aircraft marker and the animation hides.
        send(0xD2, 0, 0);
        assertArrayEquals(UdpMessageTool525.ADJUST_COME_BACK_ARR, sent(b -> b[0] == 4));
        assertEquals(1, amap().getMapScreenMarkers().size()); // the aircraft
        send(0xD2, 0, 1, LON, LON >> 8, LON >> 16, LON >> 24, LAT, LAT >> 8, LAT >> 16, LAT >> 24);
        until(() -> amap().getMapScreenMarkers().size() == 2);
        assertEquals(View.GONE, view(R.id.gif_view).getVisibility());
        // Control frames resume once calibration ends.
        frame(2, 1);
    }

    @Test
    public void badFramesAreDroppedAndTheReceiverGoesOn() throws Exception {
        // Same bytes as the valid D0 frame except that the checksum's low byte is 0x2C instead of
        // 0x2B.
        raw(new byte[]{4, (byte) 0xD0, 0x2C, (byte) 0xFF}); // D0 with a wrong sum
        raw(new byte[]{(byte) 0x80, (byte) 0xD0, 0x2B, (byte) 0xFF}); // lengths outside 4..24
        // A 25-byte frame that states length 25, one more than the largest accepted.
        raw(Arrays.copyOf(new byte[]{25, (byte) 0xD0}, 25));
        // A valid frame after the rejected ones must still be handled, which shows the receiver
        // kept running.
        send(0xD4, 0, 7);
        until(() -> text(R.id.tv_moon_count).equals("7"));
        assertArrayEquals(UdpMessageTool525.ADJUST_GPS_ARR, sent(b -> b[0] == 4 && b[1] != 0));
        assertEquals(View.GONE, view(R.id.gif_view).getVisibility());
        // The same D0 with the correct sum, which does start calibration.
        raw(new byte[]{4, (byte) 0xD0, 0x2B, (byte) 0xFF});
        assertArrayEquals(UdpMessageTool525.ADJUST_MAGNETIC_ARR, sent(b -> b[0] == 4));
    }

    @Test
    public void statusFrameShowsTelemetryClockAndAircraft() throws Exception {
        // 9 satellites, flyable, 80 % battery, the low-voltage flag set, 5 m altitude and a
        // distance field of 140.
        d3(9, 1, 80, 1, 5, 140);
        until(() -> text(R.id.tv_moon_count).equals("9"));
        assertEquals(act.getString(R.string.gps_signal_high), text(R.id.iv_top_center));
        // 80 % is shown with one decimal and maps to battary_2; the later status with 20 % maps to
        // battary_5.
        assertEquals("80.0%", text(R.id.tv_battery));
        assertEquals(R.drawable.battary_2, image(R.id.iv_battery));
        assertEquals(View.VISIBLE, view(R.id.iv_low_pressure).getVisibility());
        assertEquals("5m", text(R.id.tv_ver_distance));
        assertEquals("160m", text(R.id.tv_hor_distance));
        assertEquals(1, amap().getMapScreenMarkers().size());
        // While flyable is 1 the flight clock counts looper seconds; flyable 0 in the next status
        // resets it to 00:00.
        idle(2);
        assertEquals("00:02", text(R.id.tv_fly_time));
        d3(7, 0, 20, 0, 1, 99);
        until(() -> text(R.id.tv_moon_count).equals("7"));
        // 7 satellites gives the low-signal text where 9 gave the high one.
        assertEquals(act.getString(R.string.gps_sianal_low), text(R.id.iv_top_center));
        assertEquals(R.drawable.battary_5, image(R.id.iv_battery));
        assertEquals(View.GONE, view(R.id.iv_low_pressure).getVisibility());
        assertEquals("99m", text(R.id.tv_hor_distance));
        assertEquals(1, amap().getMapScreenMarkers().size());
        idle(2);
        assertEquals("00:00", text(R.id.tv_fly_time));
    }

    @Test
    public void controlFramesFollowTheSticksInTheChosenStyleWhichIsRemembered() throws Exception {
        d3(5, 0, 80, 0, 0, 0);
        // Resting frame: four stick channels of 0xF4, 0x01, i.e. 500 low byte first, in bytes 3 to
        // 10, and flag bytes 11 to 14 clear. Bytes 0 to 19 sum to 1200, and ~1200 & 0xFFFF =
        // 0xFB4F is sent as 0x4F, 0xFB.
        byte[] rest = {0x16, (byte) 0xc3, 1, (byte) 0xf4, 1, (byte) 0xf4, 1, (byte) 0xf4, 1, (byte) 0xf4, 1,
                0, 0, 0, 0, 0, 0, 2, 0, 0, 0x4f, (byte) 0xfb};
        assertArrayEquals(rest, sent(G525ActivityTest::isFrame));
        View right = view(R.id.rocker_right);
        touch(right, MotionEvent.ACTION_DOWN, 300, 300);
        touch(right, MotionEvent.ACTION_MOVE, 300, 250); // right stick to 0.25
        // (byte) 650 is the low byte 650 - 512 = 138, and the high byte 2 checked next gives back
        // 2 × 256 + 138 = 650.
        byte[] f = frame(5, (byte) 650); // America: right vertical 800 - 0.25 * 600 in bytes 5-6
        assertEquals(2, f[6]);
        // The channel in bytes 7-8 stays at its resting 500.
        assertEquals(500, (f[7] & 0xff) | f[8] << 8);
        click(R.id.iv_set);
        // The style choice sits in a popup window opened by the settings button, reached through
        // the application's latest popup.
        shadowOf(MyApplication.getInstance()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.rb_japan).performClick();
        f = frame(7, (byte) 750); // Japan: right vertical 1000 - 0.25 * 1000 in bytes 7-8
        assertEquals(2, f[8]);
        // In Japan style bytes 5-6 fall back to 500, because the right stick now drives bytes 7-8.
        assertEquals(500, (f[5] & 0xff) | f[6] << 8);
        int sum = 0;
        for (int i = 0; i < 20; i++) sum += f[i] & 0xff;
        // Checks the checksum rule on a live frame: the inverted sum of bytes 0 to 19, low byte
        // first.
        assertEquals(~sum & 0xffff, (f[20] & 0xff) | (f[21] & 0xff) << 8);

        // The activity is rebuilt from scratch, and the same stick move lands in bytes 7-8 again,
        // so the Japan choice outlives the activity.
        ctl.pause().stop().destroy();
        open();
        d3(5, 0, 80, 0, 0, 0);
        right = view(R.id.rocker_right);
        touch(right, MotionEvent.ACTION_DOWN, 300, 300);
        touch(right, MotionEvent.ACTION_MOVE, 300, 250);
        frame(7, (byte) 750);
    }

    @Test
    public void takeOffWaitsForFlyableThenCountsDownAndPulsesStart() throws Exception {
        d3(5, 0, 80, 0, 0, 0);
        until(() -> text(R.id.tv_moon_count).equals("5"));
        // Not flyable yet: no dialog opens, and a hint text appears instead.
        assertNull(click(R.id.btn_up));
        assertEquals(act.getString(R.string.wait_fly_prepare), text(R.id.tv_save_pic));
        d3(6, 1, 80, 0, 0, 0);
        until(() -> text(R.id.tv_moon_count).equals("6"));
        // Once flyable is set, the button asks for confirmation first.
        Dialog tip = click(R.id.btn_up);
        assertEquals(act.getString(R.string.confirm_fly), ((TextView) tip.findViewById(R.id.tv_dialog_tip)).getText());
        confirm(tip);
        Dialog time = ShadowDialog.getLatestDialog();
        TextView left = time.findViewById(R.id.tv_dialog_time);
        assertEquals("60", left.getText());
        // 60 ticks of 1 s (Robolectric's frame after each new text adds its 15 ms to the clock)
        assertEquals(60000, runUntil(() -> !time.isShowing()), 1000);
        assertEquals("0", left.getText());
        // After the countdown the start flag in byte 11 goes out as 1, and one second later back
        // to 0.
        frame(11, 1);
        idle(1);
        frame(11, 0);
    }

    @Test
    public void cancellingTheCountdownSendsNoStart() throws Exception {
        d3(6, 1, 80, 0, 0, 0);
        until(() -> text(R.id.tv_moon_count).equals("6"));
        confirm(click(R.id.btn_up));
        Dialog time = ShadowDialog.getLatestDialog();
        TextView left = time.findViewById(R.id.tv_dialog_time);
        // Halfway through the 60 s countdown.
        runUntil(() -> "30".contentEquals(left.getText()));
        time.findViewById(R.id.btn_cancel_fly).performClick();
        // 40 s is more than the 30 s left, so any start would already be due.
        idle(40);
        assertFalse(time.isShowing());
        assertEquals("30", left.getText());
        // Drains queued frames so that the frame checked next is a fresh one, whose byte 11 must
        // still be 0.
        frames(100);
        assertEquals(0, frame(2, 1)[11]);
    }

    @Test
    public void commandsPulseTheirFlagsOrQueueTheComeBack() throws Exception {
        d3(6, 1, 80, 0, 0, 0);
        frame(2, 1);
        // Confirming come-back sets byte 12, the around-mode button sets byte 13, and the
        // confirmed force stop sets byte 14.
        confirm(click(R.id.btn_come_back));
        frame(12, 1);
        click(R.id.btn_around_mode);
        frame(13, 1);
        View lock = view(R.id.slideLockView);
        // Pressing at the track's start and releasing 1000 px to the right, far past the track
        // end, opens the slide lock and its force-stop confirmation.
        touch(lock, MotionEvent.ACTION_DOWN, 0, 10);
        touch(lock, MotionEvent.ACTION_UP, 1000, 10);
        ShadowLooper.idleMainLooper();
        Dialog force = ShadowDialog.getLatestDialog();
        assertEquals(act.getString(R.string.force_stop), ((TextView) force.findViewById(R.id.tv_dialog_tip)).getText());
        confirm(force);
        frame(14, 1);
        // One second later all three flags read 0 again, so they are pulses rather than held
        // states.
        idle(1);
        sent(b -> isFrame(b) && b[12] == 0 && b[13] == 0 && b[14] == 0);
        // After confirmation, the direction adjust button sends the come-back calibration command.
        confirm(click(R.id.btn_adjust_direction));
        assertArrayEquals(UdpMessageTool525.ADJUST_COME_BACK_ARR, sent(b -> b[0] == 4 && b[1] != 0));
    }

    @Test
    public void screenButtonsSwapHideUpdateOpenFilesAndGoBack() throws Exception {
        View map = view(R.id.fl_map_view);
        // The switch toggles the map between full width and its 120 px thumbnail, and the video
        // view is then full width.
        click(R.id.switch_map_video);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, map.getLayoutParams().width);
        click(R.id.switch_map_video);
        assertEquals(120, map.getLayoutParams().width);
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view(R.id.WfSurfaceView).getLayoutParams().width);
        click(R.id.cb_rocker);
        assertEquals(View.GONE, view(R.id.ll_rocker).getVisibility());
        click(R.id.cb_rocker);
        assertEquals(View.VISIBLE, view(R.id.ll_rocker).getVisibility());
        // Confirming the update dialog closes it.
        Dialog update = click(R.id.iv_update);
        assertEquals(act.getString(R.string.update_confirm), ((TextView) update.findViewById(R.id.tv_dialog_tip)).getText());
        confirm(update);
        assertFalse(update.isShowing());
        click(R.id.btn_file);
        assertEquals(BrowseSelActivity.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        // The back button finishes the activity.
        click(R.id.iv_back);
        assertTrue(act.isFinishing());
    }

    @Test
    public void distanceCrossingsSwitchTheStreamSettings() throws Exception {
        // MyApplication.mStream is static and survives between tests, so it is cleared here to
        // make this test save the device's settings afresh.
        MyApplication.mStream = null;
        try (WfDevice wf = new WfDevice()) {
            // 95 and 85 stay under 100, so no settings are replaced yet.
            d3(5, 0, 80, 0, 0, 95);
            d3(5, 0, 80, 0, 0, 85); // no rise to 100 before it: nothing to switch back
            d3(5, 0, 80, 0, 0, 100);
            // Past 100 the device receives its own settings with bytes 4 to 7 replaced by 0, 2, 0,
            // 0; falling to 80 sends the saved original back.
            byte[] expected = WfDevice.SETTINGS.clone();
            System.arraycopy(new byte[]{0, 2, 0, 0}, 0, expected, 4, 4);
            assertArrayEquals(expected, wf.lastCommand("55 57"));
            d3(5, 0, 80, 0, 0, 80);
            assertArrayEquals(WfDevice.SETTINGS, wf.lastCommand("55 57 55 57"));
        }
    }

    private void wifi(boolean connected) {
        // Delivers a connectivity broadcast for Wi-Fi in the given state and runs the receivers on
        // the main looper.
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                        : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
        act.sendBroadcast(new android.content.Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void wifiLossAndReturnShowDialogsAndTheBannerOpensSettings() throws Exception {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007F; // 127.0.0.1, low byte first
        shadowOf((WifiManager) MyApplication.getInstance().getSystemService(android.content.Context.WIFI_SERVICE))
                .setDhcpInfo(dhcp);
        d3(9, 1, 80, 0, 0, 0);
        until(() -> text(R.id.tv_moon_count).equals("9"));
        wifi(true);
        // A report that Wi-Fi is already connected opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());
        // Losing Wi-Fi shows a dialog and the no-connection banner, and tapping the banner opens
        // the system Wi-Fi settings.
        wifi(false);
        Dialog lost = ShadowDialog.getLatestDialog();
        assertTrue(lost.isShowing());
        assertEquals(act.getString(R.string.no_connect), text(R.id.iv_top_center));
        click(R.id.iv_top_center);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(act).getNextStartedActivity().getAction());
        // When Wi-Fi returns, the loss dialog closes and a new alert shows the connected message.
        wifi(true);
        assertFalse(lost.isShowing());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(act.getString(R.string.connect_success),
                shadowOf((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getMessage());
    }

    private void fix(double lat, double lon) {
        // Feeds one GPS fix through Robolectric's LocationManager shadow, stamped with the current
        // elapsed time, then gives the app one second of looper time.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) act.getSystemService(android.content.Context.LOCATION_SERVICE)).simulateLocation(l);
        idle(1);
    }

    @Test
    public void theMapIsChosenByTheFirstFix() {
        // A fix at about 22.54 N, 114.06 E centres the AMap view on it at zoom 18.
        fix(22.5431, 114.0579);
        assertEquals(18, amap().getCameraPosition().zoom, 0);
        assertEquals(22.54, amap().getCameraPosition().target.latitude, 0.01);

        ctl.pause().stop().destroy();
        open();
        // A fix in Europe hides the AMap view and centres the Google map fragment exactly on the
        // fix's latitude.
        fix(48.85, 2.35);
        fix(48.85, 2.35);
        assertEquals(View.GONE, view(R.id.map_view).getVisibility());
        // A one-element array lets the callback hand back the map it receives.
        GoogleMap[] g = new GoogleMap[1];
        ((MapFragment) act.getFragmentManager().findFragmentById(R.id.fragment_map)).getMapAsync(m -> g[0] = m);
        ShadowLooper.idleMainLooper();
        assertEquals(48.85, g[0].getCameraPosition().target.latitude, 1e-9);
    }
}
