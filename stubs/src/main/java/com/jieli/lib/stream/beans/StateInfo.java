// Stand-in for the JieLi stream library's StateInfo: one reply line of the device's command port.
package com.jieli.lib.stream.beans;

import java.io.Serializable;

public class StateInfo implements Serializable {
    private final String mCmdNumber;
    private final String[] mParam;

    public StateInfo(String cmdNumber, String[] param) {
        mCmdNumber = cmdNumber;
        mParam = param;
    }

    public String getCmdNumber() {
        return mCmdNumber;
    }

    public String[] getParam() {
        return mParam;
    }
}
