// Stand-in for the JieLi stream library's AVPlayer: receives the device's JPEG frames over UDP.
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.interfaces.OnRTStreamListener;

public class AVPlayer {
    private OnRTStreamListener mListener;

    public boolean createSocket(int port, int timeout, String host, int mode) {
        return false;
    }

    public void setQueueMax(int video, int audio, int photo) {
    }

    public void startListening() throws AVPlayerException {
    }

    public void setOnRTStreamListener(OnRTStreamListener listener) {
        mListener = listener;
    }

    public void destroy() throws AVPlayerException {
    }
}
