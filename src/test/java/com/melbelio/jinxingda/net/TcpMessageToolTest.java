/*
 * Tests the TCP link singleton against a local server on port 2001 at the device address, with a
 * main-looper handler that logs the what and a copy of the bytes of each message it handles.
 * reset() closes the singleton before and after each test, so each init() opens a fresh
 * connection. await() waits either for a message to be queued or for one to be handled. The tests
 * move Robolectric's clock to check the 6 s delay of the error report.
 */
package com.melbelio.jinxingda.net;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.utils.Constants;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.DataInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class TcpMessageToolTest {
    private final List<Integer> what = new ArrayList<>();
    private final List<byte[]> frames = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            what.add(msg.what);
            // The array is copied when handled, so later changes to the buffer the message carries
            // cannot alter what was recorded.
            frames.add(msg.obj == null ? null : ((byte[]) msg.obj).clone());
        }
    };

    @Before
    @After
    public void reset() {
        TcpMessageTool.getInstance().close();
    }

    private void await(boolean pending, int what) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // With pending true the looper is not idled, so the awaited message stays queued; with
        // false it idles until any message has been handled; either way it gives up after 5 s.
        while ((pending ? !handler.hasMessages(what) : this.what.isEmpty())
                && System.currentTimeMillis() < end) {
            if (!pending) ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
    }

    @Test
    public void checkedFramesReachHandlerSendWritesCloseClears() throws Exception {
        // The server must be listening before init() connects to it; the 5 s accept timeout fails
        // the test instead of letting it hang.
        try (ServerSocket server = new ServerSocket(2001, 1, InetAddress.getByName(MyApplication.mDeviceIP))) {
            server.setSoTimeout(5000);
            TcpMessageTool tool = TcpMessageTool.getInstance();
            tool.init(handler);
            try (Socket device = server.accept()) {
                // bytes 1..14 sum to 0x80 + 0x90 + 12 = 0x1c modulo 256; byte 16 is not checked
                byte[] good = {0x66, (byte) 0x80, (byte) 0x90, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 0x1c, 0x55};
                byte[] bad = good.clone();
                // One wrong check byte makes this frame fail the sum check, so only good is
                // delivered below.
                bad[15] = 0x1d;
                device.getOutputStream().write(bad);
                device.getOutputStream().write(good);
                await(false, 0);
                // A second idle runs anything queued after await returned, so the single-message
                // count is not a race.
                ShadowLooper.idleMainLooper();
                assertEquals(1, what.size());
                assertEquals(Constants.NET_RECEIVE_MESSAGE_SUCCESS, (int) what.get(0));
                assertArrayEquals(good, frames.get(0));

                tool.send(new byte[]{1, 2, 3});
                byte[] sent = new byte[3];
                new DataInputStream(device.getInputStream()).readFully(sent);
                assertArrayEquals(new byte[]{1, 2, 3}, sent);

                assertTrue(TcpMessageTool.isConnectComplete);
                tool.close();
                assertFalse(TcpMessageTool.isConnectComplete);
                // close() discards the singleton, so getInstance() then makes a new object.
                assertNotSame(tool, TcpMessageTool.getInstance());
                // read() returning -1 shows that the tool closed its end of the socket.
                assertEquals(-1, device.getInputStream().read());
            }
        }
    }

    @Test
    public void backToBackFramesKeepTheirBytesAndAClosedLinkIsReported() throws Exception {
        try (ServerSocket server = new ServerSocket(2001, 1, InetAddress.getByName(MyApplication.mDeviceIP))) {
            server.setSoTimeout(5000);
            TcpMessageTool.getInstance().init(handler);
            // Bytes 1 to 14 sum to 14, the check byte; in second, byte 1 is 2, so its check byte
            // becomes 15.
            byte[] first = {0x66, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 14, 0};
            byte[] second = first.clone();
            second[1] = 2;
            second[15] = 15;
            try (Socket device = server.accept()) {
                device.getOutputStream().write(first);
                device.getOutputStream().write(second);
            }
            // the device closed the link: both frames are queued before its report
            await(true, Constants.NET_TCP_INIT_ERROR);
            // Only messages that are due now run, which delivers the two frames while the delayed
            // error stays queued.
            ShadowLooper.idleMainLooper();
            assertEquals(2, frames.size());
            assertArrayEquals(first, frames.get(0));
            assertArrayEquals(second, frames.get(1));
            assertFalse(TcpMessageTool.isConnectComplete);
            // Six seconds on the main looper's clock release the error report, the third message.
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            assertEquals(Constants.NET_TCP_INIT_ERROR, (int) what.get(2));
            // A new init after the loss connects again; otherwise the accept() below would time
            // out.
            TcpMessageTool.getInstance().init(handler);
            server.accept().close();
        }
    }

    @Test
    public void refusedConnectionPostsTcpInitErrorAfter6s() throws Exception {
        // Nothing listens on port 2001 in this test, so the connection is refused.
        TcpMessageTool.getInstance().init(handler);
        await(true, Constants.NET_TCP_INIT_ERROR);
        // At 5999 ms the error is still held back, and one more millisecond delivers it, which
        // pins the delay to exactly 6 s.
        ShadowLooper.idleMainLooper(5999, TimeUnit.MILLISECONDS);
        assertTrue(what.isEmpty());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(Constants.NET_TCP_INIT_ERROR, (int) what.get(0));
    }
}
