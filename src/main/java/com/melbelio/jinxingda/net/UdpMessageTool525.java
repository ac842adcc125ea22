/*
 * Same datagram link as UdpMessageTool, on the same local port 54198 and device port 2001, but for
 * length-prefixed frames of 4 to 24 bytes that end in a two-byte inverted checksum. creatSocket()
 * binds the port and, given a handler, starts a thread that posts each frame passing the check as
 * NET_RECEIVE_MESSAGE_SUCCESS. Both classes bind one fixed port, so only one can hold it at a
 * time. creatSocket() must precede send(), and close() frees the port.
 */
package com.melbelio.jinxingda.net;

import android.os.Handler;

import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.utils.Constants;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

public class UdpMessageTool525 {
    private static UdpMessageTool525 mUdpMessageTool = new UdpMessageTool525();
    private final String HOST = MyApplication.mDeviceIP;
    private final int HOST_PORT = 2001;
    private final int PORT = 54198;
    //定义读取数据缓冲区
    private byte[] receiveData = new byte[24];

    /**
     * Each of these three arrays is a complete 4-byte frame that passes the check in receive().
     * For the first, 0x04 + 0xC1 = 0x00C5, which inverts to 0xFF3A, stored as low byte 0x3A and
     * then high byte 0xFF.
     */
    public static final byte[] ADJUST_MAGNETIC_ARR = new byte[]{0x04, (byte) 0xC1, 0x3A, (byte) 0xFF};
    public static final byte[] ADJUST_COME_BACK_ARR = new byte[]{0x04, (byte) 0xC2, 0x39, (byte) 0xFF};
    public static final byte[] ADJUST_GPS_ARR = new byte[]{0x04, (byte) 0xC4, 0x37, (byte) 0xFF};

    private Handler mHandler;
    private DatagramSocket mDatagramSocket = null;
    public boolean isConnect = false;

    private UdpMessageTool525() {
    }

    public void creatSocket(Handler handler) {
        try {
            mDatagramSocket = new DatagramSocket(PORT);
            // A timeout is logged and the loop retries, so isConnect is rechecked at least every
            // 10 s.
            mDatagramSocket.setSoTimeout(10 * 1000);
            isConnect = true;
            if (handler != null) {
                mHandler = handler;
                receive();
            }
        } catch (SocketException e) {
            e.printStackTrace();
        }
    }

    public static UdpMessageTool525 getInstance() {
        return mUdpMessageTool;
    }

    public final void send(byte[] content) {
        try {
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

                        // 首字节为包长度，末两字节为取反后的校验和（低字节在前）
                        if (receiveData[0] <= 24 && receiveData[0] >= 4) {
                            // The length bounds keep both checksum indices inside the 24-byte
                            // buffer; a first byte of 0x80 or more is negative as a Java byte and
                            // is rejected.
                            short sum = 0;
                            for (int i = 0; i < (receiveData[0] - 2); i++) {
                                // Masking adds each byte as 0 to 255; at most 22 bytes of 255 give
                                // 5610, so the short cannot overflow.
                                sum += (receiveData[i] & 0x00FF);
                            }
                            // Inverts all 16 bits, e.g. 0x00C5 becomes 0xFF3A.
                            sum = (short) (sum ^ 0xFFFF);
                            boolean check = (((byte) (sum & 0x00ff)) == receiveData[receiveData[0] - 2]) && ((byte) ((sum >> 8) & 0x00ff)) == receiveData[receiveData[0] - 1];
                            if (mHandler != null && check) {
                                byte[] receive = new byte[24];
                                // All 24 bytes are copied, not just the frame length, so bytes
                                // past the length in byte 0 may come from an earlier packet.
                                System.arraycopy(receiveData, 0, receive, 0, receive.length);
                                mHandler.obtainMessage(Constants.NET_RECEIVE_MESSAGE_SUCCESS, receive).sendToTarget();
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
        if(mDatagramSocket != null) {
            try {
                // Closing makes a waiting receive() throw, which is logged; the thread ends once
                // it sees isConnect false.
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
