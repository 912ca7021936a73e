/*
 * Stand-in for Google Play services' ConnectionResult. Play services and their app don't run here
 * (see README): the stand-in client always connects, so no failure is ever reported.
 */
package com.google.android.gms.common;

public class ConnectionResult {

    public static final int SUCCESS = 0;

    public boolean hasResolution() {
        return false;
    }
}
