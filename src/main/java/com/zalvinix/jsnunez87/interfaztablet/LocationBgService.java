/*
 * Runs a started and bound foreground service that receives fused location fixes from Google Play
 * services, filters them by implied speed, acceleration and accuracy, accumulates travelled
 * distance, and while logging is enabled writes each accepted fix to Firebase Realtime Database
 * under school, GPS, travel type and route. Control runs from onCreate, which builds the client,
 * to onStartCommand, which connects, to onConnected, which registers for updates, then through
 * onLocationChanged to saveLocationInFB and registerDataLogInFb. Each log also updates the Status
 * and LastLatLong nodes, keeps a local database copy until Firebase confirms it, and can fall back
 * to an HTTP request. Trip state is mirrored in SharedPreferences so a START_STICKY restart can
 * resume it, and Ruta's checks decide when endTravel stops updates.
 */
package com.zalvinix.jsnunez87.interfaztablet;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zalvinix.jsnunez87.interfaztablet.BusClasses.LocalStudentsDb;
import com.zalvinix.jsnunez87.interfaztablet.BusClasses.Ruta;
import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;
import com.zalvinix.jsnunez87.interfaztablet.CustomClass.Coordinate;
import com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData.LocationAppDatabase;
import com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData.LocationDatabaseInitializer;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * The service instance is itself the location listener, so the same object is passed to both
 * requestLocationUpdates and removeLocationUpdates.
 */
public class LocationBgService extends Service implements
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener,
        LocationListener, ResultCallback<Status> {
    final private String TAG = "LocationBgService";
    PowerManager.WakeLock mWakeLock;
    GoogleApiAvailability googleAPI;
    private final IBinder mBinder = new LocalBinder();
    /**
     * Previous fix and its time in whole seconds; the filter measures implied speed against them,
     * and they are replaced after rejected fixes as well as accepted ones.
     */
    private Location prevLocation;
    private Long prevTime;
    public Ruta ruta;
    private Boolean servicesAvailable = false;
    protected GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    private PendingIntent mPendingIntent;
    private Intent mIntentService;
    /**
     * Set when onStartCommand asks for a connection and cleared only in onConnectionFailed and
     * onDestroy, so after a successful connect later start commands return early.
     */
    private boolean mInProgress;

    /**
     * Route identity, null until setBusParameters or initServiceVariables fills it; these values
     * form the Firebase path segments.
     */
    public String idColegio = null;
    public String idRuta = null;
    public String travelTypeString = "Rutas_AM";
    public boolean isPMTravel = false;

    public double lat = 0;
    public double lng = 0;
    /**
     * vel is in km/h, or -1 when the fix carries no speed; totalDistance is in metres.
     */
    public double vel = 0;
    public double totalDistance = 0;

    /**
     * Last accepted fix with a non-zero latitude; every log record and the HTTP fallback send
     * these, not lat/lng.
     */
    private double lastValidLat = 0;
    private double lastValidLng = 0;
    /**
     * lastLogTime is the local-offset timestamp of the latest log attempt; lastSuccessLogTime is
     * that of the last write Firebase confirmed, and 0 disables the backup check.
     */
    private Long lastLogTime = new Long(0);
    private Long lastSuccessLogTime = new Long(0);


    /**
     * "-" marks a plain position log; any other value is an event such as a stop or the end of the
     * trip.
     */
    public String currentLogStatus = "-";
    public String statusButtonState = "-";


    public int progress = 0;
    public int lastProgress = 0;

    /**
     * Filled by registerTravelInformation; all three must be non-empty before they are attached to
     * records.
     */
    private String driverId = "";
    private String aarId = "";
    private String vehicleId = "";



    /**
     * Whether the "Start" log has been written for this trip; it is persisted under
     * KEY_STARTWASLOGGED when Start is sent.
     */
    boolean startWasSent = false;
    boolean logIsAvailable = false;
    /**
     * Changed only by the .info/connected listener; while false, getLastLogTime reports -1.
     */
    boolean isConnectedToFb = true;

    /**
     * countSameLatLong counts consecutive accepted fixes with an unchanged longitude;
     * countLowAccuracy counts consecutive rejected fixes. Both can trigger restartLocationUpdates.
     */
    int countSameLatLong = 0;
    int countLowAccuracy = 0;
    boolean busIsStuck = false;

    int showTurnOnGPSTimes = 0;


    /**
     * The first ID is used before Android O and the second with the channel-based notification.
     */
    final int ONGOING_NOTIFICATION_ID = 2;
    final int ONGOING_NOTIFICATION_ID2 = 3;

    /**
     * Taken from MainActivity's static reference when the service object is constructed; if that
     * is null, the log methods create the root reference lazily.
     */
    DatabaseReference firebase = MainActivity.firebase;
    /**
     * Milliseconds the default time zone is ahead of UTC, computed once here; adding it makes
     * timestamps read as local wall-clock time.
     */
    private int offsetFromUtc;

    /**
     * Returns the LocalBinder so in-process clients can reach this instance through getService.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        googleAPI = GoogleApiAvailability.getInstance();
        mInProgress = false;
        mIntentService = new Intent(this, LocationBgService.class);
        mPendingIntent = PendingIntent.getService(this, 1, mIntentService, PendingIntent.FLAG_UPDATE_CURRENT);
        // googleAPI must be set before this check; its result decides whether onStartCommand ever
        // connects.
        servicesAvailable = servicesConnected();
        FirebaseApp.initializeApp(this);
        // Also creates mLocationRequest, which onConnected and locationChecker need.
        buildGoogleApiClient();

        offsetFromUtc = TimeZone.getDefault().getOffset(System.currentTimeMillis());

        // idColegio is still null at creation, so this call returns at once.
        saveConnectionStatusInFB("Service Created");

    }


    /**
     * Listens to the .info/connected path, which Firebase updates whenever the client's connection
     * to the backend changes, and mirrors that state into isConnectedToFb.
     */
    private void checkFBconection() {
        DatabaseReference connectedRef = FirebaseDatabase.getInstance().getReference(".info/connected");
        connectedRef.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                boolean connected = snapshot.getValue(Boolean.class);
                if (connected) {
                    Log.d("FirebaseLocation", "connected");
                    isConnectedToFb = true;
                    saveConnectionStatusInFB("FB-Connected");
                } else {
                    Log.d("FirebaseLocation", "not connected");
                    isConnectedToFb = false;
                    saveConnectionStatusInFB("FB-Not-Connected");

                }
            }

            @Override
            public void onCancelled(DatabaseError error) {
                System.err.println("Listener was cancelled");
            }
        });
    }

    /**
     * Only a SUCCESS result counts. Missing, disabled or outdated Play services give false, and
     * onStartCommand then never connects the client.
     */
    private boolean servicesConnected() {
        int resultCode = googleAPI.isGooglePlayServicesAvailable(this);
        if (ConnectionResult.SUCCESS == resultCode) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Requests location updates from the FusedLocationApi, only when the fine or the coarse
     * location permission is granted.
     */
    @SuppressWarnings({"MissingPermission"})
    public void startLocationUpdates() {
        Log.i(TAG, "Started Location Updates");
        // Either permission is enough; with neither, the method returns silently and no fixes ever
        // arrive.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
            saveConnectionStatusInFB("Start-LocationUpdate");
        } else {
            return;
        }
    }


    /**
     * Removes location updates from the FusedLocationApi.
     */
    protected void stopLocationUpdates() {
        Log.i(TAG, "Stopped Location Updates");
        saveConnectionStatusInFB("Stop-LocationUpdate");

        // Only a connected client has updates to remove; a client that isn't connected throws.
        if (mGoogleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
        stopForeground(true);
    }

    /**
     * Asks for high-accuracy fixes about every 5 s and accepts them no faster than every 4.5 s.
     * The checks in onLocationChanged assume gaps of about this size.
     */
    protected void createLocationRequest() {
        Log.i(TAG, "createLocationRequest()");
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(5 * 1000);
        mLocationRequest.setFastestInterval(4500);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // A partial wake lock keeps the CPU running with the screen off. It is created once and
        // acquired only when not held, because a reference-counted lock acquired twice would need
        // two releases.
        PowerManager mgr = (PowerManager) this.getSystemService(Context.POWER_SERVICE);
        if (mWakeLock == null) {
            mWakeLock = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "aWakeLock");
        }
        if (!mWakeLock.isHeld()) {
            mWakeLock.acquire();
        }

        // Returns without the rest (restore, Ruta, notification) when Play services are
        // unavailable, the client is already connected or a connect is pending. Only the first
        // effective start reinitialises the trip.
        if (!servicesAvailable || mGoogleApiClient.isConnected() || mInProgress)
            return START_STICKY;

        // Because the return above leaves the client disconnected, the first operand is true and
        // this branch always runs.
        if (!mGoogleApiClient.isConnected() || !mGoogleApiClient.isConnecting() && !mInProgress) {
            Log.d(TAG, "Location Client not connected, connecting...");
            mInProgress = true;
            mGoogleApiClient.connect();
        }
        Log.d(TAG, "Location Client: onStartCommand");
        Ctes.showToast(this, "Empezando Localizaci\u00f3n");
        saveConnectionStatusInFB("Service-Start");
        // Restores the persisted ids before Ruta is built, so a restarted service rebuilds the
        // same route.
        initServiceVariables();
        ruta = new Ruta(this, idColegio, idRuta);

        showUserLocationService();
        return START_STICKY;
    }

    /**
     * Tapping the notification opens MainActivity. On Android O and later the notification built
     * here is not used, and startMyOwnForeground posts a channel-based one instead.
     */
    private void showUserLocationService() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        Notification notification = new Notification.Builder(this)
                .setContentTitle(getText(R.string.service_tittle_notification))
                .setContentText(getText(R.string.service_message_notification))
                .setSmallIcon(R.drawable.icon_bus_notification)
                .setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo))
                .setContentIntent(pendingIntent)
                .setTicker(getText(R.string.service_message_notification))
                .build();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startMyOwnForeground();
        } else {
            startForeground(ONGOING_NOTIFICATION_ID, notification);
        }
    }

    /**
     * Registers a silent channel (IMPORTANCE_NONE, minimum priority) and posts the ongoing
     * notification on it. Creating a channel whose ID already exists does not create a duplicate,
     * so repeated restarts are harmless.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground(){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String NOTIFICATION_CHANNEL_ID = "com.zalvinix";
            String channelName = "LocationBgServiceBS";
            NotificationChannel chan = new NotificationChannel(NOTIFICATION_CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_NONE);
            chan.setLightColor(R.color.busescool_azul);
            chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(chan);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID);
            Notification notification = notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.drawable.icon_bus_notification)
                    .setContentTitle(getText(R.string.service_message_notification))
                    .setPriority(NotificationCompat.PRIORITY_MIN)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            startForeground(ONGOING_NOTIFICATION_ID2, notification);
        }
    }

    // Builds a GoogleApiClient. Uses the addApi() method to request the LocationServices API.
    protected synchronized void buildGoogleApiClient() {
        Log.i(TAG, "Building GoogleApiClient");

        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
        createLocationRequest();
    }

    @Override
    public void onDestroy() {
        mInProgress = false;
        // Releases the lock taken in onStartCommand; nulling it lets a later start build a fresh
        // one.
        if (mWakeLock != null) {
            mWakeLock.release();
            mWakeLock = null;
        }
        Log.d(TAG, "Location Client: ON DESTROY");
        saveConnectionStatusInFB("Service-Destroy");
        super.onDestroy();
        // stopLocationUpdates removes updates only while the client is connected, so it must run
        // before disconnect.
        stopLocationUpdates();
        mGoogleApiClient.disconnect();
    }

    /**
     * Runs after every successful connect: the first one, those from onConnectionSuspended and
     * those from restartLocationUpdates. Each of them registers for updates again.
     */
    @Override
    public void onConnected(Bundle bundle) {
        startLocationUpdates();
    }

    public GoogleApiClient getCurrentGoogleApi() {
        if (mGoogleApiClient == null) {
            buildGoogleApiClient();
        }
        return mGoogleApiClient;
    }

    /**
     * Clearing mInProgress lets the next onStartCommand try to connect again; no reconnect is
     * started here.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        mInProgress = false;
        saveConnectionStatusInFB("Location-FailedConnection");
        Log.d(TAG, "Location Client: ON CONNECTION FAILED");
        connectionResult.hasResolution();
        buildGoogleApiClient();
    }

    @Override
    public void onConnectionSuspended(int i) {
        Log.d(TAG, "Location Client: ON CONNECTED");
        saveConnectionStatusInFB("Location-Suspended");
        // Reconnects at once; onConnected then registers for updates again.
        mGoogleApiClient.connect();
    }

    /**
     * Accepted fixes update position, speed, stuck detection and, while logging is on, Firebase
     * and the route checks. Rejected fixes only advance the previous-fix reference and count
     * toward a restart.
     */
    @Override
    public void onLocationChanged(Location location) {
        Log.d(TAG, "Location Receiver [Location Changed]: " + location.getLatitude() + ", " + location.getLongitude());
        Long currentTime = System.currentTimeMillis() / 1000;
        if (checkIfNewLocationIsFunctional(location, currentTime)) {
            prevLocation = location;
            prevTime = currentTime;
            countLowAccuracy = 0;

            lat = location.getLatitude();
            lng = location.getLongitude();


            // A latitude of exactly 0 is treated as no fix, so the last valid coordinates and the
            // stuck counter are left unchanged.
            if (lat != 0) {
                // Only longitude is compared. Twenty-five identical values in a row trigger a
                // restart, and resetting the counter to 10 means 15 more identical fixes trigger
                // the next one.
                if (lng == lastValidLng) {
                    countSameLatLong++;
                } else {
                    countSameLatLong = 0;
                }
                lastValidLat = lat;
                lastValidLng = lng;
            }

            Log.d("LocationLat", "SameLong" + String.valueOf(countSameLatLong));

            if (location.hasSpeed()) {
                // Reported speed is in m/s; 10 m/s becomes 36 km/h.
                vel = location.getSpeed() * 3.6;
            } else {
                vel = -1;
            }

            if (logIsAvailable) {
                saveLocationInFB(currentLogStatus);

                if (ruta != null) {

                    //Revisa cercania con las casas
                    String tipoRecorrido = "cerca_casa_" + travelTypeString.toLowerCase();
                    ruta.checkForCloseStops(lat, lng, tipoRecorrido);
                    // When every student is done, progress is forced to 100; a PM trip ends here
                    // without waiting to reach the school.
                    if (ruta.allStudentsCompleted) {
                        setTravelProgress(100);

                        if (travelTypeString.equals("Rutas_PM")) {
                            endTravel(); //IF bus is in PM, finalize travel and log if arrived to destination
                        }
                    }

                    // The trip also ends when, past 90% progress or with every student done, the
                    // fix falls inside the school area.
                    if (progress > 90 || ruta.allStudentsCompleted) {
                        if (ruta.isInSchool(new Coordinate(lat, lng))) {
                            endTravel();
                        }
                    }


                } else {
                    // Created lazily; route checks begin with the next accepted fix.
                    ruta = new Ruta(this, idColegio, idRuta);
                }
            }

            if (countSameLatLong >= 25) {
                saveConnectionStatusInFB("Pegada-Rest-Location-Request");
                restartLocationUpdates();
                Ctes.showToastShort(this, "restarting");
                countSameLatLong = 10;
            }

        } else {
            // A rejected fix still becomes the reference, so one bad fix does not make every later
            // fix look like a jump. Eleven rejections in a row (count > 10) restart updates.
            prevLocation = location;
            prevTime = currentTime;
            countLowAccuracy++;
            if (countLowAccuracy > 10) {
                countLowAccuracy = 0;
                restartLocationUpdates();
            }
        }
        return;
    }

    /**
     * The first fix only seeds the reference and is rejected. After that, a fix is rejected when
     * acceleration is at least 2 m/s² or implied speed is at least 32.5 m/s (117 km/h). Otherwise
     * it is accepted when its accuracy is within ruta.limitAccuracyMeters. Example: 150 m in 5 s
     * is 30 m/s and passes; 200 m in 5 s is 40 m/s and is rejected.
     */
    private boolean checkIfNewLocationIsFunctional(Location location, Long currentTime) {
        boolean locationIsOK = false;
        float speed = 0;
        float distance = 0;
        if (prevLocation == null) {
            prevLocation = location;
            prevTime = currentTime;
            return locationIsOK;
        } else {
            distance = prevLocation.distanceTo(location);
            // Elapsed time is in whole seconds. Two fixes in the same second give 0, and float
            // division then yields Infinity or NaN; NaN fails every comparison below.
            float timeElapsed = (currentTime - prevTime);
            speed = (distance) / timeElapsed; // metros por segundo
            // A missing speed counts as -1. A previous fix without speed followed by one at 9 m/s,
            // 5 s later, gives (9 + 1) / 5 = 2.0 and is rejected.
            double prevSpeed = prevLocation.hasSpeed() ? prevLocation.getSpeed() : -1;
            double currentSpeed = location.hasSpeed() ? location.getSpeed() : -1;
            double acceleration = (currentSpeed - prevSpeed) / timeElapsed;

            if (!(acceleration >= 2 || speed >= 32.5)) {
                if (speed < 0.2) {
                    if (!(location.getAccuracy() > ruta.limitAccuracyMeters)) {
                        locationIsOK = true;
                    }
                } else if (!(location.getAccuracy() > ruta.limitAccuracyMeters)) {
                    locationIsOK = true;
                }
            }
        }

        // Very slow movements are accepted but do not add to the travelled distance
        distance = speed >= 0.2 && locationIsOK ? distance : 0;
        if (locationIsOK) {
            totalDistance += distance;
            // The distance is persisted on every accepted fix, so a restart loses at most the
            // unrounded part.
            saveTotalDistance();
        }
        return locationIsOK;
    }

    /**
     * Stored rounded to whole metres; initServiceVariables reads it back as an int.
     */
    private void saveTotalDistance() {
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        settings.edit().putInt("KEY_TOTAL_DISTANCE", (int) Math.round(totalDistance)).apply();
    }

    @SuppressWarnings({"MissingPermission"})
    public void restartLocationUpdates() {
        // stopLocationUpdates also removes the foreground notification, which is shown again here.
        // onConnected starts updates again once the reconnect completes.
        stopLocationUpdates();
        mGoogleApiClient.disconnect();
        mGoogleApiClient.connect();
        showUserLocationService();
    }

    /**
     * Persists the route identity under the SERV_ keys that initServiceVariables restores,
     * rebuilds Ruta for the new route, and publishes the device token under that route.
     */
    public void setBusParameters(String id_colegio, String id_ruta, String amPM) {
        this.idColegio = id_colegio;
        this.idRuta = id_ruta;
        this.travelTypeString = amPM;
        // Only the exact string "Rutas_PM" counts as PM; any other value is handled as AM.
        isPMTravel = this.travelTypeString.equals("Rutas_PM");
        ruta = new Ruta(this, idColegio, idRuta);
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        settings.edit().putString("SERV_IDCOLEGIO", idColegio).apply();
        settings.edit().putString("SERV_IDRUTA", idRuta).apply();
        settings.edit().putString("SERV_RUTAAMPM", travelTypeString).apply();
        saveDeviceTokenFB(settings.getString("KEY_LOCAL_TOKEN", "NA"));
    }


    /**
     * getService is package-private, so only clients in this package can obtain the service.
     */
    public class LocalBinder extends Binder {
        LocationBgService getService() {
            return LocationBgService.this;
        }
    }

    /**
     * The route, status, log flag, progress and distance are restored only when
     * RecorridoFueIniciado is set. startWasSent is always read, so a Start already logged is not
     * sent again after a restart.
     */
    private void initServiceVariables() {
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        boolean tripWasStarted = settings.getBoolean("RecorridoFueIniciado", false);
        startWasSent = settings.getBoolean("KEY_STARTWASLOGGED", false);
        if (tripWasStarted) {
            Ctes.showToast(this, "Iniciando servicio de localizaci\u00f3n");
            this.idColegio = settings.getString("SERV_IDCOLEGIO", null);
            this.idRuta = settings.getString("SERV_IDRUTA", null);
            this.travelTypeString = settings.getString("SERV_RUTAAMPM", null);
            this.currentLogStatus = settings.getString("SERV_CURRLOGSTATUS", "-");
            this.logIsAvailable = settings.getBoolean("SERV_LOGACTIVE", false);
            this.progress = settings.getInt("KEY_TRAVEL_PROGRESS", 0);
            this.totalDistance = settings.getInt("KEY_TOTAL_DISTANCE", 0);
            this.isPMTravel = this.travelTypeString.equals("Rutas_PM");
        } else {
            Ctes.showToast(this, "Usando servicio de localizaci\u00f3n previo");
        }
    }

    /**
     * Epoch milliseconds plus the local offset: at UTC-5 the offset is -18,000,000 ms. The result
     * is also recorded as lastLogTime.
     */
    private Long getTimeStamp() {
        lastLogTime = System.currentTimeMillis() + offsetFromUtc;
        return lastLogTime;
    }

    /**
     * singleLog true clears startWasSent, so the next saveLocationInFB first writes the Start
     * sequence; false marks Start as already sent. Only logIsAvailable is persisted here.
     */
    public void setLogFbActivation(boolean activation, boolean singleLog) {
        if (singleLog) {
            startWasSent = false;
        } else {
            startWasSent = true;
        }
        this.logIsAvailable = activation;
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("SERV_LOGACTIVE", this.logIsAvailable);
        editor.apply();
    }

    public Coordinate getLastValidLocation() {
        return new Coordinate(lastValidLat, lastValidLng);
    }

    /**
     * Returns the time of the last log attempt, confirmed or not, or -1 while Firebase reports no
     * connection.
     */
    public Long getLastLogTime(){
        if(!isConnectedToFb){
            return new Long(-1);
        }
        return lastLogTime;
    }

    /**
     * Returns at once when no route is set; otherwise it only makes sure the root reference
     * exists.
     */
    public void saveConnectionStatusInFB(String DBLogStatus) {
        if (idColegio == null) {
            return;
        }
        if (firebase == null) {
            firebase = FirebaseDatabase.getInstance().getReference();
        }
    }

    /**
     * Plain "-" logs are dropped until a valid fix exists, but event statuses are sent even
     * without one. When the reference is missing, this call creates it and drops the log.
     */
    public void saveLocationInFB(String DBLogStatus) {
        if (DBLogStatus.equals("-")) {
            if (lastValidLat == 0) {
                return;
            }
        }

        if (firebase == null) {
            firebase = FirebaseDatabase.getInstance().getReference();
            return;
        } else {
            // The first log after activation writes Start, resets the status, records battery and
            // crew data, and then writes the requested status. The parameter keeps its value even
            // though currentLogStatus is reset.
            if (!startWasSent) {
                registerDataLogInFb("Start");
                currentLogStatus = "-";
                checkInitialBatteryState();
                registerTravelInformation();
                registerDataLogInFb(DBLogStatus);
            } else {
                registerDataLogInFb(DBLogStatus);
            }
        }
    }

    /**
     * Builds one record and writes it under a push key generated on the client. Plain logs get a 5
     * s timer that stores a local copy if Firebase has not answered by then; events are stored
     * locally at once. The completion handler cancels the timer and deletes the local copy by
     * timestamp.
     */
    private void registerDataLogInFb(String DBLogStatus) {
        Long currentTimeStamp = getTimeStamp();
        Map<String, Object> data = new HashMap<>();
        data.put("TimeStamp", currentTimeStamp);
        data.put("Log_Status", DBLogStatus);
        data.put("Latitud_Ruta", lastValidLat);
        data.put("Longitud_Ruta", lastValidLng);
        // Speed and distance are rounded to whole km/h and metres but stored as doubles.
        data.put("v", (double) Math.round(vel));
        data.put("d", (double) Math.round(totalDistance));

        DatabaseReference refDatabase = firebase.child(idColegio).child("GPS").child(travelTypeString).child(idRuta).child("LatLong");
        refDatabase.keepSynced(false);
        String pushKey = refDatabase.push().getKey();
        CountDownTimer timeOutLog = null;


        if (DBLogStatus.equals("-")) {
            timeOutLog = setTimeOutForLog(data, pushKey);
        } else { //A more important log has been registered, only save stops or other activities
            // This call adds progress and crew ids into the same map, so those fields also go into
            // the LatLong write below.
            storeToLocalDBStopStack(data, pushKey, DBLogStatus);
        }

        Log.d("LocationDatabase", "onPrevious: " + currentTimeStamp);

        // A final copy is needed so the anonymous listener can capture the timer.
        CountDownTimer finalTimeOutLog = timeOutLog;
        refDatabase.child(pushKey).setValue(data, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError firebaseError, DatabaseReference firebase) {
                if (firebaseError != null) {
                    Log.d(TAG, "LocationFB", firebaseError.toException());
                } else {
                    // Only confirmed writes move lastSuccessLogTime; failures leave it behind, so
                    // the gap seen by the backup check grows.
                    lastSuccessLogTime = currentTimeStamp;
                }
                Log.d("LocationDatabase", "onComplete: " + String.valueOf(currentTimeStamp));
                if (finalTimeOutLog != null) {
                    Log.d("LocationDatabase", "timeOutCancel: ");
                    finalTimeOutLog.cancel();
                }
                // Runs on success and on error alike. If the write completes after the 5 s
                // timeout, this removes the row the timer stored.
                LocationDatabaseInitializer.deleteAsync(LocationAppDatabase.getAppDatabase(LocationBgService.this), currentTimeStamp);
            }
        });
        // Persisting this flag keeps a restarted service from sending Start again.
        if (DBLogStatus.equals("Start")) {
            SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
            settings.edit().putBoolean("KEY_STARTWASLOGGED", true).apply();
            startWasSent = true;
        }
        boolean updatedSuccesful = updateStatusNodeInFb(DBLogStatus, data, pushKey);
        updateLastLocationNodeInFB(data);
        // Called before this write's confirmation arrives, so the gap is measured against earlier
        // confirmed writes.
        checkIfBackUpConnectionIsNeeded(currentTimeStamp, DBLogStatus, updatedSuccesful);
    }

    /**
     * A single 5000 ms countdown whose only job is onFinish. CountDownTimer posts through a
     * Handler on the calling thread's Looper.
     */
    private CountDownTimer setTimeOutForLog(Map<String, Object> data, String pushKey) {
        CountDownTimer timeOutLog = new CountDownTimer(5000, 5000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Log.d("LocationDatabase", "timeOutCompleted");
                LocationDatabaseInitializer
                        .populateAsync(LocationAppDatabase.getAppDatabase(LocationBgService.this),
                                data, idRuta, idColegio, travelTypeString, pushKey);
            }
        };
        timeOutLog.start();
        return timeOutLog;
    }

    /**
     * Records progress and, when all three crew ids are set, the crew, then queues the record in
     * the local database. Statuses containing ":n:" or ":s:" (any case) are student events and
     * must have at least five colon-separated fields; in "A:N:B:C:42", index 4 gives the student
     * id "42".
     */
    private void storeToLocalDBStopStack(Map<String, Object> data, String pushKey, String dBLogStatus) {
        data.put("progress", progress);

        lastProgress = progress;

        if (!this.driverId.equals("") && !this.aarId.equals("") && !this.vehicleId.equals("")) {
            data.put("driver", this.driverId);
            data.put("aar", this.aarId);
            data.put("vehicle", this.vehicleId);
        }

        Log.d("LocationDatabase", "timeOutCompleted");
        LocationDatabaseInitializer
                .populateAsync(LocationAppDatabase.getAppDatabase(LocationBgService.this),
                        data, idRuta, idColegio, travelTypeString, pushKey);

        if (dBLogStatus.toLowerCase().indexOf(":n:") != -1
                || dBLogStatus.toLowerCase().indexOf(":s:") != -1) {
            String studentId = dBLogStatus.split(":")[4];
            saveRegisterInLocalDB(studentId, pushKey, dBLogStatus, "");
        }
    }

    /**
     * Links the student's stop to the Firebase push key, with an empty sync status.
     */
    private void saveRegisterInLocalDB(String studentId, String pushKey, String dBLogStatus, String syncStatus) {
        Log.d("CustomTag", "saveRegisterInLocalDB: " + studentId + " : " + dBLogStatus);
        Ctes.getDbName(LocationBgService.this);
        LocalStudentsDb localDB = new LocalStudentsDb(this);
        localDB.updateStudentStopRegister(studentId, pushKey, dBLogStatus, syncStatus);
    }

    /**
     * Writes to the Status node only for event logs that differ from the last event saved in
     * keyLastStatusLog; the same event twice in a row returns false the second time. It reuses the
     * LatLong push key, so both entries share it.
     */
    private boolean updateStatusNodeInFb(String DBLogStatus, Map<String, Object> data, String pushKey) {
        String lastLogStatusInPreference = DBLogStatus.equals("-") ? "" : getSharedPreferences("MyPrefsFile", MODE_PRIVATE).getString("keyLastStatusLog", "");
        if (!DBLogStatus.equals("-")) {
            if (!DBLogStatus.equals(lastLogStatusInPreference)) {
                firebase.child(idColegio).child("GPS").child(travelTypeString).child(idRuta).child("Status").child(pushKey).setValue(data);
                SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
                settings.edit().putString("keyLastStatusLog", DBLogStatus).apply();
                return true;
            }
        }
        return false;
    }

    /**
     * updateChildren merges, so Battery and the crew fields already under LastLatLong are kept.
     */
    private void updateLastLocationNodeInFB(Map<String, Object> data) {
        data.put("progress", progress);
        DatabaseReference refDatabase = firebase.child(idColegio).child("GPS").child(travelTypeString).child(idRuta).child("LastLatLong");
        refDatabase.updateChildren(data);
    }


    /**
     * Logs the end through Firebase, marks KEY_END_WAS_LOGGED, stops updates along with the
     * notification, and sends the final push to everyone.
     */
    public void endTravel() {
        saveLocationInFB("FIN RECORRIDO");

        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        settings.edit().putBoolean("KEY_END_WAS_LOGGED", true).apply();

        stopLocationUpdates();
        checkForPush("final", "todos");
    }

    /**
     * Unlike endTravel, sends the end status over the HTTP path with setstatus true and persists
     * it as the current status, without writing it to Firebase here.
     */
    public void forceEndTravel() {
        setCurrentLogStatus("FIN RECORRIDO");
        forceLocationUpdate("FIN RECORRIDO", true);

        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        settings.edit().putBoolean("KEY_END_WAS_LOGGED", true).apply();

        stopLocationUpdates();
        checkForPush("final", "todos");
    }

    public void setCurrentLogStatus(String currentLogStatus) {
        this.currentLogStatus = currentLogStatus;
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("SERV_CURRLOGSTATUS", this.currentLogStatus);
        editor.apply();
    }

    public void setTravelProgress(int progress) {
        this.progress = progress;
        SharedPreferences settings = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        settings.edit().putInt("KEY_TRAVEL_PROGRESS", this.progress).apply();
    }

    @Override
    public void onResult(@NonNull Status status) {

    }

    /**
     * Skipped until one write has been confirmed and when the route disallows backup. Example:
     * last success at 100,000 ms and this log at 117,000 ms gives 17 s, which is over 15, so the
     * HTTP request fires. Both times include the same offset, so it cancels out.
     */
    public void checkIfBackUpConnectionIsNeeded(Long currentTimeStamp, String DBLogStatus, boolean updatedSuccesful) {
        if (lastSuccessLogTime == 0) {
            return;
        }
        if (!ruta.allowBackUpConection) {
            return;
        }

        Long timeDelta = (Math.abs(currentTimeStamp - lastSuccessLogTime)) / 1000;
        if (timeDelta > 15) {
            forceLocationUpdate(DBLogStatus, updatedSuccesful);
        }
    }

    /**
     * Sends the last valid position and status as query parameters of a GET request. Only spaces
     * are escaped; other characters in ids or status go in as they are. The request uses a 5 s
     * timeout with no retries, logs the response and ignores errors. getTimeStamp here also
     * updates lastLogTime.
     */
    public void forceLocationUpdate(String DBLogStatus, boolean updatedSuccesful) {
        RequestQueue queue = Ctes.getRequestQueue(this);
        String baseUrl = "https://functions.transit-app.example" +
                "/forceBusLocation?" +
                "&ruta=" + idRuta;
        baseUrl = baseUrl + "&colegio=" + idColegio;
        baseUrl = baseUrl + "&horario=" + travelTypeString;
        baseUrl = baseUrl + "&lat=" + lastValidLat;
        baseUrl = baseUrl + "&lon=" + lastValidLng;
        baseUrl = baseUrl + "&time=" + getTimeStamp();
        baseUrl = baseUrl + "&status=" + DBLogStatus;
        baseUrl = baseUrl + "&setstatus=" + updatedSuccesful;
        baseUrl = baseUrl.replaceAll(" ", "%20");
        StringRequest request = new StringRequest(Request.Method.GET, baseUrl,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d("NewPush", response);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);
    }

    /**
     * Checks whether the device settings satisfy mLocationRequest. On a resolvable failure it
     * shows the system dialog, with the result going to the activity under
     * Ctes.CHECK_LOCATION_SETTINGS. The counter increases before the test, so the dialog appears
     * at most twice per service instance. Listeners are scoped to the activity.
     */
    public void locationChecker(final Activity activity){
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest).setAlwaysShow(true);
        SettingsClient client = LocationServices.getSettingsClient(this);
        Task<LocationSettingsResponse> task = client.checkLocationSettings(builder.build());

        task.addOnSuccessListener(activity, new OnSuccessListener<LocationSettingsResponse>() {
            @Override
            public void onSuccess(LocationSettingsResponse locationSettingsResponse) {

            }
        });

        task.addOnFailureListener(activity, new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                if(e instanceof ResolvableApiException){
                    try {
                        showTurnOnGPSTimes++;
                        if(showTurnOnGPSTimes<3){
                            ResolvableApiException resolvable = (ResolvableApiException) e;
                            resolvable.startResolutionForResult(activity, Ctes.CHECK_LOCATION_SETTINGS);
                        }
                    } catch (IntentSender.SendIntentException sendEx) {
                        Ctes.showToastLong(activity, sendEx.toString());
                    }
                }
            }
        });
    }

    private void checkInitialBatteryState(){
        // With a null receiver this registers nothing and returns the last sticky battery
        // broadcast.
        Intent batteryStatus = registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

        // Level 45 on scale 100 gives 0.45 and then 45. If both extras are missing, -1 / -1 gives
        // 100.
        float batteryPct = level / (float)scale;
        int finalBatteryPct = Math.round(batteryPct * 100);
        Log.d(TAG, "Battery: "+finalBatteryPct);

        DatabaseReference busRef = firebase.child(idColegio).child("GPS").child(travelTypeString).child(idRuta).child("LastLatLong").child("Battery");
        busRef.setValue(finalBatteryPct);
    }

    /**
     * Loads the crew ids from preferences into the fields storeToLocalDBStopStack uses, and writes
     * them to LastLatLong only when all three are non-empty.
     */
    private void registerTravelInformation() {
        this.driverId = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).getString("KEY_DRIVER_ID", "");
        this.aarId = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).getString("KEY_AAR_ID", "");
        this.vehicleId = getSharedPreferences("MyPrefsFile", MODE_PRIVATE).getString("KEY_VEHICLE_ID", "");

        if (!this.driverId.equals("") && !this.aarId.equals("") && !this.vehicleId.equals("")) {
            DatabaseReference currentObject =
                    firebase.child(idColegio).child("GPS").child(travelTypeString).child(idRuta).child("LastLatLong");
            currentObject.child("driver").setValue(this.driverId);
            currentObject.child("aar").setValue(this.aarId);
            currentObject.child("vehicle").setValue(this.vehicleId);

            Log.d(TAG, "registerTravelInformation: " + this.driverId + ";" +
                    this.aarId + ";" + this.vehicleId);
        }
    }

    /**
     * When the reference is missing, this call creates it and skips the write. The uid comes from
     * a different preferences file and defaults to "NA"; updateChildren merges Token and uid into
     * the route's info node.
     */
    private void saveDeviceTokenFB(String localToken) {
        if (firebase == null) {
            firebase = FirebaseDatabase.getInstance().getReference();
            return;
        }

        SharedPreferences prefs = getSharedPreferences("PreferenciasUsuario", MODE_PRIVATE);
        String uid = prefs.getString("uid", "NA");

        Map<String, Object> deviceInfo = new HashMap<>();
        deviceInfo.put("Token", localToken);
        deviceInfo.put("uid", uid);
        firebase.child(idColegio).child("Info_Rutas").child(idRuta).updateChildren(deviceInfo);
    }

    /**
     * Any exception from the push, including one from a null ruta, is swallowed so ending a trip
     * never fails here.
     */
    public void checkForPush(String pushType, String target){
        try{
            ruta.mainPush(pushType, target, travelTypeString);
        } catch (Exception e) {

        }


    }
}
