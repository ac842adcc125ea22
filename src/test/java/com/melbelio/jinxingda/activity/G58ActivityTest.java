/*
 * Robolectric tests that drive G58Activity from both ends: the screen and a UDP socket bound to
 * the device address on port 2001, which receives what the app sends and sends it telemetry on
 * port 54198. open() sets static app state and binds the socket before the activity is built, and
 * close() tears both down and clears the statics that tests change. Helpers simulate phone GNSS
 * and location fixes, build checksummed telemetry frames, and pick outgoing 20-byte control
 * packets by mode (byte 1) or flag bits (byte 6). Waits poll the main looper with 5 s deadlines,
 * and later() advances its clock so timed steps run without real waiting.
 */
package com.melbelio.jinxingda.activity;

import android.app.Dialog;
import android.compat.Compatibility;
import android.content.Context;
import android.content.Intent;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.location.GnssStatus;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.amap.api.maps.TextureMapView;
import com.amap.api.maps.model.Marker;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.melbelio.jinxingda.R;
import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.bean.SetBean;
import com.melbelio.jinxingda.net.UdpMessageTool;
import com.melbelio.jinxingda.utils.Const;
import com.melbelio.jinxingda.utils.UpdateUtils;
import com.melbelio.jinxingda.view.CustomDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowPathMeasure;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class G58ActivityTest {
    private ActivityController<G58Activity> controller;
    private G58Activity a;
    /**
     * Receives every datagram the app sends to the device; open() gives it a 5 s receive timeout,
     * so a missing packet fails the test instead of hanging.
     */
    private DatagramSocket dev;

    @Before
    public void open() throws Exception {
        // Static fields the activity reads at start; setting them before setup gives each test the
        // same starting state, which later tests compare against (for example RADIUS 60 becoming
        // 150).
        CustomDialog.sSetBean = new SetBean(2, 1, 0, 1);
        CustomDialog.mIsAmericaControl = true;
        Const.RADIUS = 60f;
        MyApplication.JXD528_200m = false;
        MyApplication.sDeviceType = MyApplication.DeviceType.JXD528;
        // getGpsStatus as a target-30 app has it on a device (the host blocks it for every app)
        Compatibility.setOverrides(new Compatibility.ChangeConfig(Collections.<Long>emptySet(),
                Collections.singleton(144027538L)));
        // Bound before the activity is set up, so datagrams sent as soon as it starts have a
        // receiver.
        dev = new DatagramSocket(2001, InetAddress.getByName(MyApplication.mDeviceIP));
        dev.setSoTimeout(5000);
        controller = Robolectric.buildActivity(G58Activity.class).setup();
        a = controller.get();
    }

    @After
    public void close() throws Exception {
        // The activity goes down before the socket closes, so its sends never hit a closed
        // receiver mid-test.
        controller.pause().stop().destroy();
        dev.close();
        UpdateUtils.mUpdate = false;
        UpdateUtils.mData = false;
        // Clears the GNSS status that satellites() stored in a static, so the next test starts
        // with none.
        gpsTransport(null);
        Compatibility.clearOverrides();
    }

    // ---- helpers ----

    private static void gpsTransport(GnssStatus s) throws Exception {
        // Hidden static inside LocationManager, reached by reflection; satellites() writes it next
        // to the simulated callback so both ways of reading the status see the same satellites.
        Field f = Class.forName("android.location.LocationManager$GpsStatusTransport").getDeclaredField("sGnssStatus");
        f.setAccessible(true);
        f.set(null, s);
    }

    private void satellites(int n) throws Exception {
        // Each satellite is GPS with C/N0 30, elevation 45, azimuth 90, ephemeris and almanac
        // present and used in the fix, without carrier or baseband data.
        GnssStatus.Builder b = new GnssStatus.Builder();
        for (int i = 1; i <= n; i++) {
            b.addSatellite(GnssStatus.CONSTELLATION_GPS, i, 30f, 45f, 90f, true, true, true, false, 0f, false, 0f);
        }
        GnssStatus s = b.build();
        gpsTransport(s);
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateGnssStatus(s);
        // Runs the GNSS callbacks posted to the main thread before the caller checks anything.
        ShadowLooper.idleMainLooper();
    }

    private void fix(double lat, double lon) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lon);
        // Both wall time and elapsed time are set to now, so the fix carries current timestamps.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf((LocationManager) a.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        ShadowLooper.idleMainLooper();
    }

    /** A 0x66 telemetry frame: index/value pairs in rising index order, each value low byte first. */
    private void frame(boolean good, int... iv) throws Exception {
        // Byte 0 is the 0x66 header, bytes 1 to 24 the payload, byte 25 the checksum, and byte 26
        // stays 0.
        byte[] f = new byte[27];
        f[0] = 0x66;
        for (int i = 0; i < iv.length; i += 2) {
            // Writes up to four bytes but stops before byte 25, so a value at index 24 keeps only
            // its low byte; a later pair overwrites the upper bytes of an earlier one, e.g. (2,
            // 44) then (3, 1) leaves byte 2 = 44 and bytes 3 to 6 = 1, 0, 0, 0.
            for (int k = 0; k < 4 && iv[i] + k < 25; k++) f[iv[i] + k] = (byte) (iv[i + 1] >> 8 * k);
        }
        // Checksum is the byte-wrapped sum of bytes 1 to 24; for a bad frame it is then off by
        // one.
        for (int i = 1; i < 25; i++) f[25] += f[i];
        if (!good) f[25]++;
        send(f);
    }

    private void send(byte... f) throws Exception {
        // Goes from port 2001 to port 54198 on the same device address.
        dev.send(new DatagramPacket(f, f.length, InetAddress.getByName(MyApplication.mDeviceIP), 54198));
    }

    /**
     * Polls on the test thread; the 20 ms sleep gives other threads time to deliver, and the idle
     * runs whatever they posted to the main looper.
     */
    private void until(BooleanSupplier c) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        while (!c.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    /** The next datagram the app sends to the device that matches. */
    private byte[] packet(Predicate<byte[]> p) throws Exception {
        long end = System.currentTimeMillis() + 5000;
        // 300 bytes holds the longest datagram the tests expect (134 bytes); the copy below trims
        // to the received length.
        byte[] b = new byte[300];
        while (true) {
            assertTrue("no such packet", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
            DatagramPacket dp = new DatagramPacket(b, b.length);
            // Non-matching datagrams are read and dropped, so each call consumes everything before
            // its match; receive() itself throws after 5 s of silence.
            dev.receive(dp);
            byte[] d = Arrays.copyOf(b, dp.getLength());
            if (p.test(d)) return d;
        }
    }

    private byte[] mode(int m) throws Exception {
        // Control packets are the 20-byte datagrams; byte 1 holds the flight mode.
        return packet(d -> d.length == 20 && d[1] == m);
    }

    private void flags(int mask, int v) throws Exception {
        // Waits until the bits under mask in byte 6 equal v, e.g. mask 7 and v 1 for the take-off
        // command.
        packet(d -> d.length == 20 && (d[6] & mask) == v);
    }

    private static int be(byte[] d, int at) {
        // Reads four bytes big-endian, the order the app uses for coordinates; telemetry frames
        // use the opposite order.
        return (d[at] & 0xff) << 24 | (d[at + 1] & 0xff) << 16 | (d[at + 2] & 0xff) << 8 | d[at + 3] & 0xff;
    }

    private void click(int id) {
        a.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void confirm() {
        // The right button of the two-button dialog is the confirm action in every flow here.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_common_dialog_double_right).performClick();
        ShadowLooper.idleMainLooper();
    }

    private String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private String hint() {
        // The activity shows its short hint messages in this text view.
        return text(R.id.tv_save_pic);
    }

    private String s(int id) {
        return a.getString(id);
    }

    private static void touch(View v, int action, float x, float y) {
        // A single-pointer event with down and event time 0 and no meta state; it is recycled once
        // dispatched.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    private void later(long ms) {
        // Advances the main looper clock by ms and runs tasks that fall due, which is how the 1 s
        // timers here are passed.
        shadowOf(a.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // ---- jobs ----

    @Test
    public void telemetryFrameUpdatesTheScreen() throws Exception {
        // Index 2 carries 44 (12 with bit 0x20 set) and the screen shows 12 satellites; indices 16
        // and 20 carry longitude 116.4 and latitude 39.9 scaled by 1e7, low byte first.
        frame(true, 2, 12 | 0x20, 3, 1, 4, 80, 7, 1, 8, 30, 10, 12, 12, 125,
                16, 1164000000, 20, 399000000);
        until(() -> text(R.id.tv_battery).equals("80%"));
        assertEquals("12", text(R.id.tv_moon_count));
        assertEquals(s(R.string.gps_signal_high), text(R.id.iv_top_center));
        assertEquals("40m", text(R.id.tv_hor_distance));
        assertEquals("12m", text(R.id.tv_ver_distance));
        assertEquals("02:05", text(R.id.tv_fly_time));
        assertEquals(View.VISIBLE, a.findViewById(R.id.gif_view).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.iv_low_pressure).getVisibility());
        assertFalse(((CheckBox) a.findViewById(R.id.cb_rocker)).isChecked());
        assertEquals(R.drawable.battary_2, shadowOf(((android.widget.ImageView) a.findViewById(R.id.iv_battery)).getDrawable()).getCreatedFromResId());
        assertEquals(1, airMarkers());
        CheckBox rocker = a.findViewById(R.id.cb_rocker);
        rocker.performClick();
        // A frame with a wrong checksum sent before a good one; after waiting for 81%, the test
        // expects the box the user ticked to stay ticked and still one airplane marker.
        frame(false, 3, 0, 4, 10);
        frame(true, 3, 1, 4, 81);
        until(() -> text(R.id.tv_battery).equals("81%"));
        assertTrue(rocker.isChecked());
        assertEquals(1, airMarkers());
    }

    private int airMarkers() {
        int n = 0;
        // Counts only markers titled airplane on the AMap view.
        for (Marker m : ((TextureMapView) a.findViewById(R.id.map_view)).getMap().getMapScreenMarkers()) {
            if ("airplane".equals(m.getTitle())) n++;
        }
        return n;
    }

    @Test
    public void controlPacketEvery40ms() throws Exception {
        // Layout: 0x66 header, 0x99 trailer, byte 18 the byte-wrapped sum of bytes 1 to 17, byte 2
        // centred at 128 while no stick is touched.
        byte[] p = packet(d -> d.length == 20);
        byte sum = 0;
        for (int i = 1; i < 18; i++) sum += p[i];
        assertEquals(0x66, p[0]);
        assertEquals((byte) 0x99, p[19]);
        assertEquals(sum, p[18]);
        assertEquals((byte) 128, p[2]);
        byte[] q = packet(d -> d.length == 20);
        // Byte 17 counts up by one between consecutive control packets.
        assertEquals((byte) (p[17] + 1), q[17]);
        View right = a.findViewById(R.id.rocker_right), left = a.findViewById(R.id.rocker_left);
        // Each stick moves 50 pixels from (100, 200); the next packet shows two channels pushed
        // from 128 to 192 and the other two still at 128.
        touch(right, MotionEvent.ACTION_DOWN, 100, 200);
        touch(right, MotionEvent.ACTION_MOVE, 100, 150);
        touch(left, MotionEvent.ACTION_DOWN, 100, 200);
        touch(left, MotionEvent.ACTION_MOVE, 150, 200);
        p = packet(d -> d.length == 20 && d[3] == (byte) 192);
        assertArrayEquals(new byte[]{(byte) 128, (byte) 192, (byte) 128, (byte) 192}, Arrays.copyOfRange(p, 2, 6));
        fix(-33.86, 151.2);
        // The phone fix goes out big-endian: longitude 151.2 scaled by 1e7 is 1512000000 at bytes
        // 7 to 10, latitude -33.86 is -338600000 at bytes 11 to 14.
        p = packet(d -> d.length == 20 && be(d, 7) == 1512000000);
        assertEquals(-338600000, be(p, 11));
    }

    @Test
    public void takeOffReturnHomeAndForcedStop() throws Exception {
        click(R.id.btn_up_down);
        confirm();
        // Take-off sets the low three flag bits to 1, and after one second of looper time they
        // return to 0.
        flags(7, 1);
        later(1000);
        flags(7, 0);
        click(R.id.btn_come_back);
        // Return home before any telemetry only shows a hint; a frame with 3 at index 6 changes
        // that, and the battery text tells when the frame arrived.
        assertEquals(s(R.string.please_fly), hint());
        frame(true, 6, 3);
        until(() -> !text(R.id.tv_battery).isEmpty());
        click(R.id.btn_come_back);
        confirm();
        flags(7, 4);
        click(R.id.btn_up_down);
        assertEquals(s(R.string.flyed), hint());
        View lock = a.findViewById(R.id.slideLockView);
        touch(lock, MotionEvent.ACTION_DOWN, 1, 5);
        // Dragging the slide lock its whole width and confirming sets flag bit 0x10.
        touch(lock, MotionEvent.ACTION_MOVE, lock.getWidth(), 5);
        touch(lock, MotionEvent.ACTION_UP, lock.getWidth(), 5);
        confirm();
        flags(0x10, 0x10);
    }

    @Test
    public void followAndAroundNeedPhoneGps() throws Exception {
        click(R.id.btn_fly_mode);
        View pop = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        pop.findViewById(R.id.fly_mode_follow).performClick();
        // Follow mode is refused until the phone has a GNSS status.
        assertEquals(s(R.string.mobile_gps_fail), hint());
        satellites(12);
        // Twelve phone satellites show up in byte 15 of a control packet whose byte 16 is 1.
        assertEquals(12, packet(d -> d.length == 20 && d[16] == 1)[15]);
        pop.findViewById(R.id.fly_mode_follow).performClick();
        mode(1);
        pop.findViewById(R.id.fly_mode_around).performClick();
        mode(3);
        click(R.id.iv_set);
        // While follow or around mode runs, the settings button only shows a hint; a tap on the
        // left stick returns to mode 0.
        assertEquals(s(R.string.back_rocker_mode), hint());
        View left = a.findViewById(R.id.rocker_left);
        touch(left, MotionEvent.ACTION_DOWN, 100, 200);
        touch(left, MotionEvent.ACTION_UP, 100, 200);
        assertEquals(s(R.string.rocker_mode), hint());
        mode(0);
    }

    /** The host's legacy PathMeasure ignores setPath, which DrawLineView calls on every stroke. */
    @Implements(PathMeasure.class)
    public static class PathMeasureShadow extends ShadowPathMeasure {
        /**
         * Points copied from the path at setPath; forceClosed is ignored and curves are measured
         * as straight segments between the recorded points.
         */
        private List<ShadowPath.Point> pts = Collections.emptyList();

        @Implementation
        protected void setPath(Path path, boolean forceClosed) {
            pts = new ArrayList<>(((ShadowPath) Shadow.extract(path)).getPoints());
        }

        @Implementation
        protected float getLength() {
            return walk(Float.MAX_VALUE, null);
        }

        @Implementation
        protected boolean getPosTan(float distance, float[] pos, float[] tan) {
            walk(distance, pos);
            // pos gets the interpolated point, tan stays untouched, and the result is true
            // whatever the distance.
            return true;
        }

        /**
         * Sums segment lengths; with pos given, it stops inside the segment that reaches d, e.g.
         * points (0,0), (10,0), (10,10) and d = 15 give pos (10, 5) and return 10. A d past the
         * end leaves pos unchanged.
         */
        private float walk(float d, float[] pos) {
            float len = 0;
            for (int i = 1; i < pts.size(); i++) {
                ShadowPath.Point p = pts.get(i - 1), q = pts.get(i);
                float dx = q.getX() - p.getX(), dy = q.getY() - p.getY(), seg = (float) Math.hypot(dx, dy);
                if (pos != null && len + seg >= d) {
                    pos[0] = p.getX() + dx * (d - len) / seg;
                    pos[1] = p.getY() + dy * (d - len) / seg;
                    break;
                }
                len += seg;
            }
            return len;
        }
    }

    @Test
    @Config(shadows = PathMeasureShadow.class)
    public void waypointsAndPointOfInterestOnTheMap() throws Exception {
        double lat = 39.9, lon = 116.4;
        fix(lat, lon);
        click(R.id.btn_fly_mode);
        View pop = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView();
        pop.findViewById(R.id.fly_mode_node).performClick();
        // The point view appears after a delayed post, so the clock moves on 100 ms first.
        later(100);
        assertEquals(View.VISIBLE, a.findViewById(R.id.point_view).getVisibility());
        click(R.id.map_start);
        assertEquals(s(R.string.add_node), hint());
        click(R.id.map_add_line);
        View draw = a.findViewById(R.id.draw_view);
        // A 100-pixel stroke to the right of centre in 10-pixel steps; the map then holds three
        // markers.
        float x = draw.getWidth() / 2f, y = draw.getHeight() / 2f;
        touch(draw, MotionEvent.ACTION_DOWN, x, y);
        for (int i = 10; i <= 100; i += 10) touch(draw, MotionEvent.ACTION_MOVE, x + i, y);
        touch(draw, MotionEvent.ACTION_UP, x + 100, y);
        assertEquals(3, markers());
        click(R.id.map_start);
        byte[] p = mode(2);
        // The first waypoint sent in mode 2 matches the phone fix to within 1e-5 degrees.
        assertEquals(lon, be(p, 7) / 1e7, 1e-5);
        assertEquals(lat, be(p, 11) / 1e7, 1e-5);
        // Reporting the aircraft at the first waypoint makes the app send a target more than 2e-4
        // degrees further east; reporting arrival there ends the run with mode 0.
        frame(true, 16, (int) (lon * 1e7), 20, (int) (lat * 1e7));
        p = packet(d -> d.length == 20 && d[1] == 2 && be(d, 7) / 1e7 > lon + 2e-4);
        frame(true, 16, be(p, 7), 20, be(p, 11));
        mode(0);
        assertEquals(s(R.string.node_mode_end), hint());
        click(R.id.map_add_interest);
        View map = a.findViewById(R.id.map_view);
        // A touch 150 pixels right of centre is refused as outside the allowed circle; 40 pixels
        // right is accepted and sent as a mode 2 target east of the fix.
        touch(map, MotionEvent.ACTION_UP, x + 150, y);
        assertEquals(s(R.string.only_circle_inner), hint());
        touch(map, MotionEvent.ACTION_UP, x + 40, y);
        assertTrue(be(mode(2), 7) / 1e7 > lon + 1e-4);
        click(R.id.map_remove_all);
        assertEquals(s(R.string.interest_mode_end), hint());
        // Removing all leaves one marker and returns to mode 0.
        assertEquals(1, markers());
        mode(0);
    }

    private int markers() {
        return ((TextureMapView) a.findViewById(R.id.map_view)).getMap().getMapScreenMarkers().size();
    }

    @Test
    public void settingsDialogSendsMode4ForOneSecond() throws Exception {
        click(R.id.iv_sensor);
        // The sensor button sends mode 5.
        mode(5);
        click(R.id.iv_set);
        Dialog d = ShadowDialog.getLatestDialog();
        d.getWindow().setLayout(-1, -2); // the host lays a wrap-content dialog out at its least width
        later(100);
        // Sliders are set by touches at a fraction of their width: height at the left end, speed
        // and follow distance at the right end, radius halfway; bytes 7 to 10 then read 20, 100,
        // 10, 30.
        slide(d, R.id.fly_height, 0);
        slide(d, R.id.fly_speed, 1);
        slide(d, R.id.fly_radius, 0.5f);
        slide(d, R.id.fly_follow_distance, 1);
        d.findViewById(R.id.rb_japan).performClick();
        d.findViewById(R.id.rb_indoor_open).performClick();
        d.findViewById(R.id.btn_common_dialog_double_right).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(s(R.string.set_success), hint());
        // onDismiss sets the mode before the indoor bit, so the first mode 4 packet may lack it
        byte[] p = packet(q -> q.length == 20 && q[1] == 4 && (q[6] & 0x40) != 0);
        assertArrayEquals(new byte[]{20, 100, 10, 30}, Arrays.copyOfRange(p, 7, 11));
        CheckBox rocker = a.findViewById(R.id.cb_rocker);
        // After saving, the rocker box is disabled and unchecked; mode 4 lasts until one second of
        // looper time has passed.
        assertFalse(rocker.isEnabled() || rocker.isChecked());
        later(1000);
        mode(0);
        View right = a.findViewById(R.id.rocker_right);
        touch(right, MotionEvent.ACTION_DOWN, 100, 200);
        touch(right, MotionEvent.ACTION_MOVE, 100, 150);
        // The same upward move of the right stick that raised byte 3 with the default settings now
        // raises byte 4, with byte 3 left at 128.
        p = packet(d1 -> d1.length == 20 && d1[4] == (byte) 192);
        assertEquals((byte) 128, p[3]);
        click(R.id.btn_up_down);
        // The take-off button leaves no dialog showing here.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    private static void slide(Dialog d, int id, float at) {
        View v = d.findViewById(id);
        // y = 5 keeps the touch inside the view's top edge.
        touch(v, MotionEvent.ACTION_DOWN, at * v.getWidth(), 5);
        touch(v, MotionEvent.ACTION_UP, at * v.getWidth(), 5);
    }

    @Test
    public void firmwareUpdateHandshake() throws Exception {
        click(R.id.iv_update);
        assertEquals(s(R.string.update_confirm), dialogText());
        confirm();
        assertEquals(s(R.string.update_wait), dialogText());
        // After confirming, control packets carry flag bit 0x20.
        flags(0x20, 0x20);
        send((byte) 0x5a, (byte) 0x12, (byte) 0x34);
        // The reply is 7 bytes: byte 1 is 3, matching the three 128-byte blocks below, byte 5 is
        // 0xA5, and byte 6 is the XOR of bytes 1 to 4.
        byte[] r = packet(d -> d.length == 7);
        assertEquals(3, r[1]);
        assertEquals((byte) 0xA5, r[5]);
        assertEquals(r[1] ^ r[2] ^ r[3] ^ r[4], r[6]);
        send((byte) 0x5a, (byte) 0x99, (byte) 0xdd);
        byte[] bin = new byte[384];
        // Pre-filled with 0xff, so bytes past the end of the asset read as 0xff.
        Arrays.fill(bin, (byte) 0xff);
        a.getAssets().open("JXD528_50m_V3.bin").read(bin);
        short sum = 0;
        for (int seq = 1; seq <= 3; seq++) {
            int n = seq;
            // Each block is 134 bytes: 0xAA, block number, one byte, 0xBB, 128 data bytes, then
            // the block's CRC low byte first; each block is sent twice in a row.
            byte[] p = packet(d -> d.length == 134 && d[1] == n);
            assertArrayEquals(p, packet(d -> true));
            assertEquals((byte) 0xAA, p[0]);
            assertEquals((byte) 0xBB, p[3]);
            assertArrayEquals(Arrays.copyOfRange(bin, seq * 128 - 128, seq * 128), Arrays.copyOfRange(p, 4, 132));
            short crc = UpdateUtils.get_crc(bin, seq * 128 - 128, 128);
            assertEquals(crc, (short) (p[132] & 0xff | p[133] << 8));
            // Short addition wraps, matching the 16-bit sum the reply carries at bytes 3 and 4.
            sum += crc;
        }
        assertEquals(sum, (short) (r[3] & 0xff | r[4] << 8));
        assertEquals(s(R.string.updating2), dialogText());
        send((byte) 0x5a, (byte) 0x55, (byte) 0x66);
        until(() -> dialogText().equals(s(R.string.update_success)));
    }

    @Test
    public void forcedUpdateRunsInTheOpenDialog() throws Exception {
        click(R.id.iv_update);
        confirm();
        // A different three-byte answer from the device leads to the forced-update text and a
        // 7-byte reply in the same dialog.
        send((byte) 0x5a, (byte) 0xa5, (byte) 0xa6);
        until(() -> dialogText().equals(s(R.string.update_force)));
        packet(d -> d.length == 7 && d[5] == (byte) 0xA5);
    }

    private String dialogText() {
        // Idles first, so text posted to the main thread is already set.
        ShadowLooper.idleMainLooper();
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_tip)).getText().toString();
    }

    private void wifi(boolean up) throws Exception {
        DhcpInfo d = new DhcpInfo();
        // DhcpInfo stores IPv4 addresses low byte first, so the first octet of the device address
        // becomes the lowest byte of the int.
        d.serverAddress = ByteBuffer.wrap(InetAddress.getByName(MyApplication.mDeviceIP).getAddress())
                .order(ByteOrder.LITTLE_ENDIAN).getInt();
        shadowOf((WifiManager) a.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(d);
        // The network is reported available in both cases, and connected only when up is true.
        NetworkInfo n = ShadowNetworkInfo.newInstance(up ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up);
        a.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, n));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void deviceTypeSetsModelRadiusAndFirmwareCheck() throws Exception {
        // Backlog 1 and a 5 s accept timeout; the try block closes the server even when an
        // assertion fails.
        try (ServerSocket server = new ServerSocket(54188, 1, InetAddress.getByName(MyApplication.mDeviceIP))) {
            server.setSoTimeout(5000);
            wifi(true);
            Socket c = server.accept();
            byte[] req = new byte[16];
            new DataInputStream(c.getInputStream()).readFully(req);
            // Raising wifi makes the app connect and send this 16-byte request.
            assertArrayEquals(new byte[]{2, 0, 0, 0, 8, 0, 0, 0, -2, 0, 0, 0, 0, 0, 0, 0}, req);
            byte[] answer = new byte[28];
            answer[16] = 1;
            // A 28-byte answer with byte 16 = 1 and byte 22 = 0x20 switches the radius to 150 and
            // sets JXD528_200m before the app closes the connection.
            answer[22] = 0x20;
            c.getOutputStream().write(answer);
            assertEquals(-1, c.getInputStream().read()); // the app is done
            assertEquals(150f, Const.RADIUS, 0);
            assertTrue(MyApplication.JXD528_200m);
            c.close();
        }
        // With the new device type, index 8 = 100 shows 106m, and a firmware-check dialog follows;
        // confirming it sets flag 0x20 after one second.
        frame(true, 8, 100, 24, 2);
        until(() -> text(R.id.tv_hor_distance).equals("106m"));
        assertEquals(s(R.string.update_checked), dialogText());
        confirm();
        later(1000);
        flags(0x20, 0x20);
    }

    @Test
    public void deviceTypeTimeoutClosesTheSocket() throws Exception {
        try (ServerSocket server = new ServerSocket(54188, 1, InetAddress.getByName(MyApplication.mDeviceIP))) {
            server.setSoTimeout(5000);
            wifi(true);
            Socket c = server.accept();
            // If the app never closed the socket, the read below would fail after 5 s instead of
            // returning -1.
            c.setSoTimeout(5000);
            new DataInputStream(c.getInputStream()).readFully(new byte[16]);
            assertEquals(-1, c.getInputStream().read()); // no answer: closed after 1 s
            c.close();
        }
    }

    @Test
    public void mapOutsideChinaWifiSettingsAndWifiLoss() throws Exception {
        fix(48.85, 2.35);
        // A fix in Paris hides the AMap view; after one second a second fix centres the Google map
        // there at zoom 17.
        assertEquals(View.GONE, a.findViewById(R.id.map_view).getVisibility());
        later(1000);
        fix(48.85, 2.35);
        MapFragment f = (MapFragment) a.getFragmentManager().findFragmentById(R.id.fragment_map);
        GoogleMap[] map = new GoogleMap[1];
        f.getMapAsync(m -> map[0] = m);
        ShadowLooper.idleMainLooper();
        assertEquals(17f, map[0].getCameraPosition().zoom, 0);
        assertEquals(48.85, map[0].getCameraPosition().target.latitude, 1e-9);
        click(R.id.map_add_interest);
        View v = f.getView();
        touch(v, MotionEvent.ACTION_UP, v.getWidth() / 2 + 10, v.getHeight() / 2);
        // A touch 10 pixels east of the map centre becomes a mode 2 target near 2.3501072 degrees
        // longitude, i.e. 23501072 within 10.
        assertEquals(23501072, be(mode(2), 7), 10);
        click(R.id.switch_map_video);
        // The toggle makes the map frame MATCH_PARENT and hides the right view; toggling back
        // restores a width of 120.
        assertEquals(-1, a.findViewById(R.id.fl_map_view).getLayoutParams().width);
        assertEquals(View.GONE, a.findViewById(R.id.right_view).getVisibility());
        click(R.id.switch_map_video);
        assertEquals(120, a.findViewById(R.id.fl_map_view).getLayoutParams().width);

        click(R.id.iv_top_center);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        frame(true, 4, 50);
        // Once a telemetry frame arrives, the top status loses its click listener, so it no longer
        // opens wifi settings.
        until(() -> !a.findViewById(R.id.iv_top_center).hasOnClickListeners());
        wifi(true);
        wifi(false);
        // Losing wifi marks the UDP link down, shows the disconnect alert and makes the status
        // clickable again; wifi coming back shows the reconnect alert.
        assertFalse(UdpMessageTool.getInstance().isConnect);
        assertEquals(s(R.string.disconnect), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertEquals(s(R.string.no_connect), text(R.id.iv_top_center));
        click(R.id.iv_top_center);
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(a).getNextStartedActivity().getAction());
        wifi(true);
        assertTrue(UdpMessageTool.getInstance().isConnect);
        assertEquals(s(R.string.connect_success), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void filesAndBack() throws Exception {
        click(R.id.btn_file);
        // The file button starts BrowseSelActivity; back then finishes this activity.
        assertEquals(BrowseSelActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}

