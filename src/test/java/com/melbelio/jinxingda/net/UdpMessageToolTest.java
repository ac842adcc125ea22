/*
 * Checks that the UDP tool hands its handler two datagrams, sent back to back, as separate byte
 * arrays. The handler counts messages as they are queued, without running them. Both therefore
 * wait in the queue before either is handled and copied, and if both messages held the same array,
 * the first copy would already show the second datagram's bytes.
 */
package com.melbelio.jinxingda.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class UdpMessageToolTest {

    @Test
    public void datagramsQueuedBackToBackKeepTheirOwnBytes() throws Exception {
        final AtomicInteger queued = new AtomicInteger();
        final List<byte[]> frames = new ArrayList<>();
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                queued.incrementAndGet();
                return super.sendMessageAtTime(msg, uptimeMillis);
            }

            @Override
            public void handleMessage(Message msg) {
                frames.add(((byte[]) msg.obj).clone());
            }
        };
        byte[] update = new byte[27];
        update[0] = 0x5a;
        update[1] = (byte) 0xa5;
        byte[] telemetry = new byte[27];
        telemetry[0] = 0x66;
        telemetry[1] = 3;
        // Byte 25 equals the sum of bytes 1 to 24, here 3, the rule WfCameraTest.telemetry also
        // follows.
        telemetry[25] = 3;
        UdpMessageTool.getInstance().creatSocket(handler);
        try (DatagramSocket device = new DatagramSocket()) {
            for (byte[] frame : new byte[][]{update, telemetry}) {
                device.send(new DatagramPacket(frame, frame.length, InetAddress.getLoopbackAddress(), 54198));
            }
            long end = System.currentTimeMillis() + 5000;
            while (queued.get() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
            // Both messages are handled only now, after both datagrams are in the queue.
            ShadowLooper.idleMainLooper();
            assertEquals(2, frames.size());
            assertArrayEquals(update, frames.get(0));
            assertArrayEquals(telemetry, frames.get(1));
        } finally {
            // Closing in the finally frees port 54198 for later tests even if an assertion fails.
            UdpMessageTool.getInstance().close();
        }
    }
}
