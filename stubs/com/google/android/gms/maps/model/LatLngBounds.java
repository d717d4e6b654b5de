// Stand-in for Google Maps (a renderer): a rectangle of latitude and longitude from its south-west
// to its north-east corner; it may cross the 180th meridian (west > east).
package com.google.android.gms.maps.model;

public final class LatLngBounds {

    public static final class Builder {
        private LatLngBounds mBounds;

        public Builder include(LatLng point) {
            mBounds = (mBounds == null) ? new LatLngBounds(point, point) : mBounds.including(point);
            return this;
        }

        /**
         * Throws IllegalStateException when no point was included.
         */
        public LatLngBounds build() {
            if (mBounds == null) {
                throw new IllegalStateException("no included points");
            }
            return mBounds;
        }
    }

    public final LatLng southwest;
    public final LatLng northeast;

    public LatLngBounds(LatLng southwest, LatLng northeast) {
        this.southwest = southwest;
        this.northeast = northeast;
    }

    /**
     * The smallest bounds holding these bounds and the point; longitude grows on the side that
     * needs fewer degrees.
     */
    public LatLngBounds including(LatLng point) {
        double south = Math.min(southwest.latitude, point.latitude);
        double north = Math.max(northeast.latitude, point.latitude);
        double west = southwest.longitude;
        double east = northeast.longitude;
        if (degreesEast(west, point.longitude) > degreesEast(west, east)) {
            if (degreesEast(east, point.longitude) <= degreesEast(point.longitude, west)) {
                east = point.longitude;
            } else {
                west = point.longitude;
            }
        }
        return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
    }

    public LatLng getCenter() {
        return new LatLng((southwest.latitude + northeast.latitude) / 2,
                southwest.longitude + degreesEast(southwest.longitude, northeast.longitude) / 2);
    }

    // Degrees travelled going east from one longitude to another, 0..360.
    private static double degreesEast(double from, double to) {
        return ((to - from) % 360 + 360) % 360;
    }
}
