package com.zalvinix.jsnunez87.interfaztablet;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zalvinix.jsnunez87.interfaztablet.Login.AdminSesion;

/**
 * Activity que muestra información sobre el conductor, la ruta, el colegio y el
 * monitor.
 */
public class InformationActivity extends Activity {

    public final String LOG_TAG = InformationActivity.class.getSimpleName();


    // Nombre del archivo SharedPreferences  ---------------------------------
    public static final String PREFS_NAME = "MyPrefsFile";

	/*
     * Creando las llaves ("keys") de las preferencias "Shared Preferences".
	 */

    // Información personal del Colegio
    public static final String KEY_NOMBRE_COLEGIO = "Nombre_Colegio";
    public static final String KEY_DIRECCION_COLEGIO = "Direccion_Colegio";

    // Información personal del Estudiante
    public static final String KEY_NOMBRES = "Nombres";
    public static final String KEY_APELLIDOS = "Apellidos";

    // Información personal del Conductor
    private static final String KEY_NOMBRES_CONDUCTOR = "Nombres_Conductor";
    private static final String KEY_APELLIDOS_CONDUCTOR = "Apellidos_Conductor";
    public static final String KEY_TELEFONO = "Telefono";

    private static final String KEY_TELEFONO_CONDUCTOR = "Telefono_Conductor";

    // Información personal del Monitor
    private static final String KEY_NOMBRES_MONITOR = "Nombres_Monitor";
    private static final String KEY_APELLIDOS_MONITOR = "Apellidos_Monitor";
    private static final String KEY_TELEFONO_MONITOR = "Telefono_Monitor";

    // Información compartida
    public static final String KEY_ID_RUTA = "Id_Ruta";

    public static final String KEY_ID_COLEGIO = "Id_Colegio";

    /**
     * Same name as the literal "Visibilidad" written in restartPreferences to the same file;
     * renaming one would split them.
     */
    public static final String KEY_VISIBILIDAD = "Visibilidad";
    /**
     * Profile data is read from this file, separate from PREFS_NAME, which holds the values
     * restartPreferences resets.
     */
    private static final String PREF_USUARIO_LOGIN = "PreferenciasUsuario";

    // Declaración de los elementos de la interfaz gráfica
    public TextView mPerfilNombre;
    public TextView mPerfilTelefono;
    public TextView mRuta;
    public TextView mColegio;

    private int progreso;

    private Long cronoBase;

    private Button mLogOut;

    AdminSesion mAdminSesion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        // Show the Up button in the action bar.
        getActionBar().setDisplayHomeAsUpEnabled(true);

        mAdminSesion = new AdminSesion(getApplicationContext());

        Log.v(LOG_TAG, Boolean.toString(mAdminSesion.estaLogeado()));

        mLogOut = (Button) findViewById(R.id.boton_logout);
        mLogOut.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Order: preferences reset, timer stopped, services ended, then the session is
                // closed last.
                restartPreferences();

                // Cancela el timer si es que aún está en no-nulo.
                if (MainActivity.mtimer != null) {
                    MainActivity.mtimer.cancel();
                    // Nulled so later null checks on mtimer treat it as gone.
                    MainActivity.mtimer = null;
                }

                SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(KEY_VISIBILIDAD, 1);
                // commit writes synchronously, unlike the apply inside restartPreferences.
                editor.commit();

                endAllServices();

// Cerrar sesión
                mAdminSesion.cerrarSesion();
            }
        });

        Button mCancelTravel = (Button) findViewById(R.id.boton_cancel_travel);
        mCancelTravel.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Resets the same preferences and stops services as logout, but leaves the session
                // open.
                restartPreferences();
                endAllServices();

                finishActivities();
            }
        });

        // Llama a la Sharedpreferences "Preferencias del Usuario"

        SharedPreferences loginUsuarioData = getSharedPreferences(PREF_USUARIO_LOGIN, MODE_PRIVATE);

        // Obtiene los elementos de los "Shared Preferences"
        String bundle_nombresConductor = loginUsuarioData.getString(KEY_NOMBRES_CONDUCTOR, null);
        String bundle_apellidosConductor = loginUsuarioData.getString(KEY_APELLIDOS_CONDUCTOR, null);

        String bundle_telefonoConductor = loginUsuarioData.getString(KEY_TELEFONO_CONDUCTOR, null);

        String bundle_rutaConductor = loginUsuarioData.getString(KEY_ID_RUTA, null);
        String bundle_colegioConductor = loginUsuarioData.getString(KEY_ID_COLEGIO, null);

        String bundle_nombresMonitor = loginUsuarioData.getString(KEY_NOMBRES_MONITOR, null);
        String bundle_apellidosMonitor = loginUsuarioData.getString(KEY_APELLIDOS_MONITOR, null);
        String bundle_telefonoMonitor = loginUsuarioData.getString(KEY_TELEFONO_MONITOR, null);

        String bundle_nombreColegio = loginUsuarioData.getString(KEY_NOMBRE_COLEGIO, null);
        String bundle_direccionColegio = loginUsuarioData.getString(KEY_DIRECCION_COLEGIO, null);

        // Localiza los controles en la actividad
        mPerfilNombre = (TextView) findViewById(R.id.perfil_nombre);
        // Muestra el nombre y apellido del conductor.
        mPerfilNombre.setText(bundle_nombresConductor + " " + bundle_apellidosConductor);


        // Muestra el teléfono del conductor.
        mPerfilTelefono = (TextView) findViewById(R.id.perfil_correo);
        mPerfilTelefono.setText(bundle_telefonoConductor);

        // Muestra la ruta.
        mRuta = (TextView) findViewById(R.id.perfil_ruta);
        mRuta.setText(bundle_rutaConductor);

        // Agrega el ID del colegio.
        mColegio = (TextView) findViewById(R.id.perfil_colegio);
        mColegio.append(" (" + bundle_colegioConductor + ")");

        // Muestra el nombre y apellido del monitor.
        TextView mMonitorNombre = (TextView) findViewById(R.id.monitor_nombre);
        mMonitorNombre.setText(bundle_nombresMonitor + " " + bundle_apellidosMonitor);

        // Muestra el teléfono del monitor.
        TextView mMonitorTelefono = (TextView) findViewById(R.id.monitor_telefono);
        mMonitorTelefono.setText(bundle_telefonoMonitor);

        // Muestra el nombre del colegio.
        TextView mColegioNombre = (TextView) findViewById(R.id.perfil_colegio_nombre);
        mColegioNombre.setText(bundle_nombreColegio);

        // Muestra la dirección del colegio.
        TextView mColegioDireccion = (TextView) findViewById(R.id.perfil_colegio_direccion);
        mColegioDireccion.setText(bundle_direccionColegio);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_information, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            case android.R.id.home:
                // Cierra la actividad "InformationActivity".
                Log.i("Mensaje: ", "Prueba");
                retornarMainActivity();
                return true;
            case R.id.action_settings:

                Intent intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /**
     * Closes this activity, returning to the one beneath it.
     */
    public void retornarMainActivity() {
        finish();
        super.finish();
    }

    /**
     * Writes fixed starting values to PREFS_NAME, then empties PrefInasistencias and PrefStopStack
     * entirely.
     */
    public void restartPreferences() {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("SubioNoSubio",  "NA");
        editor.putInt("NumeroEstudiante", 0);
        editor.putBoolean("ListaDeEstudiantesFueDescargada", false);
        editor.putInt("Visibilidad",1);

        editor.putInt("ElViajeComenzo", 4);
        editor.putBoolean("BusParado", false);
        editor.putBoolean("RecorridoFueIniciado", false);
        editor.putBoolean("DemoMode", false);

        // putString with null removes the key, so later reads get their own default.
        editor.putString("SERV_IDCOLEGIO", null);
        editor.putString("SERV_IDRUTA", null);
        editor.putString("SERV_RUTAAMPM", null);
        editor.putString("SERV_CURRLOGSTATUS", null);
        editor.putBoolean("SERV_LOGACTIVE", false);
        editor.putBoolean("KEY_STARTWASLOGGED", false);
        editor.putString("keyLastStatusLog", "");
        editor.putInt("KEY_TRAVEL_PROGRESS", 0);

        editor.putString("Asistencia", "");
        editor.putString("ParaderoAnterior", "");
        editor.putString("CercaParada", "");

        editor.putBoolean("start_pm", false);
        editor.putBoolean("KEY_UNATTENDANCE_WERE_REGISTERED", false);
        editor.putLong("chronotime", 0);
        editor.putBoolean("KEY_END_WAS_LOGGED", false);

        editor.putInt("modoEstado", 0);

        // apply updates memory at once and writes to disk later; the method can return before that
        // write ends.
        editor.apply();

        SharedPreferences prefInasistenciasPosiciones = getSharedPreferences("PrefInasistencias", MODE_PRIVATE);
        // commit blocks until this file is written.
        prefInasistenciasPosiciones.edit().clear().commit();

        SharedPreferences prefStopStack = getSharedPreferences("PrefStopStack", MODE_PRIVATE);
        prefStopStack.edit().clear().apply();
    }

    /**
     * Stops location updates and the background service only when the location service exists;
     * otherwise stopService is not called.
     */
    public void endAllServices() {

        if (MainActivity.mLocationService != null) {
            // Desconecta el servicio de localización
            MainActivity.mLocationService.stopLocationUpdates();

            // Para el BackgroundService de la notificación
            stopService(MainActivity.intentbgService);
        }
    }

    /**
     * Stops the trip screen's timer and closes this screen and the app's screens beneath it.
     */
    public void finishActivities() {
        if (MainActivity.mtimer != null) MainActivity.mtimer.cancel();
        MainActivity.mtimer = null;
        finishAffinity();
    }
}
