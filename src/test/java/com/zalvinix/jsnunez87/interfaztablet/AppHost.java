package com.zalvinix.jsnunez87.interfaztablet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.Uri;
import android.location.LocationManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;

import com.android.volley.NetworkDispatcher;
import com.android.volley.RequestQueue;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zalvinix.jsnunez87.interfaztablet.BusClasses.InasistenciaManager;
import com.zalvinix.jsnunez87.interfaztablet.CheckInternetConnection.CheckConnectivity;
import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;
import com.zalvinix.jsnunez87.interfaztablet.CustomClass.Coordinate;
import com.zalvinix.jsnunez87.interfaztablet.CustomClass.Push;
import com.zalvinix.jsnunez87.interfaztablet.FCM.RegistrationIntentService;
import com.zalvinix.jsnunez87.interfaztablet.Login.AdminSesion;
import com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData.LocationAppDatabase;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import standin.WebBackEnds;

/**
 * The test host: plays the parts of Android and of the back ends that Robolectric leaves to the
 * test (starting and binding the location service, the clock's hour, GPS fixes), and gives every
 * test a fresh start: the sample data in the database stand-in and no state left in statics.
 */
final class AppHost {

    static final String EMAIL = "laura.gomez@colegio.example";
    static final String COLEGIO = "COL01";
    private static TimeZone savedZone;

    private AppHost() {
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    static void reset() throws Exception {
        WebBackEnds.start();
        WebBackEnds.reset();
        System.setProperty("firebase.data", "stubs/servers/sample-data.json");
        setStatic(FirebaseDatabase.class, "instance", null);
        setStatic(LocationAppDatabase.class, "INSTANCE", null);
        setStatic(InasistenciaManager.class, "listerInasistencias", null);
        ((Set<?>) getStatic(Push.class, "resending")).clear();
        stopQueue(Ctes.class, "requestQueue");
        stopQueue(Push.class, "queue");
        CheckConnectivity connectivity = CheckConnectivity.getInstance();
        connectivity.internetConnectionListener = null;
        connectivity.hasConnection = false;
        Field tries = CheckConnectivity.class.getDeclaredField("ntriesWithConnection");
        tries.setAccessible(true);
        tries.set(connectivity, 0);
        if (MainActivity.mtimer != null) MainActivity.mtimer.cancel();
        MainActivity.mtimer = null;
        MainActivity.mLocationService = null;
        MainActivity.needToShowMainActivity = false;
        MainActivity.demoMode = false;
        MainActivity.lastCoord = new Coordinate(0, 0);
        MainActivity.ids_estudiantes.clear();
        MainActivity.ids_inasistencia.clear();
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The device's battery, which the system always announces.
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** Cancels and drops a request queue the app keeps in a static, so that no answer reaches the next test. */
    private static void stopQueue(Class<?> owner, String name) throws Exception {
        RequestQueue queue = (RequestQueue) getStatic(owner, name);
        if (queue != null) {
            queue.cancelAll(request -> true);
            queue.stop();
        }
        setStatic(owner, name, null);
    }

    /** Sets the local hour of day by choosing the time zone; restore() puts the zone back. */
    static void setHour(int hour) {
        if (savedZone == null) savedZone = TimeZone.getDefault();
        long utcHour = System.currentTimeMillis() / 3_600_000L % 24;
        long offset = Math.floorMod(hour - utcHour + 12, 24) - 12;
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+03d:00", offset)));
    }

    /** Ends a test: the screen's timer stops, requests still on their way are answered, the zone comes back. */
    static void restore() {
        if (MainActivity.mtimer != null) MainActivity.mtimer.cancel();
        long end = System.currentTimeMillis() + 300;
        while (System.currentTimeMillis() < end) {
            idle();
            SystemClock.sleep(10);
        }
        if (savedZone != null) TimeZone.setDefault(savedZone);
        savedZone = null;
    }

    static SharedPreferences prefs(String name) {
        return app().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** What LoginActivity stores for the sample monitor. */
    static void loggedIn() {
        new AdminSesion(app()).crearSesionLogin("Laura", "Gómez", "17", EMAIL, "monitor-laura", "pk-17-laura");
        prefs("PreferenciasUsuario").edit().putString("Id_Colegio", COLEGIO).commit();
    }

    /** Runs the main looper until the condition holds, letting background work and the servers answer. */
    static void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) fail("Timed out waiting for " + what);
            SystemClock.sleep(20);
        }
    }

    /** The live network threads of all Volley request queues: four for each of Volley's default ones. */
    static long volleyThreads() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher && t.isAlive()).count();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The value at a path of the database stand-in, read as the app reads it. */
    static Object read(String path) {
        Object[] value = new Object[1];
        boolean[] done = new boolean[1];
        FirebaseDatabase.getInstance().getReference(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot snapshot) {
                value[0] = snapshot.getValue();
                done[0] = true;
            }

            @Override
            public void onCancelled(DatabaseError error) {
            }
        });
        waitFor("a read of " + path, () -> done[0]);
        return value[0];
    }

    /** A news entry of today for a student of a route, as the school's news page writes it. */
    static void writeNews(String route, String studentId, String studentName, String time, String msg) {
        java.util.Map<String, Object> news = new java.util.HashMap<>();
        news.put("studentName", studentName);
        news.put("studentId", studentId);
        news.put("type", "Novedad");
        news.put("time", time);
        news.put("msg", msg);
        news.put("user", "Familia");
        write(COLEGIO + "/NovedadesDiarias/Rutas/" + route + "/" + com.zalvinix.jsnunez87.interfaztablet.Config.Ctes.getDateString() + "/" + studentId, news);
    }

    static void write(String path, Object value) {
        FirebaseDatabase.getInstance().getReference(path).setValue(value);
        idle();
    }

    /** Opens the app as Android does: MainActivity through the launcher intent. */
    static ActivityController<MainActivity> launch() {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launcher).setup();
    }

    /** Starts the activity the app asked for last, as Android would. */
    static <T extends Activity> ActivityController<T> next(Class<T> type) {
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup();
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    /** A trip the app runs, from the launcher to the location service taking the route. */
    static final class Trip {
        final ActivityController<MainActivity> main;
        final ServiceController<LocationBgService> service;

        private Trip(ActivityController<MainActivity> main, ServiceController<LocationBgService> service) {
            this.main = main;
            this.service = service;
        }

        MainActivity activity() {
            return main.get();
        }

        LocationBgService service() {
            return service.get();
        }

        /** A GPS fix, delivered to the providers' listeners as the device would. */
        void fix(double lat, double lon) {
            Location location = new Location(LocationManager.GPS_PROVIDER);
            location.setLatitude(lat);
            location.setLongitude(lon);
            location.setAccuracy(5);
            location.setTime(System.currentTimeMillis());
            location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            LocationManager manager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
            shadowOf(manager).simulateLocation(location);
            idle();
        }
    }

    /**
     * Logs in, opens the app from its launcher, and starts the route with the start card, as the
     * monitor does. routeIndex picks the route in the chooser the two sample routes bring.
     */
    static Trip startTrip(int routeIndex) {
        loggedIn();
        ActivityController<MainActivity> main = launch();
        // Android runs the token registration the app started.
        Intent registration = shadowOf(app()).getNextStartedService();
        assertEquals(RegistrationIntentService.class.getName(), registration.getComponent().getClassName());
        Robolectric.buildIntentService(RegistrationIntentService.class, registration).create().handleIntent();
        ServiceController<LocationBgService> service = Robolectric.buildService(LocationBgService.class).create();
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), LocationBgService.class), service.get().onBind(null));

        ActivityController<ModuleSelectorActivity> cards = next(ModuleSelectorActivity.class);
        main.pause().stop();
        waitFor("the driver's routes", () -> prefs("PreferenciasUsuario").contains("Ids_Rutas"));
        cards.get().findViewById(R.id.cv_inicioRuta).performClick();
        shadowOf(dialog()).clickOnItem(routeIndex);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(cards.get().isFinishing());
        cards.pause().stop().destroy();

        main.restart().start().resume();
        waitFor("the location service", () -> MainActivity.mLocationService != null);
        // Android delivers the start request the app made.
        assertTrue(startedServices().contains(LocationBgService.class.getName()));
        service.startCommand(0, 1);
        idle();
        return new Trip(main, service);
    }

    static java.util.List<String> startedServices() {
        java.util.List<String> names = new java.util.ArrayList<>();
        for (Intent intent : shadowOf(app()).getAllStartedServices()) names.add(intent.getComponent().getClassName());
        return names;
    }

    /** The pushes the functions stand-in got, as "tipo ids", oldest first. */
    static java.util.List<String> pushes() {
        java.util.List<String> pushes = new java.util.ArrayList<>();
        for (String query : WebBackEnds.received("/sendPush")) {
            Uri uri = Uri.parse("https://functions.transit-app.example/sendPush?" + query);
            pushes.add(uri.getQueryParameter("tipo") + " " + uri.getQueryParameter("ids"));
        }
        return pushes;
    }

    static void waitForPush(String push) {
        waitFor("the push " + push, () -> pushes().contains(push));
    }

    static Object getStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
