/*
 * Static access to the default SharedPreferences of the application instance that MyApplication
 * keeps, looked up again on every call.
 */
package com.melbelio.jinxingda.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melbelio.jinxingda.base.MyApplication;

/**
 * The app's default shared preferences.
 */
public class MyPreferenceManager {

    private static SharedPreferences getPreferences() {
        // MyApplication.onCreate must have run first, since getInstance returns null before that.
        return PreferenceManager.getDefaultSharedPreferences(MyApplication.getInstance());
    }

    public static String getString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    public static boolean getBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public static void commitBoolean(String key, boolean value) {
        // commit writes synchronously on the calling thread, and its success result is discarded.
        getPreferences().edit().putBoolean(key, value).commit();
    }
}
