/*
 * Callbacks for GPS updates: provider status codes, new Location fixes, and status changes with
 * provider extras.
 */
package com.melbelio.jinxingda.location;

import android.location.Location;
import android.os.Bundle;

public interface GPSLocationListener {
    //GPS状态回调函数
    public void UpdateGPSProviderStatus(int gpsStatus);

    //GPS位置信息更新回调函数
    public void UpdateLocation(Location location);

    //状态更新回调函数
    public void UpdateStatus(String provider, int status, Bundle extras);
}
