// Stand-in for the AMap SDK's Polyline (its native map library can't load on this host): a line on the in-memory map.
package com.amap.api.maps.model;

import java.util.List;

public final class Polyline {
    private final List<Polyline> map;
    private PolylineOptions options;

    // map: the owning map's polyline list, which remove() takes this line out of.
    public Polyline(PolylineOptions options, List<Polyline> map) {
        this.options = options;
        this.map = map;
    }

    public void setOptions(PolylineOptions options) {
        this.options = options;
    }

    public void remove() {
        map.remove(this);
    }
}
