// Stand-in for the WF camera SDK's WF_AVObj: the camera's MJPEG stream, snapshots, recording and commands.
package com.melbelio.jinxingda.utils;

import android.os.Handler;

import com.melbelio.jinxingda.view.WFRender;
import com.zennora.IDataFromDevice;

public class WF_AVObj {
    private static final WF_AVObj sInstance = new WF_AVObj();

    public static WF_AVObj getInstance() {
        return sInstance;
    }

    public static void API_Init(Handler handler) {
    }

    public static void API_Uninit() {
    }

    public void regStreamListener(IDataFromDevice listener) {
    }

    public void unregStreamListener(IDataFromDevice listener) {
    }

    public void API_Create(WFRender render) {
    }

    public void API_SetProperty(String key, String value) {
    }

    public void API_Search() {
    }

    public void API_Connect(String url) {
    }

    public void API_Disconnect() {
    }

    public void API_Destroy() {
    }

    public boolean API_IsVideoPlaying() {
        return false;
    }

    public void API_RecordStart(String path) {
    }

    public void API_RecordStop() {
    }

    public void API_Snapshot(String path) {
    }

    public void excute(int cmd, byte[] params) {
    }
}
