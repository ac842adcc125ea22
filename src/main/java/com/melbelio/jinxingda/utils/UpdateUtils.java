/*
 * Firmware update over UDP. It picks an asset file by device type, pads it with 0xFF to whole
 * 128-byte blocks and sums the CRC of each block. A background thread then repeats a 7-byte
 * request carrying the block count and CRC sum while mUpdate is true. After that it resends every
 * block twice in repeated passes while mData is true. The two volatile flags are the thread's only
 * control.
 */
package com.melbelio.jinxingda.utils;

import android.content.Context;
import android.os.SystemClock;

import com.melbelio.jinxingda.base.MyApplication;
import com.melbelio.jinxingda.net.UdpMessageTool;

import java.io.IOException;
import java.io.InputStream;

//升级
public class UpdateUtils {

    /**
     * Starts true, so the thread begins sending the request at once, and volatile makes a write
     * from another thread visible to the loop.
     */
    public static volatile boolean mUpdate = true;
    /**
     * If this is still false when mUpdate turns false, the data loop is skipped and the thread
     * ends.
     */
    public static volatile boolean mData = false;

    public static void updateVersion(Context context) {
        try {
            String fileName = "";
            String [] files = context.getAssets().list("");//获取assets所有文件名
            // The loop never breaks, so when several asset names match, the last one listed wins,
            // and other device types match nothing.
            for (int i = 0; i < files.length; i++) {
                switch (MyApplication.sDeviceType) {
                    case JXD528:
                        if (MyApplication.JXD528_200m) {
                            if (files[i].contains("JXD528_200")) {
                                fileName = files[i];
                            }
                        } else {
                            if (files[i].contains("JXD528_50")) {
                                fileName = files[i];
                            }
                        }
                        break;
                    case JXD526:
                        if (files[i].contains("JXD526")) {
                            fileName = files[i];
                        }
                        break;
                }
            }
            InputStream is = context.getAssets().open(fileName);
            int target = is.available();//获取文件长度
            // Example: a 300-byte file gives ceil(2.34) = 3 blocks and a 384-byte buffer.
            final int packetSize = (int) Math.ceil(target / 128.0);
            final byte[] data = new byte[packetSize*128];//数据包
            // A single read call, and target is reassigned to the number of bytes it actually
            // returned.
            target = is.read(data);

            // Fills the last 128*packetSize - target bytes from the end with 0xFF, which for the
            // 300-byte example is bytes 300 to 383.
            for (int k = 0; k < 128*packetSize - target; k++) {//空余补FF
                data[data.length- k - 1] = (byte) 0xFF;
            }

            short result = 0;
            for (int i = 0; i < packetSize; i++) {
                // The short sum wraps modulo 65536 when it overflows.
                result += get_crc(data, i*128,128);//每128字节的CRC累加

            }

            //CRC校验
            byte packet0 = (byte) packetSize;
            // Block count in two bytes, low byte first, so counts above 65535 lose their high
            // bits.
            byte packet1 = (byte) (packetSize >> 8);
            byte crc0 = (byte) result;
            byte crc1 = (byte) (result >> 8);
            // Layout: 0x5A, count low and high, CRC sum low and high, 0xA5, then the XOR of the
            // four middle bytes as a check.
            final byte[] packetUpdate = {(byte) 0x5A, packet0, packet1, crc0, crc1, (byte) 0xA5, (byte) (packet0 ^ packet1 ^ crc0 ^ crc1)};//升级请求包：包数与总校验
            // 134 bytes: 0xAA, sequence low and high, 0xBB, 128 data bytes, then the block CRC low
            // and high.
            final byte[] packetData = new byte[134];
            packetData[0] = (byte) 0xAA;
            packetData[3] = (byte) 0xBB;
            // One packetData buffer is reused and overwritten for every block, so it is filled
            // again before each send.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    while (mUpdate) {//等待回复
                        UdpMessageTool.getInstance().send(packetUpdate);
                        SystemClock.sleep(15);
                    }
                    // Each pass resends the whole file from block 1, and the flag is checked only
                    // between passes, so a pass always finishes.
                    while (mData) {//循环发送升级信息
                        for (int i = 0; i < packetSize; i++) {
                            // Sequence numbers start at 1 and are written low byte first.
                            packetData[1] = (byte) (i + 1);//数据包序号
                            packetData[2] = (byte) ((i + 1) >> 8) ;
                            System.arraycopy(data, i*128, packetData, 4, 128);//数据写入packet
                            //CRC校验
                            short crc = get_crc(data, i * 128, 128);
                            packetData[132] = (byte) crc;
                            packetData[133] = (byte) (crc >> 8);
                            UdpMessageTool.getInstance().send(packetData);//发送包中的固件升级信息
                            SystemClock.sleep(15);
                            UdpMessageTool.getInstance().send(packetData);//每包发送两次
                            SystemClock.sleep(15);
                        }
                    }
                }
            }).start();
            // Closing here does not affect the thread, which only reads the byte arrays.
            is.close();

        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    /**
     * CRC-16 with reflected polynomial 0xA001, initial value 0xFFFF and no final XOR, over size
     * bytes starting at offset.
     */
    public static short get_crc(byte[] data,int offset,int size)
    {
        int crc			=	0xFFFF;//设置校验初值
        int polynomial  =	0xA001;//设置多项式
        int index		=	0;

        while (size-- > 0) {
            // The mask stops negative bytes from sign-extending into the upper CRC bits.
            index = (crc ^ (data[offset++] & 0xFF ));//与数据取得校验位
            for (int j = 0; j < 8; j++)//对每一个校验位进行操作
            {
                // For each of the 8 bits: shift right, then XOR the polynomial if the low bit was
                // set.
                if ( (index & 1) == 1 )
                    index = (index >> 1) ^  polynomial;
                else
                    index >>= 1;
            }
            crc = index;
        }

        // The cast keeps the low 16 bits, so the result may be negative, and callers split it into
        // low and high bytes.
        return (short) crc;
    }

}
