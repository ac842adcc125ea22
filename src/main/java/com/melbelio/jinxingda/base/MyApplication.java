package com.melbelio.jinxingda.base;

import android.app.Application;
import android.os.Environment;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holds the app-wide settings and state that the screens share.
 */
public class MyApplication extends Application {
    public enum DeviceType {
        JXD526, JXD528
    }

    /**
     * The drone's address, read by every part that talks to it. The system property
     * "device.ip" points it elsewhere (runs and tests on this machine use 127.0.0.1).
     */
    public static String mDeviceIP = System.getProperty("device.ip", "192.168.1.1");
    /**
     * The camera's MJPEG stream.
     */
    public static String connectPathSF = "http://" + mDeviceIP + ":8080/";
    /**
     * Folder of the photos and videos, ending in '/'.
     */
    public static String mPath;
    public static final ExecutorService sPool = Executors.newCachedThreadPool();
    public static DeviceType sDeviceType = DeviceType.JXD528;
    public static boolean JXD528_200m = false;
    /**
     * The device's own stream settings, saved the first time they are replaced.
     */
    public static byte[] mStream;
    private static MyApplication sInstance;

    public static MyApplication getInstance() {
        return sInstance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        mPath = Environment.getExternalStorageDirectory().getPath() + "/DroneCam/";
        new File(mPath).mkdirs();
    }
}
