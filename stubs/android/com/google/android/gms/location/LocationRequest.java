/*
 * Stand-in for Google Play services' LocationRequest. The stand-in fused provider relays every
 * GPS fix as it comes (see LocationServices), so the settings are taken and not used.
 */
package com.google.android.gms.location;

public class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    public LocationRequest setInterval(long millis) {
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        return this;
    }

    public LocationRequest setPriority(int priority) {
        return this;
    }
}
