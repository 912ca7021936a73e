/*
 * Stand-in for Crashlytics (not served here). crash() crashes the app, as the real one does for
 * testing its crash reports; there is no report service to send them to.
 */
package com.crashlytics.android;

public class Crashlytics {

    private static final Crashlytics INSTANCE = new Crashlytics();

    public static Crashlytics getInstance() {
        return INSTANCE;
    }

    public void crash() {
        throw new RuntimeException("This is a crash");
    }
}
