// Stand-in for Google Maps' Polyline (Google Play services are missing on this host): a line on the in-memory map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final PolylineOptions options;
    private final List<Polyline> map;
    private List<LatLng> points;

    // map: the owning map's polyline list, which remove() takes this line out of.
    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.options = options;
        this.map = map;
        this.points = new ArrayList<>(options.points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void remove() {
        map.remove(this);
    }
}
