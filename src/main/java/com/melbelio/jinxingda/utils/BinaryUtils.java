/*
 * Little-endian conversions between four bytes and an int, plus a formatter that turns a byte
 * count into a KB or MB string.
 */
package com.melbelio.jinxingda.utils;

public class BinaryUtils {
    /**
     * 4字节转int（低位在前）
     */
    public static int bytes2int(byte[] res) {
        // 一个byte数据左移24位变成0xaa000000，再右移8位变成0x00aa0000
        return (res[0] & 0xff) | ((res[1] << 8) & 0xff00) // | 表示按位或
                | ((res[2] << 24) >>> 8) | (res[3] << 24);
    }
    /**
     * 4个字节转int（低位在前），高位先屏蔽以免符号扩展
     */
    public static int bytes2int(byte ex0, byte ex1, byte ex2, byte ex3) {
        // Example: bytes 0x01, 0x02, 0x03, 0x04 give 0x04030201, and ex3 needs no mask because the
        // shift by 24 drops its sign-extended bits.
        return (ex0 & 0xff) | ((ex1 << 8) & 0xff00) // | 表示按位或
                | ((ex2 << 16) & 0xff0000) | (ex3 << 24);
    }

        /**
         * int转byte[]（低位在前）
         */
    public static byte[] int2bytes(int s) {
        byte[] b = new byte[4];
        b[0] = (byte) (s & 0xff);
        b[1] = (byte) (s >> 8  & 0xff);
        b[2] = (byte) (s >> 16 & 0xff);
        // The cast keeps only the low 8 bits, so no mask is needed for the top byte.
        b[3] = (byte) (s >> 24);
        return b;
    }
    /**
     * 文件字节数转文件大小  String（KB\MB）
     */
    public static String getStorage(int read){
        String strFileLen = "";
        // Example: 1536 gives "1.5KB", 1048575 gives "1024.0KB" and 1048576 gives "1.0MB", with
        // the decimal separator taken from the default locale.
        if (read < 1024 * 1024)
            strFileLen = String.format("%.1fKB", read / 1024.0f);
        else
            strFileLen = String.format("%.1fMB", read / (1024 * 1024.0f));
        return strFileLen;
    }


}
