// Stand-in for Google Maps' Circle (Google Play services are missing on this host): a circle on the in-memory map.
package com.google.android.gms.maps.model;

public final class Circle {
    private final CircleOptions options;
    private LatLng center;

    public Circle(CircleOptions options) {
        this.options = options;
        this.center = options.center;
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }
}
