// Stand-in for the JieLi stream library's OnRTStreamListener: receives the live stream's frames.
package com.jieli.lib.stream.interfaces;

public interface OnRTStreamListener {
    void onVideo(byte[] data, int width, int height);

    void onAudio(byte[] data);

    void onPhoto(byte[] data);
}
