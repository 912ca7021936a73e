/*
 * Stand-in for Google Play services' LocationServices. The fused location provider lives in the
 * Play services app, which doesn't run here: this one hands each listener the fixes that
 * android.location.LocationManager's GPS provider gets, and the settings check always passes.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;

public class LocationServices {

    public static final Api API = new Api();

    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    public static SettingsClient getSettingsClient(Context context) {
        return new SettingsClient();
    }

    public static class FusedLocationProviderApi {

        private final Map<LocationListener, android.location.LocationListener> relays = new HashMap<>();

        public void requestLocationUpdates(GoogleApiClient client, LocationRequest request, LocationListener listener) {
            removeLocationUpdates(client, listener);
            android.location.LocationListener relay = listener::onLocationChanged;
            relays.put(listener, relay);
            locationManager(client).requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, relay, Looper.getMainLooper());
        }

        /** Like the real API, it needs a connected client; requestLocationUpdates calls it first. */
        public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
            if (!client.isConnected()) throw new IllegalStateException("The GoogleApiClient is not connected");
            android.location.LocationListener relay = relays.remove(listener);
            if (relay != null) locationManager(client).removeUpdates(relay);
        }

        private static LocationManager locationManager(GoogleApiClient client) {
            return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
        }
    }
}
