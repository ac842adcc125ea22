// Stand-in for the JieLi stream library's Dbug: logs through android.util.Log.
package com.jieli.lib.stream.util;

import android.util.Log;

public class Dbug {
    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void w(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }
}
