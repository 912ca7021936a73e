/*
 * Callback through which CheckConnectivity delivers each reachability result.
 */
package com.zalvinix.jsnunez87.interfaztablet.CheckInternetConnection;

public interface OnInternetConnectionListener {

    void onInternetConnectionListener(boolean tieneConexion);
}
