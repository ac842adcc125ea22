// Stand-in for the JieLi stream library's CommandHub: TCP client of the device's command port.
//
// The command channel, as this stand-in and the device stand-in speak it:
// - TCP port CMD_PORT (3333) at MyApplication.mDeviceIP; UTF-8 text, one line ('\n') per message.
// - command, app to device: "<type> <cmd> <param>...", fields separated by single spaces,
//   e.g. "1 0029 0", "1 3950 Who_are_you?", "1 0050 5 0". Parameters hold no spaces.
// - reply, device to app: "<cmd> <param>...", e.g. "0029 0", "3950 I_am_sunflower!",
//   "0050 0 <definition> <stream> <width> <height> <light> <frame period in us>", "0051 0".
//   Each reply line becomes a StateInfo(cmd, params) given to OnDeviceListener.onReceive.
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.beans.StateInfo;
import com.jieli.lib.stream.util.Dbug;
import com.melbelio.jinxingda.base.MyApplication;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CommandHub {
    private static final String TAG = "CommandHub";
    /** The device's command port. */
    public static final int CMD_PORT = 3333;
    /** onError codes: the connection could not be made, or it broke (or the device closed it). */
    public static final int ERROR_CONNECT = 1;
    public static final int ERROR_LINK = 2;
    private static final int CONNECT_TIMEOUT = 5000;
    private static CommandHub sInstance;
    private volatile OnDeviceListener mListener;
    private Link mLink;

    public interface OnDeviceListener {
        void onReceive(StateInfo stateInfo);

        void onConnected();

        void onError(int errorType);
    }

    public static synchronized CommandHub getInstance() {
        if (sInstance == null) {
            sInstance = new CommandHub();
        }
        return sInstance;
    }

    public void setOnDeviceListener(OnDeviceListener listener) {
        mListener = listener;
    }

    /**
     * Connects on the link's own thread; commands sent meanwhile wait for the connection.
     */
    public synchronized void createClient() {
        closeClient();
        final Link link = new Link();
        mLink = link;
        link.writer.execute(new Runnable() {
            @Override
            public void run() {
                link.connect();
            }
        });
    }

    /**
     * Closes the link after the commands already sent have gone out.
     */
    public synchronized void closeClient() {
        final Link link = mLink;
        if (link == null) {
            return;
        }
        mLink = null;
        link.writer.execute(new Runnable() {
            @Override
            public void run() {
                link.close();
            }
        });
        link.writer.shutdown();
    }

    public synchronized void sendCommand(String type, String cmdNumber, String... params) {
        StringBuilder line = new StringBuilder(type).append(' ').append(cmdNumber);
        for (String param : params) {
            line.append(' ').append(param);
        }
        final String text = line.append('\n').toString();
        final Link link = mLink;
        if (link == null) {
            Dbug.w(TAG, "no client, not sent: " + text.trim());
            return;
        }
        link.writer.execute(new Runnable() {
            @Override
            public void run() {
                link.write(text);
            }
        });
    }

    /**
     * One connection: a single writer thread connects and then writes the lines in order; a
     * reader thread hands on the replies.
     */
    private class Link {
        final ExecutorService writer = Executors.newSingleThreadExecutor();
        final Socket socket = new Socket();
        Writer out;
        volatile boolean closed;

        void connect() {
            try {
                socket.connect(new InetSocketAddress(MyApplication.mDeviceIP, CMD_PORT), CONNECT_TIMEOUT);
                out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
                final BufferedReader in = new BufferedReader(
                        new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        read(in);
                    }
                }, "CommandHub-reader").start();
            } catch (IOException e) {
                fail(ERROR_CONNECT, e);
                return;
            }
            OnDeviceListener listener = mListener;
            if (listener != null && !closed) {
                listener.onConnected();
            }
        }

        void write(String text) {
            if (out == null) {
                return; // not connected: already reported
            }
            try {
                out.write(text);
                out.flush();
            } catch (IOException e) {
                fail(ERROR_LINK, e);
            }
        }

        void read(BufferedReader in) {
            try {
                String line;
                while ((line = in.readLine()) != null) {
                    String[] fields = line.trim().split(" +");
                    OnDeviceListener listener = mListener;
                    if (fields[0].isEmpty() || listener == null || closed) {
                        continue;
                    }
                    listener.onReceive(new StateInfo(fields[0], Arrays.copyOfRange(fields, 1, fields.length)));
                }
                fail(ERROR_LINK, null);
            } catch (IOException e) {
                fail(ERROR_LINK, e);
            }
        }

        synchronized void fail(int code, IOException e) {
            if (closed) {
                return;
            }
            close();
            Dbug.e(TAG, "command link error " + code + ": " + (e == null ? "closed by device" : e));
            OnDeviceListener listener = mListener;
            if (listener != null) {
                listener.onError(code);
            }
        }

        synchronized void close() {
            closed = true;
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }
}
