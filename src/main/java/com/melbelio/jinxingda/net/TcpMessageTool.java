/*
 * Keeps one TCP connection to the device. init() connects on the shared pool and, given a handler,
 * turns that pool thread into the reader that runs receive() until the link fails or close() is
 * called. send() writes raw bytes on the caller's thread through the same socket. The static
 * isConnectComplete flag gates init(), the read loop and the error path in receive(). close() also
 * drops the singleton, so the next getInstance() builds a fresh object that rereads the device IP.
 */
package com.melbelio.jinxingda.net;

import android.os.Handler;
import android.util.Log;

import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.utils.Constants;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.ExecutorService;

/**
 * Singleton TCP link to MyApplication.mDeviceIP on port 2001; checked 17-byte frames reach
 * mHandler as message Constants.NET_RECEIVE_MESSAGE_SUCCESS.
 */
public class TcpMessageTool {
    private Socket socket;
    //定义读取数据缓冲区
    private byte[] buffer;
    private final int PORT = 2001;
    public Handler mHandler;
    private static TcpMessageTool instance;
    private OutputStream mOutputStream;
    private InputStream mInputStream;
    /**
     * Read once from MyApplication.mDeviceIP at construction; a changed address takes effect only
     * after close() has dropped this instance.
     */
    private final String HOST;
    /**
     * Static, so it describes whichever instance is current; true from a successful connect until
     * receive() fails or close() runs.
     */
    public static boolean isConnectComplete = false;
    /**
     * Byte-wide running checksum, so every addition wraps modulo 256.
     */
    private byte sum;
    private final ExecutorService mPool;

    private TcpMessageTool() {
        HOST = MyApplication.mDeviceIP;
        // One 17-byte frame: header at index 0, bytes 1 to 14 summed, checksum at 15, and a last
        // byte that is read but not checked.
        buffer = new byte[17];
        mPool = MyApplication.sPool;
    }

    /**
     * Does nothing while isConnectComplete is true. Connecting runs on the shared pool, and a
     * failure, or a link that later breaks, posts Constants.NET_TCP_INIT_ERROR to the handler after
     * 6 s.
     */
    public void init(final Handler handler) {
        if(!isConnectComplete) {
            Log.d("devlog","在开线程:");
            mHandler = handler;
            // receive() consumes the header byte before reading the rest, so it is written here
            // once and every copied frame still starts with 0x66.
            buffer[0] = 0x66;
            mPool.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        socket = new Socket();
                        socket.connect(new InetSocketAddress(HOST, PORT));
                        // Each read waits at most 10 s. A timeout throws, ends the receive loop and
                        // drops the link.
                        socket.setSoTimeout(10 * 1000);
                        // Set before the streams are fetched so receive()'s loop runs; without a
                        // handler no reader starts and the link serves only send().
                        isConnectComplete = true;
                        mOutputStream = socket.getOutputStream();
                        if (handler != null) {
                            // Blocks this pool thread for the life of the link; an exception it
                            // rethrows lands in the catch below.
                            receive();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (mHandler != null) {
                            mHandler.sendEmptyMessageDelayed(Constants.NET_TCP_INIT_ERROR, 6 * 1000);
                        }
                    }
                }
            });
        }
    }

    /**
     * Double-checked: the lock is taken only while no instance exists yet.
     */
    public static TcpMessageTool getInstance() {
        if (instance == null) {
            synchronized (TcpMessageTool.class) {
                if (instance == null) {
                    instance = new TcpMessageTool();
                }
            }
        }
        return instance;
    }

    /**
     * Runs on the caller's thread and drops the bytes without notice when content is null or no
     * connection exists yet; write errors reach the caller.
     */
    public final void send(byte[] content) throws IOException {
        if (content != null && mOutputStream != null) {
            mOutputStream.write(content);
        }
    }

    /**
     * Scans one byte at a time for 0x66, skipping anything else, then reads the next 16 bytes into
     * buffer[1..16].
     */
    public void receive() throws Exception {
        try {
            mInputStream = socket.getInputStream();
            while (isConnectComplete) {
                if (mInputStream != null) {
                    int in = mInputStream.read();
                    if (in == -1) {
                        // End of stream is treated like a broken link so the catch below can reset
                        // it.
                        throw new EOFException();
                    }
                    if (in == 0x66) {
                        sum = 0;
                        for (int i = 1; i < buffer.length; i++) {
                            // Inside a frame, a -1 from read() is stored as 0xFF rather than
                            // ending the frame.
                            buffer[i] = (byte) mInputStream.read();
                            if (i < buffer.length - 2) {
                                sum += buffer[i];
                            }
                        }
                        // Example: if bytes 1 to 14 are all 0x10, sum is 14 × 16 = 224, which as a
                        // byte is 0xE0, so the frame passes only when byte 15 is 0xE0.
                        boolean check = (sum == buffer[15]);
                        if (mHandler != null && check) {
                            // A copy is posted because buffer is overwritten by the next frame
                            // while the handler may still be reading this one on its own thread.
                            mHandler.obtainMessage(Constants.NET_RECEIVE_MESSAGE_SUCCESS, buffer.clone()).sendToTarget();
                        }
                    }
                } else {
                    return;
                }
            }
            // Reached only after close() has cleared the flag.
            mInputStream.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            // Unless close() ended it, the link is broken: drop it so init() can connect again,
            // and let init() report the failure.
            if (isConnectComplete) {
                isConnectComplete = false;
                socket.close();
                throw ex;
            }
        }
    }

    public void close() {
        // Cleared first so receive() treats the stream and socket closing that follows as a
        // shutdown, not a failure to report.
        isConnectComplete = false;
        try {
            if (mOutputStream != null) {
                mOutputStream.close();
                mOutputStream = null;
            }
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }
            if (socket != null) {
                socket.close();
                socket = null;
            }
            if (instance != null) {
                // The next getInstance() then builds a new object with a fresh buffer and HOST.
                instance = null;
            }
            mHandler = null;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
