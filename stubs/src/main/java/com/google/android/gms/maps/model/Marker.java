// Stand-in for Google Maps' Marker (Google Play services are missing on this host): a marker on the in-memory map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Marker {
    private final MarkerOptions options;
    private final List<Marker> map;
    private LatLng position;

    // map: the owning map's marker list, which remove() takes this marker out of.
    public Marker(MarkerOptions options, List<Marker> map) {
        this.options = options;
        this.map = map;
        this.position = options.position;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void remove() {
        map.remove(this);
    }
}
