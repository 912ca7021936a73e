/*
 * Stores and reads per-step tutorial tokens in the "MyPrefsFile" shared preferences, and switches
 * the main screen into a practice appearance. createNewKeysForTutorial writes fresh random UUID
 * strings under four of the key names. Each getKEY accessor reads one key back from the same file
 * and returns an empty string when that key was never written. startTutorial restyles the date
 * label and the navigation bar of MainActivity, and stores a "DemoMode" flag in that same
 * preferences file.
 */
package com.zalvinix.jsnunez87.interfaztablet.CustomClass;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvinix.jsnunez87.interfaztablet.AttendanceListActivity.AdapterAttendanceStudentList;
import com.zalvinix.jsnunez87.interfaztablet.AttendanceListActivity.AttendanceListActivity;
import com.zalvinix.jsnunez87.interfaztablet.MainActivity;
import com.zalvinix.jsnunez87.interfaztablet.R;

import java.util.UUID;

public class Tutorial {
    /**
     * Preference key names. Each getter below reads exactly one of them from "MyPrefsFile", the
     * file that also holds the "DemoMode" flag written by startTutorial.
     */
    private static String KEYINICIO = "tutoInicio";
    private static String KEYLISTA = "tutoLista";
    private static String KEYPARADA = "tutoParada";
    private static String KEYASISTENCIA = "tutoAsistencia";
    private static String KEYSTARTGPS = "tutoGPS";
    String uuid = UUID.randomUUID().toString();

    /**
     * Each call stores a new random UUID under KEYINICIO, KEYASISTENCIA, KEYPARADA and
     * KEYSTARTGPS. Any token a caller read earlier from the matching getter therefore no longer
     * equals the stored one. KEYLISTA is not written here, so its stored value is left as it was.
     */
    public static void createNewKeysForTutorial(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        //Se actualizan los valores de los keys
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(KEYINICIO, UUID.randomUUID().toString());
        edit.putString(KEYASISTENCIA, UUID.randomUUID().toString());
        edit.putString(KEYPARADA, UUID.randomUUID().toString());
        edit.putString(KEYSTARTGPS, UUID.randomUUID().toString());
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the getters see the new UUIDs immediately after this call returns.
        edit.apply();
    }

    /**
     * Returns the empty default until createNewKeysForTutorial has run at least once with this
     * preferences file.
     */
    public static String getKEYINICIO(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        return prefs.getString(KEYINICIO, "");
    }

    /**
     * This class never writes KEYLISTA, so this returns the empty default unless some other writer
     * has stored that key.
     */
    public static String getKEYLISTA(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        return prefs.getString(KEYLISTA, "");
    }

    public static String getKEYPARADA(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        return prefs.getString(KEYPARADA, "");
    }

    public static String getKEYASISTENCIA(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        return prefs.getString(KEYASISTENCIA, "");
    }

    public static String getKEYSTARTGPS(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        return prefs.getString(KEYSTARTGPS, "");
    }

    /**
     * The activity's current layout must contain fecha_text and navBar. Otherwise findViewById
     * returns null and the first call on the cast view throws. The date label is reused as a red,
     * bold, all-caps exit label, and the bar turns lime green.
     */
    public static void startTutorial(MainActivity activity){
        TextView textViewFecha = (TextView) activity.findViewById(R.id.fecha_text);
        textViewFecha.setTypeface(null, Typeface.BOLD);
        textViewFecha.setText("X SALIR DE PRACTICA");
        textViewFecha.setTextColor(activity.getResources().getColor(R.color.busescool_rojo));
        textViewFecha.setAllCaps(true);

        //Se cambia color de barra de navegacion
        LinearLayout navBar = (LinearLayout) activity.findViewById(R.id.navBar);
        navBar.setBackgroundColor(activity.getResources().getColor(R.color.LimeGreen));

        // We need an Editor object to make preference changes.
        SharedPreferences.Editor editor = activity.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit();
        // Marks demo mode as on in the shared file; nothing in this method sets it back to false.
        editor.putBoolean("DemoMode", true);
        editor.apply();
        editor.commit();

        ImageView statusLog = (ImageView) activity.findViewById(R.id.status_log);


    }

    public static void stopButtonPressed(MainActivity activity){
    }

    public static void setTutorialContadorParada(Activity activity){

    }

    // -------------------------------------------------------------------------------- ASISTENCIA

    public static void startOnAttendanceListTutorial(AttendanceListActivity activity, AdapterAttendanceStudentList.Holder holder){
    }

    public static void startOnAttendanceListTutorialWasCheck(AttendanceListActivity activity, AdapterAttendanceStudentList.Holder holder){
    }

    /////////////////////////////////////////////////// START GPS


    public static void setStartGPSTrigger(Activity activity){

    }
}
