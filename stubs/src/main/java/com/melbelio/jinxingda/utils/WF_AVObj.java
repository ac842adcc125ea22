// Stand-in for the WF camera SDK's WF_AVObj: the camera's MJPEG stream, snapshots, recording and commands.
package com.melbelio.jinxingda.utils;

import android.os.Handler;
import android.util.Log;
import android.util.Pair;

import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.view.WFRender;
import com.zennora.IDataFromDevice;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * What the device speaks with this class:
 * <p>
 * Video: API_Connect(url) connects over TCP to the url's host and port (80 when none), sends
 * "GET path HTTP/1.0" (path "/" when the url has none) and reads a multipart/x-mixed-replace
 * answer. Each part is one JPEG frame: after the "--boundary" line come the part's headers, an
 * empty line and the JPEG; a "Content-Length" header gives its size (without one the frame ends at
 * the JPEG end marker FF D9). The camera serves it at the root path of port 8080. A stream that
 * sends nothing for STALL_MS has stopped playing and is dropped.
 * <p>
 * Search and commands: UDP datagrams from one local socket (opened by API_Init) to
 * MyApplication.mDeviceIP port CMD_PORT (8081); the device answers each to the address and port
 * it came from.
 * <ul>
 * <li>request: bytes 0..3 command type (int, low byte first), then the command's parameter bytes
 * (none when null);</li>
 * <li>answer: bytes 0..3 answer type (int, low byte first), then the answer bytes; their byte 0
 * is 1 on success. They go to the API_Init handler as message MSG_ANSWER (0x23233) with
 * Pair(answer type, answer bytes).</li>
 * <li>search: request type CMD_SEARCH (0) without parameters; the answer, also of type 0, carries
 * the stream's IPv4 address in bytes 4..7 and its port in bytes 8..9 (low byte first); the whole
 * datagram goes to the stream listeners as OnStream(1, datagram, length). The app then opens
 * http://a.b.c.d:port.</li>
 * <li>commands the app sends and the answers it reads: 80 -> 81 (SD card; free space in answer
 * bytes 12..15, low byte first); 29 -> 30 (byte 4 is 1 while the device records); 27 -> 28
 * (recording started); 31 -> 32 (recording stopped); 210 -> 211 (photo taken); 55 (8 bytes) -> 56
 * (4-byte head, then 24 bytes of stream settings); 57 (those 24 bytes) -> 58.</li>
 * </ul>
 * Recording writes the JPEG frames that come in between one after another into the file.
 */
public class WF_AVObj {
    private static final String TAG = "WF_AVObj";
    /**
     * UDP port of the device's search and command service.
     */
    public static final int CMD_PORT = 8081;
    /**
     * Command and answer type of the search.
     */
    public static final int CMD_SEARCH = 0;
    /**
     * The message a command answer is posted as to the API_Init handler.
     */
    public static final int MSG_ANSWER = 0x23233;
    private static final int CODEC_ADDRESS = 1;
    private static final int CODEC_MJPEG = 8;
    private static final int STALL_MS = 5000;

    private static final WF_AVObj sInstance = new WF_AVObj();
    private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();
    private static volatile Handler sHandler;
    private static volatile DatagramSocket sCmdSocket;

    private final CopyOnWriteArrayList<IDataFromDevice> mListeners = new CopyOnWriteArrayList<>();
    private Socket mStream;
    private volatile boolean mPlaying;
    private volatile byte[] mLastFrame;
    private OutputStream mRecord;

    public static WF_AVObj getInstance() {
        return sInstance;
    }

    /**
     * Opens the command socket; answers go to handler (dropped when it is null).
     */
    public static synchronized void API_Init(Handler handler) {
        sHandler = handler;
        if (sCmdSocket != null) {
            return;
        }
        try {
            final DatagramSocket socket = new DatagramSocket();
            sCmdSocket = socket;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    sInstance.receiveAnswers(socket);
                }
            }, "WF_AVObj-cmd").start();
        } catch (IOException e) {
            Log.e(TAG, "command socket", e);
        }
    }

    public static synchronized void API_Uninit() {
        sHandler = null;
        if (sCmdSocket != null) {
            sCmdSocket.close();
            sCmdSocket = null;
        }
    }

    public void regStreamListener(IDataFromDevice listener) {
        mListeners.addIfAbsent(listener);
    }

    public void unregStreamListener(IDataFromDevice listener) {
        mListeners.remove(listener);
    }

    /**
     * MJPEG frames go to WFImageView: the H.264 renderer gets nothing.
     */
    public void API_Create(WFRender render) {
    }

    /**
     * The MJPEG stream over HTTP has no property to set.
     */
    public void API_SetProperty(String key, String value) {
    }

    public void API_Search() {
        send(CMD_SEARCH, null);
    }

    /**
     * Reads the stream at url on its own thread, replacing the one open before.
     */
    public synchronized void API_Connect(final String url) {
        API_Disconnect();
        final Socket socket = new Socket();
        mStream = socket;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    readStream(socket, new URL(url));
                } catch (IOException e) {
                    Log.w(TAG, "stream " + url + ": " + e);
                }
                synchronized (WF_AVObj.this) {
                    if (mStream == socket) {
                        API_Disconnect();
                    }
                }
            }
        }, "WF_AVObj-video").start();
    }

    public synchronized void API_Disconnect() {
        mPlaying = false;
        if (mStream != null) {
            try {
                mStream.close();
            } catch (IOException ignored) {
            }
            mStream = null;
        }
    }

    public void API_Destroy() {
        API_RecordStop();
        API_Disconnect();
        mLastFrame = null;
    }

    public boolean API_IsVideoPlaying() {
        return mPlaying;
    }

    public synchronized void API_RecordStart(String path) {
        API_RecordStop();
        try {
            mRecord = new FileOutputStream(path);
        } catch (IOException e) {
            Log.e(TAG, "record " + path, e);
        }
    }

    public synchronized void API_RecordStop() {
        if (mRecord != null) {
            try {
                mRecord.close();
            } catch (IOException e) {
                Log.e(TAG, "record", e);
            }
            mRecord = null;
        }
    }

    /**
     * Writes the latest frame as a JPEG file; nothing when no frame came yet.
     */
    public void API_Snapshot(String path) {
        byte[] frame = mLastFrame;
        if (frame == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(frame);
        } catch (IOException e) {
            Log.e(TAG, "snapshot " + path, e);
        }
    }

    public void excute(int cmd, byte[] params) {
        send(cmd, params);
    }

    private static void send(int type, byte[] params) {
        final DatagramSocket socket = sCmdSocket;
        if (socket == null) {
            return;
        }
        int n = params == null ? 0 : params.length;
        final byte[] data = new byte[4 + n];
        for (int i = 0; i < 4; i++) {
            data[i] = (byte) (type >> (8 * i));
        }
        if (n > 0) {
            System.arraycopy(params, 0, data, 4, n);
        }
        // Off the caller's thread (commands are sent from the UI thread), in their order.
        SENDER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    socket.send(new DatagramPacket(data, data.length,
                            InetAddress.getByName(MyApplication.mDeviceIP), CMD_PORT));
                } catch (IOException e) {
                    Log.w(TAG, "command: " + e);
                }
            }
        });
    }

    private void receiveAnswers(DatagramSocket socket) {
        byte[] buf = new byte[2048];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException e) {
                continue;
            }
            int length = packet.getLength();
            if (length < 4) {
                continue;
            }
            byte[] data = Arrays.copyOf(buf, length);
            int type = (data[0] & 0xff) | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | data[3] << 24;
            if (type == CMD_SEARCH) {
                for (IDataFromDevice listener : mListeners) {
                    listener.OnStream(CODEC_ADDRESS, data, length);
                }
            } else {
                Handler handler = sHandler;
                if (handler != null) {
                    handler.obtainMessage(MSG_ANSWER,
                            new Pair<>(type, Arrays.copyOfRange(data, 4, length))).sendToTarget();
                }
            }
        }
    }

    private void readStream(Socket socket, URL url) throws IOException {
        socket.connect(new InetSocketAddress(url.getHost(), url.getPort() < 0 ? 80 : url.getPort()), STALL_MS);
        socket.setSoTimeout(STALL_MS);
        String path = url.getFile().isEmpty() ? "/" : url.getFile();
        OutputStream out = socket.getOutputStream();
        out.write(("GET " + path + " HTTP/1.0\r\nHost: " + url.getHost() + "\r\n\r\n").getBytes("US-ASCII"));
        out.flush();
        InputStream in = new BufferedInputStream(socket.getInputStream());
        String line = readLine(in);
        if (line == null || !line.matches("HTTP/\\S+ 200.*")) {
            throw new IOException("answer " + line);
        }
        while ((line = readLine(in)) != null) {
            if (!line.startsWith("--")) {
                continue;
            }
            // A part: its headers up to an empty line, then the JPEG.
            int length = -1;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                if (line.toLowerCase(Locale.US).startsWith("content-length:")) {
                    length = Integer.parseInt(line.substring(15).trim());
                }
            }
            byte[] frame = length >= 0 ? readFully(in, length) : readJpeg(in);
            synchronized (this) {
                if (mStream != socket) {
                    return;
                }
                mLastFrame = frame;
                mPlaying = true;
                if (mRecord != null) {
                    mRecord.write(frame);
                }
            }
            for (IDataFromDevice listener : mListeners) {
                listener.OnStream(CODEC_MJPEG, frame, frame.length);
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != '\n') {
            if (b < 0) {
                return line.size() == 0 ? null : line.toString("US-ASCII");
            }
            if (b != '\r') {
                line.write(b);
            }
        }
        return line.toString("US-ASCII");
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        for (int n = 0, r; n < length; n += r) {
            if ((r = in.read(data, n, length - n)) < 0) {
                throw new IOException("stream ended");
            }
        }
        return data;
    }

    private static byte[] readJpeg(InputStream in) throws IOException {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        int last = 0;
        int b;
        while ((b = in.read()) >= 0) {
            frame.write(b);
            if (last == 0xff && b == 0xd9) {
                return frame.toByteArray();
            }
            last = b;
        }
        throw new IOException("stream ended");
    }
}
