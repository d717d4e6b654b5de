// Stand-in for Google Play services' fused location (a host program on the device): the values
// of a request for location updates.
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;

    private long mInterval;
    // Long.MAX_VALUE: the request never expires.
    private long mExpirationDuration = Long.MAX_VALUE;
    private int mPriority = PRIORITY_BALANCED_POWER_ACCURACY;

    public LocationRequest setInterval(long millis) {
        mInterval = millis;
        return this;
    }

    public long getInterval() {
        return mInterval;
    }

    /**
     * Counted from the requestLocationUpdates call.
     */
    public LocationRequest setExpirationDuration(long millis) {
        mExpirationDuration = millis;
        return this;
    }

    public long getExpirationDuration() {
        return mExpirationDuration;
    }

    public LocationRequest setPriority(int priority) {
        mPriority = priority;
        return this;
    }
}
