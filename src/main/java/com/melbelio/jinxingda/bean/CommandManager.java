/*
 * Keeps a process-wide table of device status strings keyed by command number, reached through a
 * lazily created singleton.
 */
package com.melbelio.jinxingda.bean;

import java.util.HashMap;

public class CommandManager {
    private static CommandManager instance = null;
    private final String tag = this.getClass().getSimpleName();
    /**
     * Static, so every caller shares one table whatever instance it holds; a second put with the
     * same key replaces the value.
     */
    private static final HashMap<String, String> mDeviceStatus = new HashMap<>();

    /**
     * Creates the instance on first call without locking.
     */
    public static CommandManager getInstance() {
        if (instance == null) {
            instance = new CommandManager();
        }
        return instance;
    }

    /**
     * Returns null for a command number that was never set or was removed by clearDeviceStatus().
     */
    public String getDeviceStatus(String cmdNumber) {
        return mDeviceStatus.get(cmdNumber);
    }

    public void setDeviceStatus(String key, String value) {
        mDeviceStatus.put(key, value);
    }

    public void clearDeviceStatus() {
        mDeviceStatus.clear();
    }
}
