// Stand-in for Google Maps (a renderer): a marker on a GoogleMap, with its id ("m0", "m1", ...),
// position and title. Showing its info window asks the map's InfoWindowAdapter for the view, which
// is not drawn.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

    private final GoogleMap mMap;
    private final String mId;
    private final LatLng mPosition;
    private final String mTitle;
    private boolean mInfoWindowShown;

    public Marker(GoogleMap map, String id, MarkerOptions options) {
        mMap = map;
        mId = id;
        mPosition = options.getPosition();
        mTitle = options.getTitle();
    }

    public String getId() {
        return mId;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public String getTitle() {
        return mTitle;
    }

    /**
     * The adapter's window is asked for first, then its contents.
     */
    public void showInfoWindow() {
        GoogleMap.InfoWindowAdapter adapter = mMap.getInfoWindowAdapter();
        if (adapter != null && adapter.getInfoWindow(this) == null) {
            adapter.getInfoContents(this);
        }
        mInfoWindowShown = true;
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }
}
