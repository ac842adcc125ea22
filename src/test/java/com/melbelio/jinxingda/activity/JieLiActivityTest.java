/*
 * Drives JieLiActivity under Robolectric against a fake device bound at MyApplication.mDeviceIP. A
 * TCP server on CommandHub.CMD_PORT records each command line and answers some of them, while a
 * UDP socket either feeds JPEG frames to the app's port 2224 or receives its 8-byte control
 * packets on port 2001. Tests open the screen through openLive or openControls, which fill the
 * shared fields device, udp, controller and service that tearDown closes. The app works on
 * background threads, so checks poll through await, which runs main-looper tasks between tries.
 * Frames are resent inside each poll because a datagram sent before the app's socket is listening
 * is lost.
 */
package com.melbelio.jinxingda.activity;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.jieli.lib.stream.tools.CommandHub;
import com.melbelio.jinxingda.R;
import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.service.MyService;
import com.melbelio.jinxingda.view.WFImageView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class JieLiActivityTest {
    /**
     * Lines the fake device received, in order; copy-on-write because the server thread appends
     * while the test thread reads.
     */
    private final List<String> commands = new CopyOnWriteArrayList<>();
    private ServerSocket device;
    private DatagramSocket udp;
    private ActivityController<JieLiActivity> controller;
    private ServiceController<MyService> service;
    /**
     * The JPEG sent as every video frame; saved photos, thumbnails and video chunks are compared
     * against its bytes and length.
     */
    private byte[] frame;

    /**
     * A condition that await polls; if it throws, the test fails at once instead of retrying.
     */
    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Retries the check every 20 ms for up to 5 s. Before each sleep it runs pending main-looper
     * tasks, so results that background threads post to the activity's handlers get applied. Once
     * the deadline passes, the next failed check fails with "timed out".
     */
    private static void await(Check check) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!check.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /**
     * Winds down the activity and service first, then closes the client and clears the listener on
     * the CommandHub singleton, so no connection or callback carries into the next test. The
     * sockets are closed last, which frees the fixed ports for the next test.
     */
    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        if (service != null) {
            service.destroy();
        }
        CommandHub.getInstance().closeClient();
        CommandHub.getInstance().setOnDeviceListener(null);
        if (device != null) {
            device.close();
        }
        if (udp != null) {
            udp.close();
        }
    }

    /** Plays the device: its command port answers, then its frames go to the app's UDP 2224. */
    private JieLiActivity openLive() throws Exception {
        // Binds the command port on the device address with a backlog of 5. accept runs only once,
        // so only the first connection the app makes is read and answered.
        device = new ServerSocket(CommandHub.CMD_PORT, 5, InetAddress.getByName(MyApplication.mDeviceIP));
        // Serves the connection off the test thread. It ends when the stream closes, and the
        // IOException from tearDown closing the socket is ignored.
        new Thread(() -> {
            try (Socket s = device.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                OutputStream out = s.getOutputStream();
                for (String line; (line = in.readLine()) != null; ) {
                    commands.add(line);
                    String[] f = line.split(" ");
                    // Field 1 is the command code. For 0050, fields 2 and 3 are echoed into the
                    // reply, so "1 0050 5 0" gets "0050 0 5 0 64 48 1 40000". Codes with no match
                    // get nothing written back, but they are still recorded.
                    String reply = f[1].equals("0029") || f[1].equals("0051") ? f[1] + " 0"
                            : f[1].equals("3950") ? "3950 I_am_sunflower!"
                            : f[1].equals("0050") ? "0050 0 " + f[2] + " " + f[3] + " 64 48 1 40000" : null;
                    if (reply != null) {
                        out.write((reply + "\n").getBytes());
                    }
                }
            } catch (IOException ignored) {
            }
        }).start();
        // setup runs create, start and resume. The activity is expected to have started MyService,
        // and Robolectric doesn't run started services by itself, so the next line builds the
        // service from that intent and runs it.
        controller = Robolectric.buildActivity(JieLiActivity.class).setup();
        service = Robolectric.buildService(MyService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // Advances the main looper by 300 ms so delayed startup tasks run before any frame is
        // sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // Encodes a blank 64x48 image as JPEG with desktop ImageIO; the view's bitmap width is
        // checked against it later.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        frame = jpeg.toByteArray();
        // Unbound, because here the socket only sends.
        udp = new DatagramSocket();
        WFImageView view = controller.get().findViewById(R.id.WfImageView);
        // Keeps sending until the view shows a drawable, so openLive returns only once frames are
        // reaching the screen.
        await(() -> {
            sendFrame();
            return view.getDrawable() != null;
        });
        return controller.get();
    }

    private void sendFrame() throws IOException {
        // Port 2224 on the device address is where the app receives frames; in tests both ends
        // share this host.
        udp.send(new DatagramPacket(frame, frame.length, InetAddress.getByName(MyApplication.mDeviceIP), 2224));
    }

    private static File[] files(String regex) {
        // Matches whole names against the regex in mPath without recursing into subfolders. The
        // result is null if the folder doesn't exist.
        return new File(MyApplication.mPath).listFiles((dir, name) -> name.matches(regex));
    }

    @Test
    public void liveVideoFramesReachTheView() throws Exception {
        JieLiActivity activity = openLive();
        // The exact list fails on any extra, missing or reordered command in the opening sequence.
        assertEquals(Arrays.asList("1 0029 0", "1 3950 Who_are_you?", "1 0050 5 0"), commands);
        WFImageView view = activity.findViewById(R.id.WfImageView);
        // A width of 64 shows that the decoded sent frame is on screen, not some other image.
        assertEquals(64, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void photoSavesTheNextFrame() throws Exception {
        JieLiActivity activity = openLive();
        // The photo_frame animation starts on the click itself, but the file is only written when
        // a later frame arrives, so frames keep being sent while waiting.
        activity.mPaizhaoBtn.performClick();
        assertNotNull(activity.findViewById(R.id.photo_frame).getAnimation());
        await(() -> {
            sendFrame();
            // Exactly one file named "JPG_" plus 14 digits must exist, and its bytes must equal
            // the frame, so the photo is stored exactly as received.
            File[] photos = files("JPG_\\d{14}\\.jpg");
            return photos.length == 1 && Arrays.equals(frame, Files.readAllBytes(photos[0].toPath()));
        });
    }

    @Test
    public void videoRecordsAnAviAndItsThumbnail() throws Exception {
        // Reports external storage as mounted, for this test only, before the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        JieLiActivity activity = openLive();
        activity.mViodeBtn.performClick();
        // Keeps frames flowing until the on-screen timer reads two seconds, so the recording has
        // frames in it.
        await(() -> {
            sendFrame();
            return "00:00:02".equals(activity.mRecdingTime.getText().toString());
        });
        // Back while recording must not finish the screen; it only shows the toast.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        assertEquals("Please stop video.mp4 and then quit!", ShadowToast.getTextOfLatestToast());

        // A second click stops recording. The timer hides at once and exactly one .avi is left.
        activity.mViodeBtn.performClick();
        assertEquals(View.GONE, activity.mRecdingTime.getVisibility());
        File[] avi = files(".*\\.avi");
        assertEquals(1, avi.length);
        // The thumbnail is named like the video with .thm for .avi. Its length reaching one
        // frame's length shows a frame was written there, so frames are resent while waiting.
        File thm = new File(avi[0].getPath().replace(".avi", ".thm"));
        await(() -> {
            sendFrame();
            return thm.length() == frame.length;
        });
        byte[] file = Files.readAllBytes(avi[0].toPath());
        // RIFF fields are little-endian. The int at offset 48 is read as the frame count and must
        // be positive.
        ByteBuffer le = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        int frames = le.getInt(48);
        assertTrue(frames > 0);
        assertEquals("RIFFAVI ", new String(file, 0, 4) + new String(file, 8, 4));
        // The RIFF size counts everything after its own 8-byte header, so it must equal the file
        // length minus 8.
        assertEquals(file.length - 8, le.getInt(4));
        // The file must end with idx1: 8 bytes of id and size, then 16 bytes per frame. For
        // example, 3 frames in a 10000-byte file put "idx1" at 10000 - 8 - 48 = 9944.
        int idx1 = file.length - 8 - 16 * frames;
        assertEquals("idx1", new String(file, idx1, 4));
        // the last index entry points at the last frame: '00dc' chunk of the frame's size
        int chunk = new String(file, "ISO-8859-1").indexOf("movi") + le.getInt(file.length - 8);
        assertEquals("00dc", new String(file, chunk, 4));
        // The chunk's size field, 4 bytes after its id, equals the frame length, so frames are
        // stored unchanged.
        assertEquals(frame.length, le.getInt(chunk + 4));
    }

    /**
     * Builds the expected packet: 0x66, right X, right Y, left Y, left X, flags, the XOR of those
     * five, then 0x99. For example, all sticks at 0x80 and flags 0 give a checksum of 0.
     */
    private void assertPacket(int rightX, int rightY, int leftY, int leftX, int flags) throws Exception {
        byte[] want = {0x66, (byte) rightX, (byte) rightY, (byte) leftY, (byte) leftX, (byte) flags,
                (byte) (rightX ^ rightY ^ leftY ^ leftX ^ flags), (byte) 0x99};
        // Packets that don't match yet are skipped and the next one is read. If a receive gets
        // nothing within the 5 s timeout it throws, which fails the test.
        await(() -> {
            DatagramPacket packet = new DatagramPacket(new byte[8], 8);
            udp.receive(packet);
            return Arrays.equals(want, packet.getData());
        });
    }

    /** Opens the screen with the controls shown; the test reads the packets on the device's UDP 2001. */
    private JieLiActivity openControls() throws Exception {
        // Binds port 2001 on the device address so the app's control packets land here; the
        // timeout keeps a silent app from hanging receive.
        udp = new DatagramSocket(2001, InetAddress.getByName(MyApplication.mDeviceIP));
        udp.setSoTimeout(5000);
        controller = Robolectric.buildActivity(JieLiActivity.class).setup();
        JieLiActivity a = controller.get();
        // The flight switch must reveal the control layout before the controls below can be used.
        a.mFlykgCb.performClick();
        assertEquals(View.VISIBLE, a.mFlyControlLayout.getVisibility());
        return a;
    }

    @Test
    public void flightControlPacketFollowsTheControls() throws Exception {
        JieLiActivity a = openControls();
        // The starting packet has centred sticks and no flags.
        assertPacket(0x80, 0x80, 0x80, 0x80, 0x00);
        // right and up trims, start
        a.mRightSb.performClick();
        a.mTopSb.performClick();
        a.mStartStopCb.performClick();
        // Each trim click moves its right-stick axis from 0x80 to 0x82, and start sets flag 0x02.
        assertPacket(0x82, 0x82, 0x80, 0x80, 0x02);
        // emergency stop (stop + crash bits), mode, roll
        a.mJitingBtn.performClick();
        a.mMoshiCb.performClick();
        a.mFanhgunBtn.performClick();
        // The result is 0x6C, which no longer holds start's 0x02 bit, while both trims stay at
        // 0x82.
        assertPacket(0x82, 0x82, 0x80, 0x80, 0x6C);
    }

    @Test
    public void gyroDrivesTheRightStickScaledBySpeed() throws Exception {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Robolectric has no sensors by default; registering an orientation sensor lets tilt mode
        // find one.
        Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
        shadowOf(sensors).addSensor(orientation);
        JieLiActivity a = openControls();
        a.mTuoluoCb.performClick();
        // tilted fully sideways: the stick goes to the left rim, 0 before scaling by 0.3, 0.6, 1.0
        shadowOf(sensors).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(orientation, new float[]{0, 90, 0}).build());
        // At the first speed, 0.3, the offset from centre is 128 x 0.3 = 38.4, cut to 38, so X is
        // 90.
        assertPacket(128 - 38, 0x80, 0x80, 0x80, 0x00);
        a.mSulvBtn.performClick();
        // One speed click gives 0.6: 128 x 0.6 = 76.8 is cut to 76, so X is 52.
        assertPacket(128 - 76, 0x80, 0x80, 0x80, 0x00);
        a.mTuoluoCb.performClick();
        // Turning tilt mode off recentres the stick even though the last reading was full tilt.
        assertPacket(0x80, 0x80, 0x80, 0x80, 0x00);
        // the image flip toggles the view's mirroring
        a.mFanzhuanBtn.performClick();
        // getReverse is static, so the flip outlives the activity. Clicking twice restores it for
        // later tests.
        assertTrue(WFImageView.getReverse());
        a.mFanzhuanBtn.performClick();
        assertFalse(WFImageView.getReverse());
    }

    @Test
    public void tiltModeSensorsAreReleasedAtDestroy() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION));
        controller = Robolectric.buildActivity(JieLiActivity.class).setup();
        JieLiActivity a = controller.get();
        a.mTuoluoCb.performClick();
        // The activity itself is the registered sensor listener.
        assertTrue(shadowOf(sensors).hasListener(a));
        controller.pause().stop().destroy();
        // Destroy must unregister the listener. The controller is nulled so tearDown doesn't drive
        // the lifecycle a second time.
        controller = null;
        assertFalse(shadowOf(sensors).hasListener(a));
    }

    @Test
    public void newDefinitionReopensTheStream() throws Exception {
        JieLiActivity activity = openLive();
        activity.mSetBtn.performClick();
        // The test plays the system: it opens SetActivity with the intent the settings button
        // asked for, picks high definition, backs out, and hands the result code and intent to the
        // live screen.
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        ActivityController<SetActivity> set = Robolectric.buildActivity(SetActivity.class, asked.intent).setup();
        set.get().findViewById(R.id.high_cb).performClick();
        set.get().findViewById(R.id.set_back).performClick();
        shadowOf(activity).receiveResult(asked.intent, shadowOf(set.get()).getResultCode(),
                shadowOf(set.get()).getResultIntent());
        set.pause().stop().destroy();
        // After the result the app sends "1 0051 1" and then repeats the opening steps with 9 in
        // place of 5. All of this must arrive on the one served connection.
        await(() -> commands.contains("1 0050 9 0"));
        assertEquals(Arrays.asList("1 0029 0", "1 3950 Who_are_you?", "1 0050 5 0",
                "1 0051 1", "1 3950 Who_are_you?", "1 0050 9 0"), commands);
    }

    @Test
    public void filesButtonOpensBrowsing() {
        // No fake device is started here; the click alone must start BrowseSelActivity.
        controller = Robolectric.buildActivity(JieLiActivity.class).setup();
        controller.get().mWenjianBtn.performClick();
        assertEquals(BrowseSelActivity.class.getName(),
                shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
