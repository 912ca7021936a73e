/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessagingService. Messages come from Google's
 * servers through Play services, neither of which runs here: whoever plays the host (a test or
 * a try) builds a RemoteMessage and calls onMessageReceived.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
