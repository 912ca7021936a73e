package com.zalvinix.jsnunez87.interfaztablet.FCM;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;

/**
 * Service used by InstanceID API
 * <p/>
 * This class extends IntentService, allowing to get the Token off the main thread,
 * so it doesn't block the UI.
 */
public class RegistrationIntentService extends IntentService {

    // Tag used on log messages
    private static final String TAG = "RegIntentService";

    private static final String[] TOPICS = {"global"};

    // Default constructor
    public RegistrationIntentService() {
        super(TAG);
    }

    /**
     * Runs on the IntentService worker thread. The token goes to "MyPrefsFile", while the sent
     * flag goes to the default preferences file.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        try {
            // [START refresh_token]
            String token = FirebaseInstanceId.getInstance().getToken();
            updateTokenInLocalStorage(token);
            // The flag is false on success as well as on failure.
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
            // [END refresh_token]

        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
            sharedPreferences.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false).apply();
        }
        // Notify UI that registration has completed, so the progress indicator can be hidden.
        Intent registrationComplete = new Intent(QuickstartPreferences.REGISTRATION_COMPLETE);
        // Sent whether or not the token fetch succeeded, and delivered only within this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationComplete);
    }

    /**
     * getToken can return null before a token exists, and that value is what gets stored here.
     */
    private void updateTokenInLocalStorage(String idToken) {
        getSharedPreferences("MyPrefsFile", MODE_PRIVATE).edit()
                .putString(Ctes.LOCAL_TOKEN, idToken)
                .apply();
    }
}
