/* Stand-in for Google Play services' Status, the result type a ResultCallback names. */
package com.google.android.gms.common.api;

public final class Status {
}
