// Stand-in for the AMap SDK's MarkerOptions (its native map library can't load on this host): marker settings, each setter returns this.
package com.amap.api.maps.model;

/**
 * Settings sit in package-private fields with no getters, unlike AMap's MarkerOptions, which has
 * getPosition, getTitle and the like.
 */
public final class MarkerOptions {
    LatLng position;
    String title;
    float zIndex;
    boolean visible = true;
    BitmapDescriptor icon;
    float rotateAngle;
    float anchorU = 0.5f;
    float anchorV = 1f;
    boolean flat;

    public MarkerOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions rotateAngle(float rotateAngle) {
        this.rotateAngle = rotateAngle;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions setFlat(boolean flat) {
        this.flat = flat;
        return this;
    }
}
