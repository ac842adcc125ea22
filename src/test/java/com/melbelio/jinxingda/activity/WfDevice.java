/*
 * Acts as the drone camera on the device address for the camera tests. One daemon thread answers
 * each UDP request and logs it in commands. Another thread accepts HTTP clients and gives each one
 * its own thread that streams JPEG parts. Tests steer the replies through answerSearch, card and
 * the recording flag, read the log through types() and lastCommand(), and must call close() so
 * both ports are released; until() is the polling helper the tests share.
 */
package com.melbelio.jinxingda.activity;

import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.utils.WF_AVObj;

import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.fail;

/**
 * Plays the camera for the tests: the search and command answers on UDP WF_AVObj.CMD_PORT and
 * the MJPEG stream over HTTP on port 8080 (a 16x8 JPEG every 30 ms).
 */
class WfDevice implements AutoCloseable {
    /**
     * The 24 bytes placed after the header in the answer to a type 55 request; tests compare the
     * app's later request parameters against them.
     */
    static final byte[] SETTINGS = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24};
    volatile boolean answerSearch = true;
    volatile boolean card = true;
    /**
     * Set by type 27 (true) and type 31 (false) requests, and reported back in answers to type 29.
     */
    volatile boolean recording;
    /**
     * Each request received: command type, then its parameters.
     */
    final List<byte[]> commands = new CopyOnWriteArrayList<>();
    private final DatagramSocket udp;
    private final ServerSocket http;
    private final byte[] jpeg;

    WfDevice() throws Exception {
        InetAddress device = InetAddress.getByName(MyApplication.mDeviceIP);
        // Both sockets bind fixed ports on the device address, so a second WfDevice cannot be made
        // until the previous one is closed.
        udp = new DatagramSocket(WF_AVObj.CMD_PORT, device);
        http = new ServerSocket(8080, 5, device);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 16x8 image is encoded once and sent as every frame; its width is what framesShow
        // checks.
        ImageIO.write(new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB), "jpg", out);
        jpeg = out.toByteArray();
        start(this::answer);
        start(this::serve);
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r);
        // Daemon threads do not keep the JVM alive if a test ends without close().
        t.setDaemon(true);
        t.start();
    }

    private void answer() {
        byte[] buf = new byte[1024];
        // close() makes receive throw, which ends the loop through the catch.
        try {
            while (true) {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                // The type is the first two bytes, low byte first: 0x50 0x00 gives 80, and 0xd2
                // 0x00 gives 210.
                int type = buf[0] & 0xff | (buf[1] & 0xff) << 8;
                // buf is reused for every packet, so each request is copied at its received length
                // before being logged; unanswered searches are logged too.
                commands.add(Arrays.copyOf(buf, p.getLength()));
                // The default answer is five bytes with the first set to 1; types not listed below
                // get that answer.
                byte[] a = new byte[5];
                a[0] = 1;
                switch (type) {
                    case 0:
                        if (!answerSearch) continue;
                        a = new byte[]{127, 0, 0, 1, (byte) 0x90, 0x1f};
                        break;
                    case 80: // card with 50 KB free
                        a = new byte[16];
                        a[0] = (byte) (card ? 1 : 0);
                        a[13] = (byte) 200;
                        break;
                    case 29:
                        a[4] = (byte) (recording ? 1 : 0);
                        break;
                    case 27:
                    case 31:
                        recording = type == 27;
                        break;
                    case 55:
                        a = new byte[28];
                        a[0] = 1;
                        System.arraycopy(SETTINGS, 0, a, 4, 24);
                        break;
                }
                byte[] out = new byte[4 + a.length];
                // Four header bytes come first: the first is the type plus one (81 for 80), or 0
                // for a search, and the other three stay zero; the answer starts at byte 4.
                out[0] = (byte) (type == 0 ? 0 : type + 1);
                System.arraycopy(a, 0, out, 4, a.length);
                udp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            }
        } catch (Exception closed) {
        }
    }

    private void serve() {
        try {
            while (true) {
                final Socket s = http.accept();
                start(() -> {
                    try (Socket c = s; OutputStream o = c.getOutputStream()) {
                        // HTTP/1.0 with no overall length, so the body runs until the socket
                        // closes, with each part opened by the boundary f.
                        o.write(("HTTP/1.0 200 OK\r\nContent-Type: multipart/x-mixed-replace;boundary=f\r\n\r\n").getBytes());
                        // Each client gets a part every 30 ms until close() closes the server
                        // socket, or until a write fails once the client has gone.
                        while (!http.isClosed()) {
                            o.write(("--f\r\nContent-Type: image/jpeg\r\nContent-Length: " + jpeg.length + "\r\n\r\n").getBytes());
                            o.write(jpeg);
                            o.write("\r\n".getBytes());
                            Thread.sleep(30);
                        }
                    } catch (Exception closed) {
                    }
                });
            }
        } catch (Exception closed) {
        }
    }

    /**
     * The command types received, in order.
     */
    String types() {
        StringBuilder sb = new StringBuilder();
        for (byte[] c : commands) {
            sb.append(sb.length() > 0 ? " " : "").append(c[0] & 0xff | (c[1] & 0xff) << 8);
        }
        return sb.toString();
    }

    /**
     * The parameters of the last request, once the types received end with types.
     */
    byte[] lastCommand(String types) throws InterruptedException {
        // Matches on the text of types(), so the given types must be space-separated decimals, as
        // types() prints them.
        until(() -> types().endsWith(types));
        byte[] c = commands.get(commands.size() - 1);
        // Skips the four header bytes of the request.
        return Arrays.copyOfRange(c, 4, c.length);
    }

    @Override
    public void close() throws Exception {
        udp.close();
        http.close();
    }

    /**
     * Runs the main looper until done holds, for at most 5 s.
     */
    static void until(BooleanSupplier done) throws InterruptedException {
        // The condition is tested before each wait, so a condition that already holds returns at
        // once; 250 rounds of 20 ms give the 5 s limit, and each round idles the main looper so
        // that work posted by background threads runs.
        for (int i = 0; !done.getAsBoolean(); i++, Thread.sleep(20)) {
            if (i == 250) fail("timed out");
            ShadowLooper.idleMainLooper();
        }
    }
}
