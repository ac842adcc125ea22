// Stand-in for the JieLi stream library's CommandHub: TCP client of the device's command port.
package com.jieli.lib.stream.tools;

import com.jieli.lib.stream.beans.StateInfo;

public class CommandHub {
    private static CommandHub sInstance;
    private OnDeviceListener mListener;

    public interface OnDeviceListener {
        void onReceive(StateInfo stateInfo);

        void onConnected();

        void onError(int errorType);
    }

    public static synchronized CommandHub getInstance() {
        if (sInstance == null) {
            sInstance = new CommandHub();
        }
        return sInstance;
    }

    public void setOnDeviceListener(OnDeviceListener listener) {
        mListener = listener;
    }

    public void createClient() {
    }

    public void closeClient() {
    }

    public void sendCommand(String type, String cmdNumber, String... params) {
    }
}
