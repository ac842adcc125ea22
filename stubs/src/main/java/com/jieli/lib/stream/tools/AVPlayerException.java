// Stand-in for the JieLi stream library's AVPlayerException.
package com.jieli.lib.stream.tools;

public class AVPlayerException extends Exception {
    public AVPlayerException(String message, Throwable cause) {
        super(message, cause);
    }
}
