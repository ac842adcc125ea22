// Stands in for the drone and its camera (a plain stand-in: it lets the app run); run: java stubs/device/Device.java g58|g525|jieli
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import javax.imageio.ImageIO;

/**
 * Listens on 127.0.0.1 only and plays the drone's side of what the app speaks: telemetry that
 * changes over time, the answers the app waits for, and the camera's frames. Every packet the app
 * sends is printed, decoded; a packet equal to the last one of its kind is only counted.
 */
public class Device {
    static final InetAddress HOST = InetAddress.getLoopbackAddress();
    static final int APP_PORT = 54198;
    static final long START = System.currentTimeMillis();
    static final ScheduledExecutorService TIMER = Executors.newScheduledThreadPool(2);
    static DatagramSocket udp;

    public static void main(String[] args) throws Exception {
        String family = args.length == 1 ? args[0] : "";
        if (!family.matches("g58|g525|jieli")) {
            System.err.println("usage: java stubs/device/Device.java g58|g525|jieli");
            System.exit(2);
        }
        System.setProperty("java.awt.headless", "true");
        udp = new DatagramSocket(new InetSocketAddress(HOST, 2001));
        server(8080, Device::camera);
        thread(Device::cameraCommands);
        if (family.equals("g58")) {
            server(54188, Device::model);
            server(2001, Device::tcpFrames);
            TIMER.scheduleAtFixedRate(() -> send(g58Telemetry(), APP_PORT), 0, 250, TimeUnit.MILLISECONDS);
        } else if (family.equals("g525")) {
            TIMER.scheduleAtFixedRate(() -> { if (!calibrating) send(g525Status(), APP_PORT); }, 0, 300, TimeUnit.MILLISECONDS);
        } else {
            server(3333, Device::jieliCommands);
            TIMER.scheduleAtFixedRate(Device::jieliFrame, 0, 100, TimeUnit.MILLISECONDS);
        }
        TIMER.scheduleAtFixedRate(Device::repeats, 2, 2, TimeUnit.SECONDS);
        System.out.println("device " + family + " on 127.0.0.1 (a stand-in); Ctrl-C ends it");
        byte[] buf = new byte[2048];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            udp.receive(p);
            byte[] b = Arrays.copyOf(buf, p.getLength());
            if (flying == 0) flying = System.currentTimeMillis();
            try {
                if (family.equals("g58")) g58Packet(b);
                else if (family.equals("g525")) g525Packet(b);
                else jieliPacket(b);
            } catch (RuntimeException e) {
                System.out.println("udp 2001: " + hex(b, b.length) + " (" + e + ")");
            }
        }
    }

    // ---- what the drone reports: a flight out and back around a fixed home point, from the app's first packet on ----

    static volatile long flying;
    /**
     * Every value reported below is computed from the seconds since the app's first packet (t is 0
     * before it), not measured as on a real drone. Battery drops 1 % every 2 s down to 5.
     * Satellites climb from 3 to 14. Distance runs from 0 to 150 m and back every 100 s.
     */
    static double t() { return flying == 0 ? 0 : (System.currentTimeMillis() - flying) / 1000.0; }
    static int battery() { return Math.max(5, 100 - (int) (t() / 2)); }
    static int satellites() { return Math.min(14, 3 + (int) (t() / 1.5)); }
    static int distance() { int d = (int) (t() * 3) % 300; return d < 150 ? d : 300 - d; }
    static int altitude() { return Math.min(30, (int) t()); }
    static int heading() { return (int) (t() * 6) % 360; }
    static final double HOME_LAT = 22.543, HOME_LON = 113.95;
    static int lat() { return (int) ((HOME_LAT + distance() * Math.cos(Math.toRadians(heading())) / 111320) * 1e7); }
    static int lon() { return (int) ((HOME_LON + distance() * Math.sin(Math.toRadians(heading())) / 102800) * 1e7); }

    static void put16(byte[] b, int i, int v) { b[i] = (byte) v; b[i + 1] = (byte) (v >> 8); }
    static void put32(byte[] b, int i, int v) { put16(b, i, v); put16(b, i + 2, v >> 16); }
    static int u16(byte[] b, int i) { return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8; }
    static int s32be(byte[] b, int i) { return (b[i] & 0xff) << 24 | (b[i + 1] & 0xff) << 16 | (b[i + 2] & 0xff) << 8 | (b[i + 3] & 0xff); }

    // ---- g58 (526/528): UDP telemetry, control packets, firmware update; TCP 54188 and 2001 ----

    static byte flightState = 0, compassState = 0;
    static int lastMode;
    static long compassSince;
    static boolean updateBit, updateAsked, updateDone;
    static int updateCount, updateCrc;
    static final Set<Integer> updateSeqs = new HashSet<>();

    /** 27 bytes: 0x66, satellites (bit 5: good fix), low battery, battery, states, distances, time, heading, position, version, sum of 1..24. */
    static byte[] g58Telemetry() {
        byte[] b = new byte[27];
        b[0] = 0x66;
        b[2] = (byte) (satellites() | (satellites() >= 10 ? 0x20 : 0));
        b[3] = (byte) (battery() < 20 ? 1 : 0);
        put16(b, 4, battery());
        b[6] = flightState;
        if (compassState != 0 && System.currentTimeMillis() - compassSince > 3000) {
            compassState = (byte) ((compassState + 1) % 4);
            compassSince = System.currentTimeMillis();
        }
        b[7] = compassState;
        put16(b, 8, distance());
        put16(b, 10, altitude());
        put16(b, 12, (int) t());
        put16(b, 14, heading());
        put32(b, 16, lon());
        put32(b, 20, lat());
        b[24] = 3; // the version of the app's firmware files (assets/*_V3.bin): no update offered
        for (int i = 1; i < 25; i++) b[25] += b[i];
        return b;
    }

    static final String[] G58_MODES = {"sticks", "follow", "point", "around", "settings", "calibrate"};
    static final String[] G58_FLAGS = {"start", "stop", "come-back", "headless", "crash-stop", "update", "indoor", "record"};

    static void g58Packet(byte[] b) {
        int head = b[0] & 0xff;
        if (b.length == 20 && head == 0x66) {
            byte sum = 0;
            for (int i = 1; i < 18; i++) sum += b[i];
            int mode = b[1];
            String data = mode == 4 ? "height=" + b[7] + " speed=" + b[8] + " radius=" + b[9] + " follow=" + b[10]
                    : (mode == 2 ? "target=" : "phone=") + s32be(b, 7) / 1e7 + "," + s32be(b, 11) / 1e7;
            show("control", "control mode=" + (mode >= 0 && mode < 6 ? G58_MODES[mode] : mode)
                    + " rightX=" + (b[2] & 0xff) + " Y3=" + (b[3] & 0xff) + " Y4=" + (b[4] & 0xff)
                    + " leftX=" + (b[5] & 0xff) + " flags=" + flags(b[6], G58_FLAGS) + " " + data
                    + " phone-sats=" + b[15] + " gps-ready=" + b[16]
                    + (sum == b[18] && (b[19] & 0xff) == 0x99 ? "" : " BAD CHECK"));
            if ((b[6] & 1) != 0) flightState = 3;
            if ((b[6] & 2) != 0) flightState = 0;
            // entering sensor calibration: the compass state walks 1, 2, 3 (the app's three animations), then 0
            if (mode == 5 && lastMode != 5) { compassState = 1; compassSince = System.currentTimeMillis(); }
            lastMode = mode;
            boolean bit = (b[6] & 0x20) != 0;
            if (bit && !updateBit) {
                updateAsked = updateDone = false;
                updateSeqs.clear();
                say("update bit: answering 5a 12 34");
                send(g58Update(0x12, 0x34), APP_PORT);
            }
            updateBit = bit;
        } else if (b.length == 7 && head == 0x5a && (b[5] & 0xff) == 0xa5) {
            if (!updateAsked && (b[6] == (byte) (b[1] ^ b[2] ^ b[3] ^ b[4]))) {
                updateAsked = true;
                updateCount = u16(b, 1);
                updateCrc = u16(b, 3);
                say("update request: " + updateCount + " packets, CRC total " + Integer.toHexString(updateCrc) + ": answering 5a 99 dd");
                send(g58Update(0x99, 0xdd), APP_PORT);
            }
        } else if (b.length == 134 && head == 0xaa && (b[3] & 0xff) == 0xbb) {
            int crc = crc16(b, 4, 128);
            if (crc == u16(b, 132) && updateSeqs.add(u16(b, 1))) {
                updateCrc -= crc;
                show("update", "update data packet " + u16(b, 1) + " of " + updateCount);
            }
            // The update is only checked and acknowledged here. Packets are counted and their CRCs
            // are subtracted from the announced total, but nothing is written or installed, unlike
            // a real drone receiving firmware.
            if (!updateDone && updateAsked && updateSeqs.size() >= updateCount) {
                updateDone = true;
                say("update: all " + updateCount + " packets came, CRC total " + ((updateCrc & 0xffff) == 0 ? "ok" : "WRONG") + ": answering 5a 55 66");
                send(g58Update(0x55, 0x66), APP_PORT);
            }
        } else {
            say("udp 2001: " + hex(b, b.length));
        }
    }

    static byte[] g58Update(int b1, int b2) {
        byte[] b = new byte[27];
        b[0] = 0x5a;
        b[1] = (byte) b1;
        b[2] = (byte) b2;
        return b;
    }

    /** CRC-16, start 0xFFFF, reflected polynomial 0xA001. */
    static int crc16(byte[] b, int off, int n) {
        int crc = 0xffff;
        for (int i = off; i < off + n; i++) {
            crc ^= b[i] & 0xff;
            for (int j = 0; j < 8; j++) crc = (crc & 1) != 0 ? (crc >> 1) ^ 0xa001 : crc >> 1;
        }
        return crc;
    }

    /** TCP 54188: the 16-byte model request gets the 28-byte answer: byte 16 = 1, byte 22 = 0x12 (the 50 m model). */
    static void model(Socket s) throws Exception {
        byte[] req = s.getInputStream().readNBytes(16);
        say("tcp 54188 model request: " + hex(req, req.length) + ": answering the 50 m model");
        byte[] ans = new byte[28];
        ans[16] = 1;
        ans[22] = 0x12;
        s.getOutputStream().write(ans);
        s.close();
    }

    /** TCP 2001: a 17-byte 0x66 frame (telemetry bytes 1..14, their sum in byte 15) every 500 ms; what comes in is printed. */
    static void tcpFrames(Socket s) throws Exception {
        say("tcp 2001: app connected");
        thread(() -> {
            InputStream in = s.getInputStream();
            byte[] b = new byte[256];
            for (int n; (n = in.read(b)) > 0; ) say("tcp 2001: " + hex(b, n));
        });
        OutputStream out = s.getOutputStream();
        while (true) {
            byte[] t = g58Telemetry(), f = new byte[17];
            f[0] = 0x66;
            System.arraycopy(t, 1, f, 1, 14);
            for (int i = 1; i < 15; i++) f[15] += f[i];
            out.write(f);
            Thread.sleep(500);
        }
    }

    // ---- g525: length-prefixed UDP frames with the inverted 16-bit sum, low byte first ----

    static volatile boolean calibrating;
    static long magneticSince, gpsSince;

    /** [length, type, fields...] plus the inverted sum of all bytes before it. */
    static byte[] g525Frame(int type, byte... fields) {
        byte[] b = new byte[fields.length + 4];
        b[0] = (byte) b.length;
        b[1] = (byte) type;
        System.arraycopy(fields, 0, b, 2, fields.length);
        int sum = 0;
        for (int i = 0; i < b.length - 2; i++) sum += b[i] & 0xff;
        put16(b, b.length - 2, ~sum);
        return b;
    }

    /** D3: satellites, flyable, battery, low voltage, altitude, distance, heading, position. */
    static byte[] g525Status() {
        byte[] p = new byte[20];
        p[0] = (byte) satellites();
        p[1] = (byte) (satellites() >= 8 ? 1 : 0);
        p[2] = (byte) battery();
        p[3] = (byte) (battery() < 20 ? 1 : 0);
        put16(p, 6, altitude());
        put16(p, 8, distance());
        put16(p, 10, heading());
        put32(p, 12, lon());
        put32(p, 16, lat());
        return g525Frame(0xd3, p);
    }

    static void g525Packet(byte[] b) {
        if (b.length == 4 && b[0] == 0 && b[1] == 0) {
            say("hello (4 zero bytes): starting calibration, answering D0");
            calibrating = true;
            magneticSince = gpsSince = 0;
            send(g525Frame(0xd0), APP_PORT);
            return;
        }
        int sum = 0;
        for (int i = 0; i < b.length - 2; i++) sum += b[i] & 0xff;
        boolean ok = b.length >= 4 && (b[0] & 0xff) == b.length && u16(b, b.length - 2) == (~sum & 0xffff);
        int type = b[1] & 0xff;
        long now = System.currentTimeMillis();
        if (ok && type == 0xc3 && b.length == 22) {
            show("control", "control byte2=" + (b[2] & 0xff) + " rightX=" + u16(b, 3) + " Y5=" + u16(b, 5)
                    + " Y7=" + u16(b, 7) + " leftX=" + u16(b, 9) + " start=" + b[11] + " stop=" + b[12]
                    + " around=" + b[13] + " force=" + b[14]);
        } else if (ok && type == 0xc1) {
            if (magneticSince == 0) magneticSince = now;
            int done = now - magneticSince > 3000 ? 1 : 0;
            show("calibration", "magnetic calibration: answering D1 status " + done);
            later(g525Frame(0xd1, (byte) 0, (byte) done));
        } else if (ok && type == 0xc4) {
            if (gpsSince == 0) gpsSince = now;
            int done = now - gpsSince > 3000 ? 1 : 0;
            show("calibration", "GPS calibration: answering D4 status " + done + " satellites " + satellites());
            later(g525Frame(0xd4, (byte) done, (byte) satellites()));
            if (done == 1) calibrating = false;
        } else if (ok && type == 0xc2) {
            show("calibration", "come-back (direction): answering D2 with the home point");
            byte[] p = {0, 1, 0, 0, 0, 0, 0, 0, 0, 0};
            put32(p, 2, (int) (HOME_LON * 1e7));
            put32(p, 6, (int) (HOME_LAT * 1e7));
            later(g525Frame(0xd2, p));
        } else {
            say("udp 2001: " + hex(b, b.length) + (ok ? "" : " (bad frame)"));
        }
    }

    /** Calibration answers come 200 ms later, as a busy drone's would; the app asks again on each. */
    static void later(byte[] frame) {
        TIMER.schedule(() -> send(frame, APP_PORT), 200, TimeUnit.MILLISECONDS);
    }

    // ---- jieli: the command port (TCP 3333, a text line each way), JPEG frames to UDP 2224 ----

    static volatile boolean streaming;
    static volatile int width = 640, height = 480, frames;

    /** The app sends "<type> <cmd> <params>", the device answers "<cmd> <params>". */
    static void jieliCommands(Socket s) throws Exception {
        say("command port: app connected");
        BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
        Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
        for (String line; (line = in.readLine()) != null; ) {
            String[] f = (line.trim() + " - -").split(" +");
            String reply = null;
            if (f[1].equals("0029")) {
                reply = "0029 0";
            } else if (f[1].equals("3950")) {
                reply = "3950 I_am_sunflower!";
            } else if (f[1].equals("0050")) {
                // definition 1, 5 or 9; then width, height, light, frame period in microseconds
                width = f[2].equals("9") ? 1280 : f[2].equals("1") ? 320 : 640;
                height = width == 1280 ? 720 : width * 3 / 4;
                reply = "0050 0 " + f[2] + " " + f[3] + " " + width + " " + height + " 0 100000";
                streaming = true;
            } else if (f[1].equals("0051")) {
                streaming = false;
                reply = "0051 0";
            } else if (f[1].equals("0034")) {
                streaming = false;
            }
            say("command " + line + (reply == null ? "" : " -> " + reply));
            if (reply != null) {
                out.write(reply + "\n");
                out.flush();
            }
        }
        streaming = false;
        say("command port: app closed it");
    }

    static void jieliFrame() {
        if (!streaming) return;
        try {
            byte[] jpeg = picture(++frames, width, height);
            if (frames % 50 == 1) say("stream: frame " + frames + " to udp 2224, " + width + "x" + height + ", " + jpeg.length + " bytes");
            send(jpeg, 2224);
        } catch (Exception e) {
            say("stream: " + e);
        }
    }

    static final String[] JIELI_FLAGS = {"bit0", "start", "stop", "crash-stop", "bit4", "mode", "roll", "bit7"};

    /** 8 bytes: 0x66, right X, right Y, left Y, left X, flags, XOR of 1..5, 0x99. */
    static void jieliPacket(byte[] b) {
        if (b.length == 8 && (b[0] & 0xff) == 0x66) {
            boolean ok = b[6] == (byte) (b[1] ^ b[2] ^ b[3] ^ b[4] ^ b[5]) && (b[7] & 0xff) == 0x99;
            show("control", "control rightX=" + (b[1] & 0xff) + " rightY=" + (b[2] & 0xff) + " leftY=" + (b[3] & 0xff)
                    + " leftX=" + (b[4] & 0xff) + " flags=" + flags(b[5], JIELI_FLAGS) + (ok ? "" : " BAD CHECK"));
        } else {
            say("udp 2001: " + hex(b, b.length));
        }
    }

    // ---- the camera: MJPEG over HTTP at the root path of port 8080 ----

    static void camera(Socket s) throws Exception {
        InputStream in = s.getInputStream();
        StringBuilder request = new StringBuilder();
        for (int c; !request.toString().endsWith("\r\n\r\n") && (c = in.read()) >= 0; ) request.append((char) c);
        String line = request.toString().split("\r\n")[0];
        say("camera: " + line);
        OutputStream out = s.getOutputStream();
        if (!line.startsWith("GET / ")) {
            out.write("HTTP/1.0 404 Not Found\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            s.close();
            return;
        }
        out.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace; boundary=frame\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        for (int n = 1; ; n++) {
            byte[] jpeg = picture(n, 320, 240);
            out.write(("--frame\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n")
                    .getBytes(StandardCharsets.ISO_8859_1));
            out.write(jpeg);
            out.write("\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            Thread.sleep(100);
        }
    }

    // ---- the camera's search and commands: UDP 8081, 4-byte type (low byte first) + bytes, answered to the sender ----

    static boolean cameraRecording;
    static final byte[] streamSettings = new byte[24];

    static void cameraCommands() throws Exception {
        DatagramSocket socket = new DatagramSocket(new InetSocketAddress(HOST, 8081));
        byte[] buf = new byte[2048];
        while (true) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            socket.receive(p);
            if (p.getLength() < 4) continue;
            int type = (buf[0] & 0xff) | (buf[1] & 0xff) << 8 | (buf[2] & 0xff) << 16 | buf[3] << 24;
            byte[] params = Arrays.copyOfRange(buf, 4, p.getLength());
            byte[] answer = {1};
            String what;
            if (type == 0) {
                what = "search: answering the stream's address 127.0.0.1:8080";
                answer = Arrays.copyOf(HOST.getAddress(), 6);
                put16(answer, 4, 8080);
            } else if (type == 80) {
                what = "SD card query: answering 81, 1.5 GB free";
                answer = new byte[16];
                answer[0] = 1;
                put32(answer, 12, 1500000000);
            } else if (type == 29) {
                what = "record toggle: answering 30, recording " + cameraRecording;
                answer = new byte[]{1, 0, 0, 0, (byte) (cameraRecording ? 1 : 0)};
            } else if (type == 27 || type == 31) {
                cameraRecording = type == 27;
                what = (cameraRecording ? "record start" : "record stop") + ": answering " + (type + 1);
            } else if (type == 210) {
                what = "photo: answering 211";
            } else if (type == 55) {
                what = "stream settings query " + hex(params, params.length) + ": answering 56 with " + hex(streamSettings, 24);
                answer = new byte[28];
                answer[0] = 1;
                System.arraycopy(streamSettings, 0, answer, 4, 24);
            } else if (type == 57) {
                System.arraycopy(params, 0, streamSettings, 0, Math.min(24, params.length));
                what = "stream settings set to " + hex(streamSettings, 24) + ": answering 58";
            } else {
                say("camera command " + type + " " + hex(params, params.length) + ": no answer");
                continue;
            }
            say("camera command " + type + ", " + what);
            byte[] out = new byte[4 + answer.length];
            put32(out, 0, type == 0 ? 0 : type + 1);
            System.arraycopy(answer, 0, out, 4, answer.length);
            socket.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
        }
    }

    /** Digits 0-9 as 3x5 dots, row by row from the top. */
    static final int[] DIGITS = {0x7b6f, 0x2c97, 0x73e7, 0x73cf, 0x5bc9, 0x79cf, 0x79ef, 0x7292, 0x7bef, 0x7bcf};

    /** A JPEG: a moving bar and the frame number in large dots. */
    static byte[] picture(int n, int w, int h) throws Exception {
        // Each frame is a drawn picture of a bar and the frame number, not a camera image as a
        // real drone would send.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        int d = h / 20;
        g.setColor(new Color(20, 60, 120));
        g.fillRect(0, 0, w, h);
        g.setColor(Color.ORANGE);
        g.fillRect((n * d / 3) % w, h - 3 * d, 3 * d, 2 * d);
        g.setColor(Color.WHITE);
        String text = String.valueOf(n);
        for (int c = 0; c < text.length(); c++) {
            int dots = DIGITS[text.charAt(c) - '0'];
            for (int i = 0; i < 15; i++) {
                if ((dots >> (14 - i) & 1) != 0) g.fillRect(2 * d + c * 4 * d + i % 3 * d, 3 * d + i / 3 * d, d - 1, d - 1);
            }
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "jpg", out);
        return out.toByteArray();
    }

    // ---- plumbing ----

    interface Job { void run() throws Exception; }
    interface Client { void serve(Socket s) throws Exception; }

    static void thread(Job job) {
        Thread t = new Thread(() -> { try { job.run(); } catch (Exception e) { /* the app closed its end */ } });
        t.setDaemon(true);
        t.start();
    }

    static void server(int port, Client client) throws Exception {
        ServerSocket server = new ServerSocket(port, 10, HOST);
        thread(() -> { while (true) { Socket s = server.accept(); thread(() -> client.serve(s)); } });
    }

    static void send(byte[] b, int port) {
        try {
            udp.send(new DatagramPacket(b, b.length, HOST, port));
        } catch (Exception e) {
            say("udp send to " + port + ": " + e);
        }
    }

    static String flags(byte b, String[] names) {
        StringBuilder s = new StringBuilder("[");
        for (int i = 0; i < 8; i++) if ((b >> i & 1) != 0) s.append(s.length() > 1 ? "," : "").append(names[i]);
        return s.append("]").toString();
    }

    static String hex(byte[] b, int n) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < n; i++) s.append(String.format("%02x ", b[i]));
        return s.toString().trim();
    }

    static synchronized void say(String s) {
        System.out.printf("%7.2f %s%n", (System.currentTimeMillis() - START) / 1000.0, s);
    }

    static final Map<String, String> lastShown = new HashMap<>();
    static final Map<String, Integer> repeats = new HashMap<>();

    /** Prints a packet unless it equals the last one of its kind; those repeats are counted (see repeats()). */
    static synchronized void show(String kind, String line) {
        if (line.equals(lastShown.get(kind))) {
            repeats.merge(kind, 1, Integer::sum);
        } else {
            repeats(kind);
            say(line);
            lastShown.put(kind, line);
        }
    }

    /** Prints how often the last packet of a kind came again since it was printed: on a change, and every 2 s. */
    static synchronized void repeats(String kind) {
        Integer n = repeats.put(kind, 0);
        if (n != null && n > 0) say("  (" + kind + ": the same " + n + " more times)");
    }

    static synchronized void repeats() {
        for (String kind : lastShown.keySet()) repeats(kind);
    }
}
