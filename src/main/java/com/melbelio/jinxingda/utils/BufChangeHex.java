package com.melbelio.jinxingda.utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BufChangeHex {

    /**
     * Writes data to the file fileName in the folder path; false when it can't be written.
     */
    public static boolean byte2File(byte[] data, String path, String fileName) {
        try (FileOutputStream out = new FileOutputStream(new File(path, fileName))) {
            out.write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
