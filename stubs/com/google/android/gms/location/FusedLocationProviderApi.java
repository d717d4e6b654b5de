// Stand-in for Google Play services' fused location (a host program on the device): hands on to
// android.location.LocationManager. The last location is the newest last known fix of the
// enabled providers; updates come from every provider but the passive one, on the calling
// thread's looper, until removed or until the request expires.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FusedLocationProviderApi {

    private static class Updates {
        final List<android.location.LocationListener> forwarders = new ArrayList<android.location.LocationListener>();
        final Handler handler = new Handler(Looper.getMainLooper());
        Runnable expiry;
    }

    private final Map<LocationListener, Updates> mUpdates = new HashMap<LocationListener, Updates>();

    public Location getLastLocation(GoogleApiClient client) {
        LocationManager manager = getLocationManager(client);
        Location last = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (last == null || location.getTime() > last.getTime())) {
                last = location;
            }
        }
        return last;
    }

    /**
     * A listener holds one request; a new request replaces its old one.
     */
    public void requestLocationUpdates(final GoogleApiClient client, LocationRequest request, final LocationListener listener) {
        removeLocationUpdates(client, listener);
        LocationManager manager = getLocationManager(client);
        Updates updates = new Updates();
        // LocationManager keeps one provider per listener, so each provider gets its own forwarder.
        for (String provider : manager.getAllProviders()) {
            if (!LocationManager.PASSIVE_PROVIDER.equals(provider)) {
                android.location.LocationListener forwarder = new android.location.LocationListener() {
                    @Override
                    public void onLocationChanged(Location location) {
                        listener.onLocationChanged(location);
                    }
                };
                updates.forwarders.add(forwarder);
                manager.requestLocationUpdates(provider, request.getInterval(), 0, forwarder);
            }
        }
        if (request.getExpirationDuration() != Long.MAX_VALUE) {
            updates.expiry = new Runnable() {
                @Override
                public void run() {
                    removeLocationUpdates(client, listener);
                }
            };
            updates.handler.postDelayed(updates.expiry, request.getExpirationDuration());
        }
        mUpdates.put(listener, updates);
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        Updates updates = mUpdates.remove(listener);
        if (updates != null) {
            LocationManager manager = getLocationManager(client);
            for (android.location.LocationListener forwarder : updates.forwarders) {
                manager.removeUpdates(forwarder);
            }
            if (updates.expiry != null) {
                updates.handler.removeCallbacks(updates.expiry);
            }
        }
    }

    private static LocationManager getLocationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
