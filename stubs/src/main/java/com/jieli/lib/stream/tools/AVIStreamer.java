// Stand-in for the JieLi stream library's AVIStreamer: records the stream's frames into AVI files.
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.interfaces.OnRecordListener;

public class AVIStreamer {
    private OnRecordListener mListener;
    private boolean mRecording;

    public void setOnRecordListener(OnRecordListener listener) {
        mListener = listener;
    }

    public void configureAudio(int sampleRate, int bits, int channels) {
    }

    public void configureVideo(int frameRate, int width, int height) {
    }

    public void setFilePath(String dir) {
    }

    public void setDuration(int seconds) {
    }

    public boolean isRecording() {
        return mRecording;
    }

    public void startRecording() {
        mRecording = true;
    }

    public void stopRecording() {
        mRecording = false;
    }

    public void addData(int type, byte[] data, int size) {
    }
}
