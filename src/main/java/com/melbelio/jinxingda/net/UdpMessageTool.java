/*
 * Sends datagrams from local port 54198 to port 2001 on the device. Given a handler, creatSocket()
 * starts a reader thread that posts received frames to it. Frames starting with 0x66 are posted as
 * NET_RECEIVE_MESSAGE_SUCCESS, but only when their one-byte checksum matches. creatSocket() must
 * run before send(), and close() stops the reader and frees the port so it can be bound again.
 */
package com.melbelio.jinxingda.net;

import android.os.Handler;

import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.utils.Constants;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UdpMessageTool {
    /**
     * Created eagerly when the class loads and never replaced, so HOST keeps the device IP as it
     * was at that moment.
     */
    private static UdpMessageTool mUdpMessageTool = new UdpMessageTool();
    private final String HOST = MyApplication.mDeviceIP;
    private final int HOST_PORT = 2001;
    private final int PORT = 54198;
    //定义读取数据缓冲区
    private byte[] receiveData = new byte[27];
    private Handler mHandler;
    private DatagramSocket mDatagramSocket = null;
    /**
     * Written by the caller's thread and read by the reader thread; it is the only thing that ends
     * the read loop.
     */
    public boolean isConnect = false;

    private UdpMessageTool() {
    }

    public void creatSocket(Handler handler) {
        try {
            // Binding fails while the port is still held, for example by UdpMessageTool525, which
            // uses the same port; the error is only logged and no reader starts.
            mDatagramSocket = new DatagramSocket(PORT);
            // A timeout throws inside the read loop, is logged and the loop goes round again, so
            // isConnect is rechecked at least every 20 s.
            mDatagramSocket.setSoTimeout(20 * 1000);
            isConnect = true;
            if (handler != null) {
                mHandler = handler;
                receive();
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public static UdpMessageTool getInstance() {
        return mUdpMessageTool;
    }

    public final void send(byte[] content) {
        try {
            // The host is resolved on each send; any failure, including a call before
            // creatSocket() or after close(), is only logged.
            DatagramPacket dp = new DatagramPacket(content, content.length, InetAddress.getByName(HOST), HOST_PORT);
            mDatagramSocket.send(dp);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void receive() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (isConnect) {
                    DatagramPacket dp = new DatagramPacket(receiveData, receiveData.length);
                    try {
                        mDatagramSocket.receive(dp);
                        if (receiveData[0] == 0x66) {
                            byte sum = 0;
                            // Bytes 1 to 24 are summed into a byte and must equal byte 25; byte 26
                            // is not checked. Example: 24 bytes of 0x01 give 24, so byte 25 must
                            // be 0x18.
                            for (int i = 1; i < receiveData.length - 2; i++) {
                                sum += receiveData[i];
                            }
                            boolean check = (receiveData[25] == sum);
                            if (mHandler != null && check) {
                                // A copy is posted because receiveData is overwritten by the next
                                // packet.
                                mHandler.obtainMessage(Constants.NET_RECEIVE_MESSAGE_SUCCESS, receiveData.clone()).sendToTarget();
                            }
                        }else {
                            // 0x5a frames are passed on as NET_RECEIVE_MESSAGE_UPDATE without any checksum.
                            if (mHandler != null && receiveData[0] == 0x5a) {
                                mHandler.obtainMessage(Constants.NET_RECEIVE_MESSAGE_UPDATE, receiveData.clone()).sendToTarget();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    public void close() {
        // A repeated call finds no socket and does nothing.
        if(mDatagramSocket != null) {
            try {
                // Closing makes a blocked receive() throw, which is logged; the thread leaves its
                // loop once it sees isConnect false.
                mDatagramSocket.close();
            }catch (Exception ex) {
                ex.printStackTrace();
            }
            mDatagramSocket = null;
            isConnect = false;
            mHandler = null;
        }
    }
}
