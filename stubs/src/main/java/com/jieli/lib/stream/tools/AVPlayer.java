// Stand-in for the JieLi stream library's AVPlayer: receives the device's JPEG frames over UDP.
//
// The stream, as this stand-in and the device stand-in speak it (the device sends to the app's
// UDP port, 2224 for JieLiActivity):
// - one datagram = one whole JPEG frame, starting FF D8; it goes to onVideo with the size read
//   from the frame's SOF header (0 x 0 if it has none);
// - a datagram starting with the three bytes "PCM" (AUDIO_MARK) is an audio block: the bytes after
//   the mark are PCM samples (8000 Hz, 16-bit little-endian, mono), given to onAudio;
// - anything else is ignored. A datagram holds at most 65507 bytes.
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.interfaces.OnRTStreamListener;
import com.jieli.lib.stream.util.Dbug;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;

public class AVPlayer {
    private static final String TAG = "AVPlayer";
    public static final byte[] AUDIO_MARK = {'P', 'C', 'M'};
    private static final int MAX_DATAGRAM = 65507;
    private volatile OnRTStreamListener mListener;
    private DatagramSocket mSocket;
    private Thread mThread;

    /**
     * Binds the UDP port on all local addresses, closing a socket made before. timeout (ms) > 0
     * bounds each wait for a datagram; host and mode are not used. False when the port can't be
     * bound.
     */
    public synchronized boolean createSocket(int port, int timeout, String host, int mode) {
        closeSocket();
        try {
            mSocket = new DatagramSocket(port);
            if (timeout > 0) {
                mSocket.setSoTimeout(timeout);
            }
            return true;
        } catch (SocketException e) {
            Dbug.e(TAG, "createSocket " + port + ": " + e);
            closeSocket();
            return false;
        }
    }

    /**
     * Frames are handed on as they arrive, so there is no queue to bound.
     */
    public void setQueueMax(int video, int audio, int photo) {
    }

    public synchronized void startListening() throws AVPlayerException {
        final DatagramSocket socket = mSocket;
        if (socket == null) {
            throw new AVPlayerException("no socket: createSocket failed or was not called", null);
        }
        if (mThread != null && mThread.isAlive()) {
            return;
        }
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                receive(socket);
            }
        }, "AVPlayer-receiver");
        mThread.start();
    }

    public void setOnRTStreamListener(OnRTStreamListener listener) {
        mListener = listener;
    }

    public synchronized void destroy() throws AVPlayerException {
        closeSocket();
    }

    /**
     * Closes the socket and waits for the receiver thread to end: the port is free only once the
     * thread's pending receive has returned, and createSocket may bind it again at once.
     */
    private void closeSocket() {
        if (mSocket != null) {
            mSocket.close();
            mSocket = null;
        }
        Thread thread = mThread;
        mThread = null;
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void receive(DatagramSocket socket) {
        byte[] buf = new byte[MAX_DATAGRAM];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (SocketTimeoutException e) {
                continue;
            } catch (IOException e) {
                break;
            }
            int len = packet.getLength();
            OnRTStreamListener listener = mListener;
            if (listener == null) {
                continue;
            }
            if (len >= 2 && buf[0] == (byte) 0xFF && buf[1] == (byte) 0xD8) {
                int[] size = jpegSize(buf, len);
                listener.onVideo(Arrays.copyOf(buf, len), size[0], size[1]);
            } else if (len >= AUDIO_MARK.length
                    && Arrays.equals(Arrays.copyOf(buf, AUDIO_MARK.length), AUDIO_MARK)) {
                listener.onAudio(Arrays.copyOfRange(buf, AUDIO_MARK.length, len));
            }
        }
    }

    /**
     * Width and height from the first SOF0..SOF3 segment (FF Cn, length, precision, height,
     * width), or 0, 0.
     */
    private static int[] jpegSize(byte[] d, int len) {
        int i = 2;
        while (i + 8 < len && d[i] == (byte) 0xFF) {
            int marker = d[i + 1] & 0xff;
            if (marker >= 0xC0 && marker <= 0xC3) {
                return new int[]{((d[i + 7] & 0xff) << 8) | (d[i + 8] & 0xff),
                        ((d[i + 5] & 0xff) << 8) | (d[i + 6] & 0xff)};
            }
            i += 2 + (((d[i + 2] & 0xff) << 8) | (d[i + 3] & 0xff));
        }
        return new int[]{0, 0};
    }
}
