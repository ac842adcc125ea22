/*
 * Static coordinate helpers. gps84_To_Gcj02 adds the offset computed by delta; gcj02_To_Gps84
 * subtracts it after estimating it a second time. Both return the input unchanged when outOfChina
 * places the point outside a latitude and longitude box. delta builds the offset from the
 * polynomial-plus-sine series in transformLat and transformLon and converts it to degrees. The
 * getDistance overloads accept the LatLng types of both map libraries and share one haversine
 * formula.
 */
package com.melbelio.jinxingda.utils;

import com.amap.api.maps.model.LatLng;

/**
 * Converts between WGS-84 (GPS) and GCJ-02 (the AMap map's) coordinates, and measures
 * distances. Points outside China are the same in both systems.
 */
public class GPSUtils {
    private static final double A = 6378245.0;
    private static final double EE = 0.00669342162296594323;
    /**
     * Sphere radius for getDistance, in metres, so distances come out in metres.
     */
    private static final double EARTH_RADIUS = 6378137.0;

    /**
     * @return {latitude, longitude} in GCJ-02
     */
    public static double[] gps84_To_Gcj02(double lat, double lon) {
        if (outOfChina(lat, lon)) {
            return new double[]{lat, lon};
        }
        double[] d = delta(lat, lon);
        return new double[]{lat + d[0], lon + d[1]};
    }

    /**
     * @return {latitude, longitude} in WGS-84; the offset is taken at the estimated WGS-84 point
     */
    public static double[] gcj02_To_Gps84(double lat, double lon) {
        if (outOfChina(lat, lon)) {
            return new double[]{lat, lon};
        }
        double[] d = delta(lat, lon);
        // The forward offset is defined at a WGS-84 point, so it is evaluated again at the first
        // estimate lat - dLat, lon - dLon; the result is an approximation, not an exact inverse.
        d = delta(lat - d[0], lon - d[1]);
        return new double[]{lat - d[0], lon - d[1]};
    }

    /**
     * Great-circle distance in metres.
     */
    public static double getDistance(LatLng start, LatLng end) {
        return distance(start.latitude, start.longitude, end.latitude, end.longitude);
    }

    public static double getDistance(com.google.android.gms.maps.model.LatLng start,
                                     com.google.android.gms.maps.model.LatLng end) {
        return distance(start.latitude, start.longitude, end.latitude, end.longitude);
    }

    private static double distance(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        // Haversine: h is the squared half-chord between the points, and 2R·asin(√h) is the arc
        // length on a sphere of radius EARTH_RADIUS.
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.sqrt(h));
    }

    private static boolean outOfChina(double lat, double lon) {
        // A rectangle, not a country outline: every point inside it gets the offset, including
        // points in neighbouring countries, and points exactly on an edge count as inside.
        return lon < 72.004 || lon > 137.8347 || lat < 0.8293 || lat > 55.8271;
    }

    /**
     * The GCJ-02 offset {dLat, dLon} in degrees at a point.
     */
    private static double[] delta(double lat, double lon) {
        // Both series take the point's offset from longitude 105 and latitude 35 as x and y.
        double dLat = transformLat(lon - 105.0, lat - 35.0);
        double dLon = transformLon(lon - 105.0, lat - 35.0);
        double radLat = Math.toRadians(lat);
        double magic = 1 - EE * Math.sin(radLat) * Math.sin(radLat);
        double sqrtMagic = Math.sqrt(magic);
        // The series values are turned into degrees by dividing by the curvature radii at this
        // latitude: the meridian radius A(1-EE)/(1-EE·sin²)^1.5 for latitude, and the parallel
        // radius A/√(1-EE·sin²) times cos(lat) for longitude.
        dLat = (dLat * 180.0) / ((A * (1 - EE)) / (magic * sqrtMagic) * Math.PI);
        dLon = (dLon * 180.0) / (A / sqrtMagic * Math.cos(radLat) * Math.PI);
        return new double[]{dLat, dLon};
    }

    private static double transformLat(double x, double y) {
        double ret = -100.0 + 2.0 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(y * Math.PI) + 40.0 * Math.sin(y / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (160.0 * Math.sin(y / 12.0 * Math.PI) + 320 * Math.sin(y * Math.PI / 30.0)) * 2.0 / 3.0;
        return ret;
    }

    private static double transformLon(double x, double y) {
        double ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x));
        ret += (20.0 * Math.sin(6.0 * x * Math.PI) + 20.0 * Math.sin(2.0 * x * Math.PI)) * 2.0 / 3.0;
        ret += (20.0 * Math.sin(x * Math.PI) + 40.0 * Math.sin(x / 3.0 * Math.PI)) * 2.0 / 3.0;
        ret += (150.0 * Math.sin(x / 12.0 * Math.PI) + 300.0 * Math.sin(x / 30.0 * Math.PI)) * 2.0 / 3.0;
        return ret;
    }
}
