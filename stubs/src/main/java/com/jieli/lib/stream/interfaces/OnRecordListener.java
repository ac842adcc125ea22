// Stand-in for the JieLi stream library's OnRecordListener: told of an AVI recording's start, end and errors.
package com.jieli.lib.stream.interfaces;

public interface OnRecordListener {
    void onStart(String filePath);

    void onCompletion(String filePath, boolean isSuccess, boolean isContinue);

    void onError(int state, String message);
}
