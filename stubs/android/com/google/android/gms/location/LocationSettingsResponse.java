/* Stand-in for Google Play services' LocationSettingsResponse (see SettingsClient). */
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
