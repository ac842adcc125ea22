// Stand-in for the AMap SDK's AMapOptions (its native map library can't load on this host): the logo position constant.
package com.amap.api.maps;

public class AMapOptions {
    public static final int LOGO_POSITION_BOTTOM_RIGHT = 2;
}
