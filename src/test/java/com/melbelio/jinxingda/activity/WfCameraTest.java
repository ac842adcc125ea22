/*
 * Drives the camera screens (OsdActivity, G58Activity, G525Activity) under Robolectric against a
 * WfDevice that answers UDP commands and streams JPEG frames, then checks the screen, the files
 * written to MyApplication.mPath and the command types the device received. Each test opens one
 * activity through open(), which fills controller and activity, and the helpers framesShow,
 * sdCard, click, text and files then read that activity. until() pumps the main looper while
 * background work finishes. setUp makes a fresh device and empties the media folder, and tearDown
 * destroys the activity before closing the device. telemetry() and wifi() inject the device's UDP
 * frames and the system's connectivity broadcasts.
 */
package com.melbelio.jinxingda.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.melbelio.jinxingda.R;
import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.utils.WF_AVObj;
import com.melbelio.jinxingda.view.WFImageView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.melbelio.jinxingda.activity.WfDevice.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WfCameraTest {
    private WfDevice device;
    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        device = new WfDevice();
        // Emptying the photo and video folder first means files() sees only what this test writes;
        // listFiles gives null when the folder does not exist, and the loop then runs over an
        // empty array.
        File[] old = new File(MyApplication.mPath).listFiles();
        for (File f : old == null ? new File[0] : old) {
            f.delete();
        }
    }

    @After
    public void tearDown() throws Exception {
        // The activity is destroyed before the device closes, and the finally closes the device
        // even if a lifecycle step throws, so the UDP and HTTP ports are free for the next test's
        // WfDevice.
        try {
            if (controller != null) {
                controller.pause().stop().destroy();
            }
        } finally {
            device.close();
        }
    }

    private void open(Class<? extends Activity> type) {
        // setup() takes the activity through create, start and resume, so its views exist and its
        // start-up work is posted before the test looks at it.
        controller = Robolectric.buildActivity(type).setup();
        activity = controller.get();
    }

    private void framesShow() throws InterruptedException {
        final WFImageView view = (WFImageView) activity.findViewById(R.id.WfImageView);
        // Frames arrive on background threads, so this polls while idling the main looper; the
        // expected width of 16 matches the 16x8 JPEG that WfDevice streams.
        until(() -> view.getDrawable() instanceof BitmapDrawable);
        assertEquals(16, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * The extensions of the files in the photo and video folder that are not empty.
     */
    private String files() {
        List<String> ext = new ArrayList<>();
        for (File f : new File(MyApplication.mPath).listFiles()) {
            if (f.length() > 0) {
                // The greedy pattern strips everything up to the last dot, so "a.b.mp4" gives
                // "mp4"; zero-length files are left out.
                ext.add(f.getName().replaceAll(".*\\.", ""));
            }
        }
        // Sorting makes the result independent of creation order: a.thm, b.jpg and c.mp4 give "jpg
        // mp4 thm".
        Collections.sort(ext);
        return String.join(" ", ext);
    }

    /**
     * The SD card query one second after start, then the icon.
     */
    private void sdCard(int icon) throws InterruptedException {
        // Moves the main looper's clock on one second so the delayed card query runs.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1000));
        final ImageView sd = (ImageView) activity.findViewById(R.id.iv_no_sdcard);
        // The icon is compared by the resource it was created from, which tells the card and
        // no-card drawables apart.
        until(() -> shadowOf(sd.getDrawable()).getCreatedFromResId() == icon);
    }

    @Test
    public void osdShowsTheStreamFoundBySearch() throws Exception {
        open(OsdActivity.class);
        framesShow();
        // Only the search request (type 0) reaches the device on this screen.
        assertEquals("0", device.types());
    }

    private void wifi(boolean connected) {
        // The extra carries the Wi-Fi state itself, connected and available or disconnected and
        // unavailable, for the receivers to read.
        NetworkInfo info = connected
                ? ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED);
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
                .putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, info));
        // Runs the receivers posted to the main looper, so their effects are visible when wifi()
        // returns.
        ShadowLooper.idleMainLooper();
    }

    private void dialogSays(int message) {
        // Reads the message of the most recently shown alert dialog, so each call checks only the
        // newest dialog.
        assertEquals(activity.getString(message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void osdConnectsWhenWifiJoinsTheDroneAndDropsWhenLost() throws Exception {
        // With search replies off, no stream can start until the Wi-Fi broadcast arrives with the
        // DHCP info set below.
        device.answerSearch = false;
        open(OsdActivity.class);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007f;
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(dhcp);
        wifi(true);
        framesShow();
        // A first connection shows no dialog; only the loss and the later reconnect do.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        wifi(false);
        // Losing Wi-Fi stops playback at once, before the reconnect starts it again.
        assertFalse(WF_AVObj.getInstance().API_IsVideoPlaying());
        dialogSays(R.string.disconnect);
        wifi(true);
        dialogSays(R.string.connect_success);
        until(() -> WF_AVObj.getInstance().API_IsVideoPlaying());
    }

    /**
     * Video by search; a card with 50 KB free; photo and record go to the device and its answers
     * save the photo, start and stop the recording.
     */
    private void withCard(Class<? extends Activity> type) throws Exception {
        open(type);
        framesShow();
        sdCard(R.drawable.no_sdcard2);
        // The toast follows the device's answer to the card query (type 80).
        assertEquals(activity.getString(R.string.available_memory) + "50.0KB", ShadowToast.getTextOfLatestToast());
        click(R.id.iv_pic);
        until(() -> activity.getString(R.string.pic_saved).equals(text(R.id.tv_save_pic)));
        assertEquals("jpg", files());
        click(R.id.ll_rec);
        // Waits both for the device's recording flag, set by a type 27 request, and for the mp4
        // and thm files in the phone's folder.
        until(() -> device.recording && files().equals("jpg mp4 thm"));
        click(R.id.ll_rec);
        until(() -> activity.getString(R.string.video_saved).equals(text(R.id.tv_save_pic)));
        // The types are search, then card query, then 210 after the photo click, 29 and 27 after
        // the first record click, and 29 and 31 after the second; the device answers 29 with its
        // current recording flag.
        assertEquals("0 80 210 29 27 29 31", device.types());
    }

    /**
     * Without a card, photo and recording (with its clock) are made on the phone from the stream;
     * files and back are refused while it records.
     */
    private void withoutCard(Class<? extends Activity> type) throws Exception {
        device.card = false;
        open(type);
        framesShow();
        // device.card is false, so the card query is answered with a leading 0 and the no-card
        // icon is shown.
        sdCard(R.drawable.no_sdcard1);
        click(R.id.iv_pic);
        assertEquals("jpg", files());
        click(R.id.ll_rec);
        // One second on the main looper's clock moves the record timer from 00:00 to 00:01.
        shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("00:01", text(R.id.tv_rec_time));
        until(() -> files().equals("jpg mp4 thm"));
        // These three attempts to leave come while recording; the asserts after them show that
        // none started an activity or finished this one.
        click(R.id.btn_file);
        click(R.id.iv_back);
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.stop_record), text(R.id.tv_save_pic));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
        click(R.id.ll_rec);
        assertEquals(activity.getString(R.string.video_saved), text(R.id.tv_save_pic));
        assertEquals("00:00", text(R.id.tv_rec_time));
        // Without a card, no photo or record commands reach the device: only the search and the
        // card query.
        assertEquals("0 80", device.types());
    }

    @Test
    public void g58PhotoAndRecordOnTheCard() throws Exception {
        withCard(G58Activity.class);
    }

    @Test
    public void g58PhotoAndRecordOnThePhone() throws Exception {
        withoutCard(G58Activity.class);
    }

    @Test
    public void g525PhotoAndRecordOnTheCard() throws Exception {
        withCard(G525Activity.class);
    }

    @Test
    public void g525PhotoAndRecordOnThePhone() throws Exception {
        withoutCard(G525Activity.class);
    }

    /**
     * A checked 0x66 frame to the app: index/value pairs.
     */
    private void telemetry(DatagramSocket udp, int... iv) throws Exception {
        // A 27-byte frame starting 0x66; byte 25 is the sum of bytes 1 to 24, wrapping at 256
        // through the byte additions, so the pairs 4,1,8,95 give f[25] = 96.
        byte[] f = new byte[27];
        f[0] = 0x66;
        for (int i = 0; i < iv.length; i += 2) {
            f[iv[i]] = (byte) iv[i + 1];
        }
        for (int i = 1; i < 25; i++) {
            f[25] += f[i];
        }
        // Sent from the test's own socket to port 54198 at the device address, the same port
        // UdpMessageToolTest sends its frames to.
        udp.send(new DatagramPacket(f, f.length, InetAddress.getByName(MyApplication.mDeviceIP), 54198));
    }

    @Test
    public void g58DistanceCrossingsSwitchTheStreamSettings() throws Exception {
        MyApplication.mStream = null;
        // The remembered remote bits are static and are cleared, so the first frame is compared
        // with zero.
        G58Activity.sLastBitPhoto = G58Activity.sLastBitVideo = 0;
        open(G58Activity.class);
        try (DatagramSocket udp = new DatagramSocket()) {
            // Byte 8 goes from 95 to 85, then to 100 and to 80; byte 4 changes the battery text,
            // which marks when each of the first two frames has been handled.
            telemetry(udp, 4, 1, 8, 95);
            until(() -> text(R.id.tv_battery).equals("1%"));
            telemetry(udp, 4, 2, 8, 85); // no rise to 100 before it: nothing to switch back
            until(() -> text(R.id.tv_battery).equals("2%"));
            telemetry(udp, 8, 100);
            // Reaching 100 sends a 55, which the device answers with SETTINGS, and then a 57;
            // lastCommand returns the 57 parameters, which are SETTINGS with bytes 4 to 7
            // replaced.
            byte[] set = device.lastCommand("55 57");
            byte[] expected = WfDevice.SETTINGS.clone();
            expected[4] = 0;
            expected[5] = 2;
            expected[6] = 0;
            expected[7] = 0;
            assertArrayEquals(expected, set);
            // Dropping to 80 repeats the 55/57 pair and writes back the unchanged SETTINGS.
            telemetry(udp, 8, 80);
            assertArrayEquals(WfDevice.SETTINGS, device.lastCommand("55 57 55 57"));
            // The clock is never moved on here, so the card query that sdCard waits a second for
            // does not appear among the types.
            assertEquals("0 55 57 55 57", device.types());
        }
    }

    /**
     * A change of the remote's photo bit takes a photo, of its video bit starts or stops recording
     * (on the phone here; with a card the same clicks send the device commands); a bit held
     * steady does nothing more.
     */
    @Test
    public void g58RemoteBitsTakePhotoAndToggleRecording() throws Exception {
        G58Activity.sLastBitPhoto = G58Activity.sLastBitVideo = 0;
        device.card = false;
        open(G58Activity.class);
        framesShow();
        sdCard(R.drawable.no_sdcard1);
        try (DatagramSocket udp = new DatagramSocket()) {
            // Byte 5 goes from 0 to 1: the photo bit changes and a jpg is made on the phone.
            telemetry(udp, 5, 1);
            until(() -> files().equals("jpg"));
            // Going from 1 to 3 changes the video bit and starts recording; the next frame holds
            // 3, so nothing more happens, and its byte 4 lets the battery text mark it as handled.
            telemetry(udp, 5, 3);
            telemetry(udp, 4, 1, 5, 3);
            // The battery text shows bytes 4 and 5 as one number: 3 × 256 + 1 = 769.
            until(() -> text(R.id.tv_battery).equals("769%") && files().equals("jpg mp4 thm"));
            shadowOf(activity.getMainLooper()).idleFor(Duration.ofMillis(1000));
            assertEquals("00:01", text(R.id.tv_rec_time));
            // Going from 3 back to 1 changes only the video bit, which stops recording; the photo
            // bit stays set, so no second photo is taken.
            telemetry(udp, 5, 1);
            until(() -> activity.getString(R.string.video_saved).equals(text(R.id.tv_save_pic)));
            assertEquals("00:00", text(R.id.tv_rec_time));
            assertEquals("jpg mp4 thm", files());
        }
    }

    @Test
    public void g58WifiLossStopsRecording() throws Exception {
        open(G58Activity.class);
        framesShow();
        click(R.id.ll_rec);
        until(() -> files().equals("mp4 thm"));
        wifi(false); // stands for the sticky broadcast that registering delivers on a device
        wifi(false);
        assertEquals(activity.getString(R.string.video_saved), text(R.id.tv_save_pic));
        assertEquals("00:00", text(R.id.tv_rec_time));
    }
}
