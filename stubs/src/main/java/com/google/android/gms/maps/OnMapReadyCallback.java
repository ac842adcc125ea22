// Stand-in for Google Maps' OnMapReadyCallback (Google Play services are missing on this host).
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
