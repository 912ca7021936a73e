/*
 * onResume is the control point. It reads the stored trip flag and needToShowMainActivity, then
 * either resumes a running trip, starts a new one or opens the cards. startTrip resets the trip's
 * preferences, downloads the route's students, stores them in a fresh LocalStudentsDb, and only
 * then starts and binds LocationBgService. Once the service connects, onLocationServiceConnected
 * hands it the route, starts the news and biosecurity listeners, and runs a 5-second refresh
 * timer. When the refresh sees that the end was logged, endTrip unbinds and stops the service and
 * reopens the cards. The public static fields carry the route, the service and the student lists
 * to the other screens for the length of the trip.
 */
package com.zalvinix.jsnunez87.interfaztablet;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.IBinder;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zalvinix.jsnunez87.interfaztablet.AttendanceListActivity.AttendanceListActivity;
import com.zalvinix.jsnunez87.interfaztablet.Biosecurity.BiosecurityTest;
import com.zalvinix.jsnunez87.interfaztablet.BusClasses.BusStatus;
import com.zalvinix.jsnunez87.interfaztablet.BusClasses.Estudiante;
import com.zalvinix.jsnunez87.interfaztablet.BusClasses.InasistenciaManager;
import com.zalvinix.jsnunez87.interfaztablet.BusClasses.Inasistencias;
import com.zalvinix.jsnunez87.interfaztablet.BusClasses.LocalStudentsDb;
import com.zalvinix.jsnunez87.interfaztablet.BusClasses.Ruta;
import com.zalvinix.jsnunez87.interfaztablet.CheckInternetConnection.CheckConnectivity;
import com.zalvinix.jsnunez87.interfaztablet.CheckInternetConnection.OnInternetConnectionListener;
import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;
import com.zalvinix.jsnunez87.interfaztablet.CustomClass.Coordinate;
import com.zalvinix.jsnunez87.interfaztablet.CustomClass.Tutorial;
import com.zalvinix.jsnunez87.interfaztablet.FCM.RegistrationIntentService;
import com.zalvinix.jsnunez87.interfaztablet.JobBackgroundService.BackUpJobService;
import com.zalvinix.jsnunez87.interfaztablet.Login.AdminSesion;
import com.zalvinix.jsnunez87.interfaztablet.MessagesModule.Message;
import com.zalvinix.jsnunez87.interfaztablet.MessagesModule.MessageNotifier;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Launcher and trip screen. Without a session it sends the user to the login; without a trip it
 * opens the cards (ModuleSelectorActivity), whose start card brings it back to start one. During
 * a trip it holds the location service, shows the current student and opens the stop, the
 * attendance list and the information screens.
 */
public class MainActivity extends AppCompatActivity implements OnInternetConnectionListener {

    /**
     * Which half of the day the trip covers. It selects the stop-order field, the address and
     * coordinate fields, and the Rutas_AM or Rutas_PM node.
     */
    public enum Viaje {Manana, Tarde}

    // Shared with the rest of the app during a trip.
    public static LocationBgService mLocationService;
    public static Intent intentbgService;
    public static DatabaseReference firebase;
    public static String idRuta;
    public static String idColegio;
    /**
     * Stays (0,0) until the first refresh copies in the service's last valid location.
     */
    public static Coordinate lastCoord = new Coordinate(0, 0);
    public static boolean asistencia_was_checked = false;
    public static boolean demoMode = false;
    public static boolean needToShowMainActivity = false;
    public static CountDownTimer timeonpause;
    public static CountDownTimer mtimer;
    /**
     * Only absent students are stored, always with the value true; a student who is not in the map
     * is expected.
     */
    public static HashMap<String, Boolean> ids_inasistencia = new HashMap<>();
    /**
     * Student ids in stop order. saveStudents rebuilds it for a new trip, and resumeTrip reloads
     * it from the local database. Push.SendPushGroupStudents joins it into the group push.
     */
    public static ArrayList<String> ids_estudiantes = new ArrayList<>();
    public static Viaje viaje = Viaje.Manana;

    final String TAG = "MainActivity";
    /**
     * Tick length of mtimer in milliseconds, so the screen refreshes every 5 seconds.
     */
    final int REFRESH_INTERVAL = 5000;

    SharedPreferences pref;
    MessageNotifier messageNotifier;
    BiosecurityTest biosecurityTest;
    BusStatus busStatus;

    private TextView mFecha;
    private TextView mNombreEstudiante;
    private ImageView mStatusLog;

    /**
     * Set once this activity has started or resumed a trip. It keeps onResume from opening the
     * cards over a running trip.
     */
    private boolean tripShown = false;
    /**
     * Marks that the cards were opened from here, so coming back from them without a trip closes
     * the app instead of reopening them.
     */
    private boolean moduleSelectorOpened = false;
    /**
     * Carries to onLocationServiceConnected whether the connection belongs to a new trip or a
     * resumed one.
     */
    private boolean newTrip = false;
    private boolean bound = false;

    private final ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast to LocationBgService.LocalBinder; bound is set before
            // onLocationServiceConnected runs.
            bound = true;
            mLocationService = ((LocationBgService.LocalBinder) service).getService();
            onLocationServiceConnected();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared. mLocationService keeps its last reference.
            bound = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        pref = getSharedPreferences(Ctes.PREFS_NAME, MODE_PRIVATE);
        firebase = FirebaseDatabase.getInstance().getReference();

        AdminSesion adminSesion = new AdminSesion(this);
        // When there is no session the activity finishes. The return skips the rest of setup, and
        // onResume stops at its isFinishing check.
        adminSesion.confirmarLogin();
        if (!adminSesion.estaLogeado()) {
            finish();
            return;
        }

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The permission request is asynchronous, so setup continues while the dialog is
            // shown.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
        }

        startService(new Intent(this, RegistrationIntentService.class));
        // Runs on every launch. Scheduling with the same job id replaces the earlier job instead
        // of adding a second one.
        scheduleBackUpJob();

        mFecha = (TextView) findViewById(R.id.fecha_text);
        mNombreEstudiante = (TextView) findViewById(R.id.nombre_estudiante);
        mStatusLog = (ImageView) findViewById(R.id.status_log);
        mFecha.setText(todayText());
        mFecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (demoMode) leavePracticeMode();
            }
        });
        setButtonListeners();

        // Practice mode is saved under DEMO_MODE, so the tutorial starts again on every launch
        // until leavePracticeMode clears it.
        if (pref.getBoolean(Ctes.DEMO_MODE, false)) {
            demoMode = true;
            Tutorial.startTutorial(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onCreate may already have finished the activity for lack of a session; nothing should
        // run then.
        if (isFinishing()) return;

        // The saved flag outlives the process. A trip that was running when the app was closed is
        // resumed on the next launch instead of opening the cards.
        if (pref.getBoolean(Ctes.KEY_RECORRIDO_FUE_INICIADO, false)) {
            if (!tripShown) resumeTrip();
            else if (bound) showStudent(mLocationService.ruta.getCurrentStudent());
        } else if (needToShowMainActivity) {
            // The flag is cleared before the trip starts, so a later resume does not start a
            // second trip with the preselected school and bus.
            needToShowMainActivity = false;
            moduleSelectorOpened = false;
            startTrip(pref.getString(Ctes.KEY_PRESELECTED_SCHOOL_ID, ""), pref.getString(Ctes.KEY_PRESELECTED_BUS_ID, ""));
        } else if (!tripShown) {
            // Back from the cards without starting a trip closes the app.
            if (moduleSelectorOpened) {
                // Reaching this point means the cards were already shown and closed without
                // starting a trip.
                finish();
            } else {
                openModuleSelector();
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners are removed and the service is unbound so they do not outlive the activity.
        // The service was also started, so unbinding does not stop it.
        if (messageNotifier != null) messageNotifier.removeListener();
        if (biosecurityTest != null) biosecurityTest.removeListener();
        if (bound) {
            unbindService(mConnection);
            bound = false;
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_practica) {
            demoMode = true;
            Tutorial.startTutorial(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openModuleSelector() {
        moduleSelectorOpened = true;
        startActivity(new Intent(this, ModuleSelectorActivity.class));
    }

    private void scheduleBackUpJob() {
        JobScheduler scheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The period is given in minutes and converted to milliseconds, so 15 minutes becomes
        // 900000 ms.
        scheduler.schedule(new JobInfo.Builder(BackUpJobService.jobId, new ComponentName(this, BackUpJobService.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setPeriodic(BackUpJobService.periodInMin * 60 * 1000L)
                .build());
    }

    private void setButtonListeners() {
        findViewById(R.id.boton_parada).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onStopPressed();
            }
        });
        findViewById(R.id.boton_anterior).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // previousStudent and nextStudent move the route's cursor and return the student
                // to show. Without the service, the buttons do nothing.
                if (mLocationService != null) showStudent(mLocationService.ruta.previousStudent());
            }
        });
        findViewById(R.id.boton_siguiente).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mLocationService != null) showStudent(mLocationService.ruta.nextStudent());
            }
        });
        findViewById(R.id.boton_lista).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list needs the route held by the service, so it only opens once the service
                // has connected.
                if (mLocationService != null) {
                    startActivity(new Intent(MainActivity.this, AttendanceListActivity.class));
                }
            }
        });
        findViewById(R.id.boton_informacion).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, InformationActivity.class));
            }
        });
    }

    // ----------------------------------------------------------------------------- the trip

    /**
     * Starts a new trip of the route: this half of the day's students are downloaded, then the
     * location service is started.
     */
    private void startTrip(String pIdColegio, String pIdRuta) {
        idColegio = pIdColegio;
        idRuta = pIdRuta;
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        // The switch hour itself still counts as morning. For a switch hour of 12, any time from
        // 12:00 to 12:59 is Manana and 13:00 is Tarde.
        viaje = hour <= Ctes.horaCambioManana_Tarde ? Viaje.Manana : Viaje.Tarde;
        // Set right away, so a resume during the student download does not open the cards.
        tripShown = true;

        // The route id also goes to the login preferences, next to the school id that
        // LoginActivity stored there.
        getSharedPreferences(Ctes.PREF_USUARIO_LOGIN, MODE_PRIVATE).edit()
                .putString(Ctes.KEY_ID_RUTA, idRuta)
                .apply();
        // What the last trip left behind.
        pref.edit()
                .putString(Ctes.KEY_RECORRIDO_AMPM, viaje == Viaje.Manana ? "AM" : "PM")
                .putBoolean(Ctes.KEY_END_WAS_LOGGED, false)
                .putBoolean(Ctes.KEY_STARTWASLOGGED, false)
                .putBoolean(Ctes.KEY_TRAVEL_WAS_COMPLETED, false)
                .putBoolean(Ctes.KEY_UNATTENDANCE_WERE_REGISTERED, false)
                .putBoolean(Ctes.PUSH_KEY_START_PM, false)
                .putBoolean(Ctes.KEY_PARADA_ABIERTA, false)
                .putString(Ctes.KEY_LAST_STATUS_LOG, "")
                .putString(Ctes.SERV_CURRLOGSTATUS, "-")
                .putInt(Ctes.KEY_NUMERO_ESTUDIANTE, 0)
                .putInt(Ctes.KEY_TRAVEL_PROGRESS, 0)
                .putInt(Ctes.KEY_TOTAL_DISTANCE, 0)
                .putInt(Ctes.KEY_STATUS_BUTTON_POS, 0)
                .apply();
        // Every stored absence is wiped; saveStudents decides them again from the downloaded
        // reports.
        getSharedPreferences(Ctes.PREFS_INASISTENCIA, MODE_PRIVATE).edit().clear().apply();

        // This is a single read. Students are saved before the service is started, so the service
        // finds the new database. If the read is cancelled, it is only logged and no service
        // starts.
        firebase.child(idColegio).child("Rutas").child(idRuta).child("Estudiantes")
                .addListenerForSingleValueEvent(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot dataSnapshot) {
                        saveStudents(dataSnapshot);
                        startLocationService(true);
                    }

                    @Override
                    public void onCancelled(DatabaseError databaseError) {
                        Log.d(TAG, "Estudiantes: " + databaseError.toException());
                    }
                });
    }

    /**
     * Shows again the trip that was running when the app was closed.
     */
    private void resumeTrip() {
        // The ids are read from the SERV_ keys, not from the values startTrip put in the login
        // preferences.
        idColegio = pref.getString(Ctes.SERV_IDCOLEGIO, null);
        idRuta = pref.getString(Ctes.SERV_IDRUTA, null);
        // Any value other than "PM", including a missing one, resumes as a morning trip.
        viaje = "PM".equals(pref.getString(Ctes.KEY_RECORRIDO_AMPM, "AM")) ? Viaje.Tarde : Viaje.Manana;
        tripShown = true;
        // The static list survives as long as the process does. It is refilled from the local
        // database only when it is empty, as after a restart.
        if (ids_estudiantes.isEmpty()) {
            ids_estudiantes.addAll(new LocalStudentsDb(this).getArrays().get(Ctes.ID_ESTUDIANTE));
        }
        // false tells the service this is not a new trip, so no Start is logged and no start push
        // is sent.
        startLocationService(false);
    }

    /**
     * A fresh LocalStudentsDb with the route's students in stop order, each one's absence decided
     * from its Inasistencia report.
     */
    private void saveStudents(DataSnapshot dataSnapshot) {
        final boolean manana = viaje == Viaje.Manana;
        final String paradero = manana ? Ctes.PARADERO_MANANA : Ctes.PARADERO_TARDE;
        List<Map<String, Object>> students = new ArrayList<>();
        for (DataSnapshot student : dataSnapshot.getChildren()) {
            // Each student node must be a map of fields for this cast and the lookups below.
            students.add((Map<String, Object>) student.getValue());
        }
        // Sorts by stop number for this half of the day, then by surname. A missing stop number
        // counts as 0 and sorts first. compareTo compares character codes, so "Álvarez" sorts
        // after "Gómez" because Á comes after G.
        Collections.sort(students, new Comparator<Map<String, Object>>() {
            @Override
            public int compare(Map<String, Object> a, Map<String, Object> b) {
                int order = Integer.compare(number(a, paradero), number(b, paradero));
                return order != 0 ? order : text(a, Ctes.APELLIDOS_ESTUDIANTE).compareTo(text(b, Ctes.APELLIDOS_ESTUDIANTE));
            }
        });

        // The database file is deleted before it is opened again, so no student from an earlier
        // trip remains.
        deleteDatabase(LocalStudentsDb.DATABASE_NAME);
        LocalStudentsDb db = new LocalStudentsDb(this);
        // Both static lists are emptied so they match the new database row for row.
        ids_estudiantes.clear();
        ids_inasistencia.clear();
        Calendar today = Calendar.getInstance();
        int hour = today.get(Calendar.HOUR_OF_DAY);

        for (int i = 0; i < students.size(); i++) {
            Map<String, Object> est = students.get(i);
            String id = text(est, Ctes.ID_ESTUDIANTE);
            ids_estudiantes.add(id);
            // The id is added before the check and the index i is passed, so the list already
            // holds this student at position i.
            boolean inasistencia = Inasistencias.checkForInasistencia(this, ids_estudiantes, text(est, Ctes.INASISTENCIA), today, hour, i);
            if (inasistencia) ids_inasistencia.put(id, true);

            // The absence decision is stored as the text "true" or "false". Address and
            // coordinates come from the AM or PM fields chosen by manana.
            db.insertarEstudiante(text(est, Ctes.NOMBRES_ESTUDIANTE), text(est, Ctes.APELLIDOS_ESTUDIANTE),
                    text(est, manana ? Ctes.DIRECCION_ESTUDIANTE_AM : Ctes.DIRECCION_ESTUDIANTE_PM),
                    text(est, manana ? Ctes.LATITUD_ESTUDIANTE_AM : Ctes.LATITUD_ESTUDIANTE_PM),
                    text(est, manana ? Ctes.LONGITUD_ESTUDIANTE_AM : Ctes.LONGITUD_ESTUDIANTE_PM),
                    number(est, Ctes.PARADA_MANANA_ESTUDIANTE), number(est, Ctes.PARADA_TARDE_ESTUDIANTE),
                    text(est, Ctes.GENERO_EST), text(est, Ctes.CURSO_EST), String.valueOf(inasistencia), id,
                    number(est, Ctes.PARADERO_MANANA), number(est, Ctes.PARADERO_TARDE),
                    text(est, Ctes.TOKEN), text(est, Ctes.COL_TOKENANDROID), text(est, Ctes.COL_TOKENAPPLE));
        }
        // Marks in preferences that the student list has been saved.
        pref.edit().putBoolean(Ctes.KEY_LISTA_ESTUDIANTES, true).apply();
    }

    private static String text(Map<String, Object> est, String key) {
        Object value = est.get(key);
        // A missing field becomes "". Any other value becomes its text form, so a number 4 is
        // stored as "4".
        return value == null ? "" : String.valueOf(value);
    }

    private static int number(Map<String, Object> est, String key) {
        Object value = est.get(key);
        // A missing field becomes 0. Otherwise the value's text is parsed, so a stored 4 gives 4,
        // while a value whose text is "4.0" would throw NumberFormatException.
        return value == null ? 0 : Integer.parseInt(String.valueOf(value));
    }

    private void startLocationService(boolean isNewTrip) {
        newTrip = isNewTrip;
        intentbgService = new Intent(this, LocationBgService.class);
        // Starting before binding keeps the service alive after unbindService; only stopService in
        // endTrip ends it.
        startService(intentbgService);
        bindService(intentbgService, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * The service takes the trip (a new one logs Start first), and the trip's listeners start.
     */
    private void onLocationServiceConnected() {
        // Only a new trip sets the flag; a resumed trip already has it.
        if (newTrip) pref.edit().putBoolean(Ctes.KEY_RECORRIDO_FUE_INICIADO, true).apply();
        mLocationService.setBusParameters(idColegio, idRuta, viaje == Viaje.Manana ? "Rutas_AM" : "Rutas_PM");
        // newTrip decides whether the service logs the trip's Start.
        mLocationService.setLogFbActivation(true, newTrip);
        mLocationService.locationChecker(this);
        // The start push goes out only on a new morning trip.
        if (newTrip && viaje == Viaje.Manana) mLocationService.checkForPush(Ctes.PUSH_KEY_START_AM, null);

        new InasistenciaManager(this, idColegio, idRuta).listenForNovedades();
        messageNotifier = new MessageNotifier(idColegio, idRuta);
        messageNotifier.setListener(new MessageNotifier.MessageNotifierListener() {
            @Override
            public void onNewMessageRegistered(Message message) {
                Log.d(TAG, "Novedad de " + message.studentId + ": " + message.message);
            }
        });
        biosecurityTest = new BiosecurityTest(idColegio);
        biosecurityTest.setListener(new BiosecurityTest.BiosecurityTestListener() {
            @Override
            public void onNewTestRegistered(BiosecurityTest.StudentTest student) {
                Log.d(TAG, "Bioseguridad de " + student.id + ": " + student.result);
            }
        });
        busStatus = new BusStatus(this);
        findViewById(R.id.boton_estado).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                busStatus.showBusStatusDialog();
            }
        });

        // mtimer is static and may survive from an earlier connection. Cancelling it first keeps
        // two timers from refreshing at once.
        if (mtimer != null) mtimer.cancel();
        // One hour of 5-second ticks is 720 refreshes. onFinish starts the timer again, so it
        // keeps running until endTrip cancels it.
        mtimer = new CountDownTimer(60 * 60 * 1000, REFRESH_INTERVAL) {
            @Override
            public void onTick(long millisUntilFinished) {
                refreshScreen();
            }

            @Override
            public void onFinish() {
                start();
            }
        }.start();
    }

    /**
     * The timer's refresh: position, current student, progress and connection; ends the trip
     * once the service has logged its end.
     */
    private void refreshScreen() {
        // The end flag is checked before the service is touched, so a finished trip is torn down
        // without another refresh.
        if (pref.getBoolean(Ctes.KEY_END_WAS_LOGGED, false)) {
            endTrip();
            return;
        }
        lastCoord = mLocationService.getLastValidLocation();
        Ruta ruta = mLocationService.ruta;
        showStudent(ruta.getCurrentStudent());
        if (ruta.capacity > 0) {
            // Progress is an integer percentage. With 7 completed students and a capacity of 20,
            // the value is 700 / 20 = 35. A capacity of 0 is skipped so there is no division by
            // zero.
            mLocationService.setTravelProgress(ruta.completedStudents.length * 100 / ruta.capacity);
        }
        // The check reports back through onInternetConnectionListener, because this activity is
        // passed as the listener.
        CheckConnectivity.getInstance().isOnline(this, this);
    }

    @Override
    public void onInternetConnectionListener(boolean tieneConexion) {
        mStatusLog.setImageResource(tieneConexion ? android.R.drawable.presence_online : android.R.drawable.presence_offline);
        if (tieneConexion && mLocationService != null && mLocationService.ruta != null) {
            // Once a connection is back, the route's pending stops are tried again.
            mLocationService.ruta.stopStack.checkPendingStack();
        }
    }

    private void endTrip() {
        tripShown = false;
        // The flag is cleared before the cards open, so a later onResume does not try to resume
        // this trip.
        pref.edit().putBoolean(Ctes.KEY_RECORRIDO_FUE_INICIADO, false).apply();
        if (mtimer != null) {
            mtimer.cancel();
            mtimer = null;
        }
        if (bound) {
            unbindService(mConnection);
            bound = false;
        }
        // The service was started as well as bound, so it must be stopped explicitly or it keeps
        // tracking after the trip ends.
        stopService(intentbgService);
        openModuleSelector();
    }

    private void showStudent(Estudiante estudiante) {
        // A null student means every stop has been passed.
        mNombreEstudiante.setText(estudiante == null ? "Recorrido completado" : estudiante.nombreCompleto);
    }

    /**
     * Opens the stop of the current student, after showing his pending news and his biosecurity
     * result.
     */
    private void onStopPressed() {
        // bound is only true after onLocationServiceConnected has run, so messageNotifier and
        // biosecurityTest exist below. At the end of the route there is no student, so no stop
        // opens.
        Estudiante estudiante = bound ? mLocationService.ruta.getCurrentStudent() : null;
        if (estudiante == null) return;
        if (demoMode) Tutorial.stopButtonPressed(this);

        // Counts the stop, marks it open and records when it opened, all before the stop screen
        // starts.
        pref.edit()
                .putInt(Ctes.KEY_NUMERO_ESTUDIANTE, pref.getInt(Ctes.KEY_NUMERO_ESTUDIANTE, 0) + 1)
                .putBoolean(Ctes.KEY_PARADA_ABIERTA, true)
                .putInt(Ctes.KEY_TIME_INIT_STOP, Ctes.getUnixTime())
                .apply();

        Message message = messageNotifier.getMessageByStudent(estudiante.id);
        if (message != null) messageNotifier.showMessageOnScreen(this, message);

        BiosecurityTest.StudentTest test = biosecurityTest.getTestByStudentId(estudiante.id);
        if (test != null) {
            String result = "Bioseguridad de " + estudiante.nombreCompleto + " (" + test.timeStamp + "): ";
            // A passed test shows a short confirmation toast, and a failed one shows a long
            // warning toast.
            if (test.result) Ctes.showToastShortOk(this, result + "aprobada");
            else Ctes.showToastLong(this, result + "NO aprobada");
        }

        Intent intent = new Intent(this, OnStopActivity.class);
        // The stop screen receives the student's full name under this extra key.
        intent.putExtra("com.example.appuser.interfaztablet.MESSAGE", estudiante.nombreCompleto);
        startActivity(intent);
    }

    // ----------------------------------------------------------------------------- practice mode

    private void leavePracticeMode() {
        demoMode = false;
        // Clearing the saved flag keeps the tutorial from starting again on the next launch.
        pref.edit().putBoolean(Ctes.DEMO_MODE, false).apply();
        mFecha.setText(todayText());
        // Puts the date bar back into its normal style: plain, not all caps, white text, and the
        // usual action-bar colour for navBar.
        mFecha.setTypeface(null, Typeface.NORMAL);
        mFecha.setAllCaps(false);
        mFecha.setTextColor(getResources().getColor(R.color.White));
        ((LinearLayout) findViewById(R.id.navBar)).setBackgroundColor(getResources().getColor(R.color.busescool_actionbar));
    }

    private static String todayText() {
        // The long date format in Spanish, for example "lunes, 3 de junio de 2024" as formatted
        // for the current day.
        return DateFormat.getDateInstance(DateFormat.FULL, new Locale("es")).format(new Date());
    }
}
