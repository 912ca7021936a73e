/*
 * Shared constants and static helpers for the app. The constants are preferences file names and
 * keys, stored field names, push and configuration keys, and ids. The helpers cover Unix time in
 * seconds, detecting a new travel from a time gap, and naming a per-route database file. setDbName
 * writes KEY_DB_NAME in PREFS_NAME and getDbName reads it back. Further helpers provide one lazily
 * built Volley queue, coloured toasts, building a stop status string, a non-negative modulo, and a
 * yyMMdd date string.
 */
package com.zalvinix.jsnunez87.interfaztablet.Config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zalvinix.jsnunez87.interfaztablet.BusClasses.Estudiante;

import java.util.Calendar;

public class Ctes {


    /**
     * Same string that AdminBusIdLinked passes literally, so both open the same preferences file.
     * Change both together.
     */
    public static final String PREF_USUARIO_LOGIN = "PreferenciasUsuario";

    /**
     * The string values, not the Java names, are the keys under which data is saved. Changing a
     * value leaves entries saved earlier unreadable under the new key.
     */
    public static final String KEY_UID = "uid";
    public static final String KEY_TELEFONO = "Telefono";
    public static final String KEY_NUMERO_ESTUDIANTE = "NumeroEstudiante";
    public static final String KEY_DESCRIPCION = "Descripcion";
    public static final String KEY_ID_RUTA = "Id_Ruta";
    public static final String KEY_IDS_RUTAS = "Ids_Rutas";

    public static final String KEY_LISTA_ESTUDIANTES = "ListaDeEstudiantesFueDescargada";
    public static final String KEY_RECORRIDO_FUE_INICIADO = "RecorridoFueIniciado";
    public static final String KEY_RECORRIDO_AMPM = "RecorridoAMPM";

    public static final String PREFS_NAME = "MyPrefsFile";
    public static final String PREFS_LOGIN = "LogInPref";

    public static final String KEY_STATUS_BUTTON_POS = "modoEstado";
    public static final String KEY_FIN_RECORRIDO = "FinRecorrido";
    public static final String KEY_PASS = "PassKey";

    public static final String KEY_TRAVEL_WAS_COMPLETED = "KEY_TRAVEL_WAS_COMPLETED";

    public static final String KEY_EMAIL = "Email";
    public static final String KEY_PROGRESO = "ProgresoRecorrido";
    public static final String KEY_VISIBILIDAD = "Visibilidad";
    public static final String KEY_CERCA_PARADA = "CercaParada";
    public static final String KEY_ASISTENCIA = "Asistencia";
    public static final String KEY_TOTAL_ESTUDIANTES = "TotalEstudiantes";
    public static final String KEY_ID_COLEGIO = "Id_Colegio";
    public static final String KEY_NOMBRE_COLEGIO = "Nombre_Colegio";
    public static final String KEY_DIRECCION_COLEGIO = "Direccion_Colegio";
    public static final String KEY_LATITUD_COLEGIO = "Lat_Colegio";
    public static final String KEY_LONGITUD_COLEGIO = "Lon_Colegio";

    public static final String KEY_LAST_STATUS_LOG = "keyLastStatusLog";
    public static final String KEY_END_WAS_LOGGED = "KEY_END_WAS_LOGGED";
    public static final String KEY_STARTWASLOGGED = "KEY_STARTWASLOGGED";

    public static final String KEY_STRING_GEO_ZONE = "KEY_STRING_GEO_ZONE";

    public static final String KEY_LOGEANDO = "ElViajeComenzo";
    //PARADA ANTERIOR
    public static final String KEY_PARADERO_ANTERIOR = "ParaderoAnterior";

    public static final String KEY_SUBIONOSUBIO = "SubioNoSubio";
    public static final String KEY_ALERTA_ENVIADA = "AlertaProximoACasaFueEnviada";
    public static final String KEY_PARADA_ABIERTA = "BusParado";
    public static final String KEY_LOG_STATUS_END = "FIN RECORRIDO";


    public static final String KEY_PRESELECTED_BUS_ID = "KEY_PRESELECTED_BUS_ID";
    public static final String KEY_PRESELECTED_SCHOOL_ID = "KEY_PRESELECTED_SCHOOL_ID";

    //MONITOR Y CONDUCTOR
    public static final String KEY_NOMBRES_MONITOR = "Nombres_Monitor";
    public static final String KEY_APELLIDOS_MONITOR="Apellidos_Monitor";
    public static final String KEY_TELEFONO_MONITOR="Telefono_Monitor";
    public static final String KEY_NOMBRES_CONDUCTOR="Nombres_Conductor";
    public static final String KEY_APELLIDOS_CONDUCTOR="Apellidos_Conductor";
    public static final String KEY_TELEFONO_CONDUCTOR="Telefono_Conductor";


    public static final String KEY_TOTAL_DISTANCE="KEY_TOTAL_DISTANCE";
    public static final String KEY_TRAVEL_PROGRESS = "KEY_TRAVEL_PROGRESS";
    public static final String KEY_SHOULD_EXIT = "ShouldExitApp";
    public static final String KEY_UNATTENDANCE_WERE_REGISTERED = "KEY_UNATTENDANCE_WERE_REGISTERED";

    public static final String DEMO_MODE = "DemoMode";

    public static final String KEY_TIME_INIT_STOP = "KEY_TIME_INIT_STOP";

    //LOG COLS
    public static final String LOG_LAT = "Latitud_Ruta";
    public static final String LOG_LON = "Longitud_Ruta";
    public static final String LOG_TIMESTAMP = "TimeStamp";
    public static final String LOG_PROGRESS = "progress";
    public static final String LOG_DISTANCE = "d";
    public static final String LOG_SPEED = "v";
    public static final String LOG_DRIVER = "driver";
    public static final String LOG_VEHICLE = "vehicle";
    public static final String LOG_STATUS = "Log_Status";
    public static final String LOG_AAR = "aar";




    //CONFIGURACION
    public static final String CONFIG_ALLOW_NEW_PUSH_ALGORITHM = "allow_new_push_algorithm";
    public static final String CONFIG_MULTIPLE_STOPS = "allow_multiple_stops";
    public static final String CONFIG_MEASURE_TEMPERATURE = "request_temperature";
    public static final String CONFIG_ALLOW_END_OUTSIDE_SCHOOL = "allow_end_outside_school";
    public static final String CONFIG_ALLOW_BACK_UP_CONNECTION = "allow_back_up_conection";
    public static final String CONFIG_ACCURACY_METERS = "limit_accuracy_meters";
    public static final String CONFIG_DISTANCE_TO_PUSH = "dintance_to_push_close";
    public static final String MAX_VERSION_CODE = "max_version_code";

    //KEY PARA CRONOMETROS
    public static final String CRONO_TIME = "chronotime";

    /**
     * Two distinct notification ids. Android replaces a shown notification when another is posted
     * with the same id, so keeping them different lets both appear at once.
     */
    public static final int INASISTENCIA_NOTIFICATION = 134;
    public static final int JOURNEY_NOT_STARTED_NOTIFICACION = 124;

    //COLUMNAS DE TOKENS
    public static final String COL_TOKENANDROID = "TokenAndroid";
    public static final String COL_TOKENAPPLE = "TokenApple";


    public static final float DEFAULT_ACCURACY_METERS = 35.0F;

    /*
    PREFERENCIAS STOP STACK
     */
    public static final String PREFS_STOPSTACK = "PrefStopStack";
    /*
    INASISTENCIA
    */
    public static final String PREFS_INASISTENCIA = "PrefInasistencias";
    public static final String INASISTENCIA = "Inasistencia";

    /*
   KEYS SERVICIO DE LOCALIZACION
    */
    public static final String SERV_LOGACTIVE = "SERV_LOGACTIVE";
    public static final String SERV_CURRSTOP = "SERV_CURRSTOP";
    public static final String SERV_IDCOLEGIO = "SERV_IDCOLEGIO";
    public static final String SERV_IDRUTA = "SERV_IDRUTA";
    public static final String SERV_RUTAAMPM = "SERV_RUTAAMPM";
    public static final String SERV_CURRLOGSTATUS = "SERV_CURRLOGSTATUS";

    /*
   KEYS DE ASISTENCIA
    */
    public static final String COL_ASISTENCIA = "COL_ASISTENCIA";
    public static final String COL_VALUE_ASISTENCIA = "COL_LOG_STATUS";
    public static final String COL_MOTIVO_ASISTENCIA = "COL_MOTIVO_ASISTENCIA";
    public static final String COL_KEYASISTENCIA = "COL_KEY_PUSH_ASISTENCIA";


    /*
    CAMPOS RUTA AM Y PM
     */
    public static final String DIRECCION_ESTUDIANTE_AM = "Direccion_Estudiante_Manana";
    public static final String LATITUD_ESTUDIANTE_AM = "Latitud_Estudiante_Manana";
    public static final String LONGITUD_ESTUDIANTE_AM = "Longitud_Estudiante_Manana";
    public static final String PARADERO_MANANA = "N_Paradero_Manana";
    public static final String PARADA_MANANA_ESTUDIANTE = "Numero_Parada_Manana";
    public static final String DIRECCION_ESTUDIANTE_PM = "Direccion_Estudiante_Tarde";
    public static final String LATITUD_ESTUDIANTE_PM = "Latitud_Estudiante_Tarde";
    public static final String LONGITUD_ESTUDIANTE_PM = "Longitud_Estudiante_Tarde";
    public static final String PARADERO_TARDE = "N_Paradero_Tarde";
    public static final String PARADA_TARDE_ESTUDIANTE = "Numero_Parada_Tarde";

    /*
    CAMPOS RUTA COMUN
     */
    public static final String DIRECCION_ESTUDIANTE = "Direccion_Estudiante";
    public static final String LATITUD_ESTUDIANTE = "Latitud_Estudiante";
    public static final String LONGITUD_ESTUDIANTE = "Longitud_Estudiante";
    /*
     *CAMPOS LISTA DE ESTUDIANTES COMUN
     */
    public static final String ID_ESTUDIANTE="Id_Estudiante";
    public static final String NOMBRES_ESTUDIANTE="Nombres_Estudiante";
    public static final String APELLIDOS_ESTUDIANTE="Apellidos_Estudiante";
    public static final String TOKEN="Token";
    public static final String CURSO_EST="Curso";
    public static final String GENERO_EST="Genero";
    public static final String KEY_VEHICLE_ID = "KEY_VEHICLE_ID";
    public static final String KEY_AAR_ID = "KEY_AAR_ID";
    public static final String KEY_DRIVER_ID = "KEY_DRIVER_ID";

    public static final String LOCAL_TOKEN = "KEY_LOCAL_TOKEN";


    public static final String KEY_DB_NAME = "KEY_DB_NAME";
    public static final String LAST_LOG_TIME ="UltimoRegistro";
    public static final String LAST_ID_RUTA = "Last_Id_Ruta";
    public static final String TAG = "CustomTag";
    public static final String pushResponse = "multicast";
    public static final String PUSH_KEY_START_AM = "start_am";
    public static final String PUSH_KEY_START_PM = "start_pm";
    public static final String PUSH_KEY_START = "start";
    public static final String PUSH_KEY_FINAL = "final";
    public static final String PUSH_KEY_ONE_STOP = "proximo_casa_";
    public static final String PUSH_KEY_CLOSE = "cerca_casa_";
    public static final String PUSH_KEY_CONFIRMED = "abordo";
    public static final String PUSH_KEY_NOT_CONFIRMED = "noabordo";
    public static final String PUSH_KEY_UNATTENDANCE = "inasistencia_reportada";

    public static final String SCHOOL_ARRIVAL_REQUEST = "Busescool.schoolArrival";

    public static final String separadorToken = "/";
    public static final int horaCambioManana_Tarde = 10;
    public static final int CHECK_LOCATION_SETTINGS = 2000;

    /**
     * Divides milliseconds by 1000, truncating to whole seconds, then narrows the result to int.
     * This is the unit that isNewTravel and saveLogTime use.
     */
    public static int getUnixTime(){
        return (int) (System.currentTimeMillis()/1000L);
    }

    // A new travel starts when more than two hours have passed since the last one
    public static boolean isNewTravel(int lastTime, int currentTime){
        // -1 marks that no earlier time exists, and it gives false rather than treating the gap as
        // huge.
        if (lastTime == -1) return false;
        boolean isNewTravel = false;

        // Example: lastTime 1000 and currentTime 8201 give 7201, which is more than 7200, so true.
        // A currentTime of 8200 gives exactly 7200, so false. A negative gap is also false.
        double intervalo = currentTime-lastTime;
        if (intervalo>7200){
            isNewTravel = true;
        }
        Log.d("Intervalo", String.valueOf(intervalo) + "-" + String.valueOf(isNewTravel));
        return isNewTravel;
    }
    public static String getDbName(Context context){

        SharedPreferences preferences_dbName = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        // Returns "" until setDbName has stored a name, so callers get an empty string, never
        // null.
        return  preferences_dbName.getString(KEY_DB_NAME,"");
    }

    /**
     * Shared by every caller, including CheckConnectivity. It is read only through the
     * synchronized getter, so two first calls cannot build two queues.
     */
    private static RequestQueue requestQueue;

    /**
     * The app's Volley queue, made from the application context on first use, so that requests
     * don't each start worker threads of their own that are never stopped.
     */
    public static synchronized RequestQueue getRequestQueue(Context context){
        if (requestQueue == null) requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        return requestQueue;
    }

    /**
     * Plain short toast in the system style, unlike the coloured variants below.
     */
    public static void showToast (Context context, String texto){
        Toast.makeText(context,texto,Toast.LENGTH_SHORT).show();
    }
    /**
     * Example: logger "log" and rutaName "Rutas_12" give "log" + "_12" + ".db" = "log_12.db".
     * Every "Rutas_" in rutaName is replaced, not only a leading one, and a name without it is
     * appended unchanged.
     */
    public static String setDbName(Context context, String logger, String rutaName){

        String rutaApp;
        rutaApp = logger+rutaName.replace("Rutas_","_");
        rutaApp = rutaApp+".db";
        SharedPreferences preferences_dbName = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        // apply writes to disk asynchronously, but it updates the in-memory preferences at once,
        // so a getDbName call in the same process sees the new name immediately.
        preferences_dbName.edit().putString(KEY_DB_NAME, rutaApp).apply();

        return rutaApp;
    }
    /**
     * The three coloured toasts differ only in duration and background: long red, short red and
     * short blue.
     */
    public static void showToastLong(Context context,String msg){
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_LONG);
        toast.getView().setBackgroundColor(Color.RED);
        toast.show();
    }

    public static void showToastShort(Context context,String msg){
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.getView().setBackgroundColor(Color.RED);
        toast.show();
    }
    public static void showToastShortOk(Context context,String msg){
        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.getView().setBackgroundColor(Color.BLUE);
        toast.show();
    }

    /**
     * Stores the current getUnixTime seconds under LAST_LOG_TIME in the preferences passed in, so
     * later getUnixTime values can be compared with it.
     */
    public static void saveLogTime(SharedPreferences prefsStatusButton)
    {
        SharedPreferences.Editor editor = prefsStatusButton.edit();
        editor.putInt(Ctes.LAST_LOG_TIME,Ctes.getUnixTime()).commit();
        editor.apply();
    }

    /**
     * Builds "Parada:<index>:<stop>:<S|N>:<id>:<nearStop>". Example: attend true with paradero 7
     * gives "Parada:<index>:7:S:<id>:<nearStop>".
     */
    public static String buildStatus(Estudiante estudiante, short nearStop, boolean attend) {
        String result = "";
        String attendStatus = attend?"S":"N";
        // The stop becomes 0 only when the student did not attend and the inasistencia flag is
        // set. An attending student keeps paradero even if the flag is set.
        short stopNumber = (!attend && estudiante.inasistencia)?0:estudiante.paradero;
        result =  "Parada" + ":" + estudiante.index+":"+stopNumber+":"+attendStatus+":"+estudiante.id+":"+String.valueOf(nearStop);
        return result;
    }

    /**
     * Java's % keeps the sign of a, so adding b moves negative remainders into 0 to b-1 when b is
     * positive. Example: a=-3, b=5 gives -3, then 2. b=0 throws ArithmeticException.
     */
    public static int mod(int a, int b) {
        int r = a % b;
        return r < 0 ? r + b : r;
    }

    // Date as yyMMdd
    public static String getDateString(){
        String dateString = "";
        Calendar calendar = Calendar.getInstance();
        // The year is written as a plain int without padding, so it has two digits only for years
        // 2010 to 2099.
        int year = calendar.get(Calendar.YEAR) - 2000;
        String day = calendar.get(Calendar.DAY_OF_MONTH) < 10 ? String.valueOf("0"+calendar.get(Calendar.DAY_OF_MONTH)):String.valueOf(calendar.get(Calendar.DAY_OF_MONTH));
        // Calendar.MONTH counts from 0, hence the +1. Month and day are padded to two digits, e.g.
        // month index 2 becomes "03".
        String month = calendar.get(Calendar.MONTH) + 1 < 10 ? String.valueOf("0"+(calendar.get(Calendar.MONTH) + 1)) : String.valueOf(calendar.get(Calendar.MONTH) + 1);
        // year is an int but month is a String, so + joins the three as text instead of adding
        // them.
        dateString =  year +month+day;
        return dateString;
    }

}
