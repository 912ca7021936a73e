/*
 * Stand-in for FirebaseApp. Firebase's client libraries are not used here (see README): the
 * stand-ins need no setup, so initializing only hands back the one app.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static final FirebaseApp INSTANCE = new FirebaseApp();

    public static FirebaseApp initializeApp(Context context) {
        return INSTANCE;
    }
}
