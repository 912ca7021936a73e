/*
 * Receives Firebase Cloud Messaging data messages and uses the payload's "title" entry as a
 * command name. "battery" writes the current battery percentage to the Firebase Realtime Database,
 * under a route built from values stored in "MyPrefsFile". "location", "updateconfig" and
 * "finrecorrido" call the static location service held by MainActivity, and each of these three
 * catches and logs any exception. Any other title is shown to the user as a notification with that
 * text.
 */
package com.zalvinix.jsnunez87.interfaztablet.FCM;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvinix.jsnunez87.interfaztablet.MainActivity;
import com.zalvinix.jsnunez87.interfaztablet.R;

import java.util.Map;

public class MyFcmListenerService extends FirebaseMessagingService {

    private static final String TAG = "MyGcmListenerService";

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Only the data map is read; a message's notification part, if any, plays no role in
        // choosing the command.
        Map data = remoteMessage.getData();

        Log.d(TAG, "Data: " + data.toString());

        // A payload with no "title" names no command and is left alone.
        String key = (String) data.get("title"); // aqui va el nombre del comando
        if (key == null) return;

        // A switch on a String compares with equals, so names are case-sensitive. For example,
        // "Battery" matches no case and falls to default, where it is shown as notification text.
        switch (key){
            case "battery":
                checkBatteryState();
                break;
            case "location":
                forceLocation();
                break;
            case "updateconfig":
                forceUpdateConfig();
                break;
            case "finrecorrido":
                forceEndTravel();
                break;
            default:
                showNotification(key);
        }

    }

    /**
     * Does nothing unless all three route values are present in preferences, because each one is a
     * segment of the database path below.
     */
    private void checkBatteryState() {

        SharedPreferences prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        String idColegio = prefs.getString("SERV_IDCOLEGIO", null);
        String idRuta = prefs.getString("SERV_IDRUTA", null);
        String rutaAmPm = prefs.getString("SERV_RUTAAMPM", null);

        if(idColegio != null && idRuta != null && rutaAmPm!= null) {

            // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns
            // the last battery intent without subscribing to later updates.
            Intent batteryIntent = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            int rawlevel = batteryIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // The cast to float prevents integer division. For example, rawlevel 45 and scale 50
            // give 45 / 50.0 * 100 = 90.0.
            float batteryLevel = rawlevel / (float) scale * 100;

            Log.d(TAG, "Battery: " + batteryLevel);

            FirebaseDatabase firebaseDatabase = FirebaseDatabase.getInstance();
            // Path is idColegio/GPS/rutaAmPm/idRuta/LastLatLong/Battery, and setValue overwrites
            // whatever level was stored there before.
            DatabaseReference gpsDatabaseReference = firebaseDatabase.getReference().child(idColegio).child("GPS").child(rutaAmPm).child(idRuta).child("LastLatLong").child("Battery");
            gpsDatabaseReference.setValue(batteryLevel);

        }


    }

    /**
     * Used for any unrecognised command name; the name itself becomes the notification text, and a
     * tap opens MainActivity.
     */
    private void showNotification(String message){

        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // With FLAG_ONE_SHOT the pending intent can be sent only once, so tapping the notification
        // launches MainActivity a single time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_stat_bus_negro)
                .setContentTitle("Bus esCool")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setColor(getResources().getColor(R.color.background_actionbar))
                .setVibrate(new long[] { 1000, 1000});


        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each new notification replace the one already shown instead of
        // adding another.
        notificationManager.notify(0, notificationBuilder.build());
    }

    private void forceLocation() {

        // mLocationService is a static on MainActivity. Any exception here, including a null
        // service, is logged, and the command has no effect.
        try {
            // Requests an immediate location update first, then (re)starts periodic updates on the
            // same service.
            MainActivity.mLocationService.forceLocationUpdate("-", false);
            MainActivity.mLocationService.startLocationUpdates();
        } catch (Exception e){
            Log.e(TAG, "location command failed", e);
        }
    }

    private void forceEndTravel() {

        try {
            MainActivity.mLocationService.forceEndTravel();
        } catch (Exception e){
            Log.e(TAG, "finrecorrido command failed", e);
        }
    }

    private void forceUpdateConfig() {

        try {
            // Asks the service's current route object to reload its configuration; a missing
            // service or route ends up in the catch below.
            MainActivity.mLocationService.ruta.getConfigurationProperties();
        } catch (Exception e){
            Log.e(TAG, "updateconfig command failed", e);
        }
    }
}
