// Stand-in for the AMap SDK's Circle (its native map library can't load on this host): a circle on the in-memory map.
package com.amap.api.maps.model;

public final class Circle {
    private static final double EARTH_RADIUS_M = 6371000;
    private final CircleOptions options;
    private LatLng center;

    public Circle(CircleOptions options) {
        this.options = options;
        this.center = options.center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    // True when the great-circle (haversine) distance from the centre is at most the radius in metres.
    public boolean contains(LatLng point) {
        double dLat = Math.toRadians(point.latitude - center.latitude);
        double dLng = Math.toRadians(point.longitude - center.longitude);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(center.latitude))
                * Math.cos(Math.toRadians(point.latitude)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1, Math.sqrt(a))) <= options.radius;
    }
}
