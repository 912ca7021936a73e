/*
 * Checks one student's route entry against today's date and the current half of the day. The entry
 * is a colon-separated string of a seconds timestamp and two jornada codes. When it matches, the
 * code shows a dialog naming the student and returns true.
 */
package com.zalvinix.jsnunez87.interfaztablet.BusClasses;

import android.app.AlertDialog;
import android.content.DialogInterface;

import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;
import com.zalvinix.jsnunez87.interfaztablet.MainActivity;
import com.zalvinix.jsnunez87.interfaztablet.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class Inasistencias {

    /**
     * index selects the id shown from ids_estudiantes. Only month and day of month are compared,
     * not the year. For example, "<seconds>:N:T" dated today passes only when hour is at or past
     * Ctes.horaCambioManana_Tarde, through its third part.
     */
    public static boolean checkForInasistencia(MainActivity mainActivity, ArrayList<String> ids_estudiantes, String ruta, Calendar today, int hour, int index){
        boolean valid = false;
        String[] det_ruta = ruta.split(":");

        // Any other part count returns false. split drops trailing empty parts, so "<seconds>:M:"
        // gives two parts and fails.
        if (det_ruta.length == 3) {
            String time = det_ruta[0];
            int day = today.get(Calendar.DAY_OF_MONTH);
            int month = today.get(Calendar.MONTH);

            // A non-numeric first part throws NumberFormatException.
            Date date = new Date(Long.valueOf(time) * 1000l); // *1000 is to convert seconds to milliseconds
            Calendar cal_time = Calendar.getInstance(); // get calendar instance
            cal_time.setTime(date);      // assign it to the calendar
            int month_time = cal_time.get(Calendar.MONTH);
            int day_time = cal_time.get(Calendar.DAY_OF_MONTH);

            if (month_time == month && day == day_time) {
                // Here the switch hour already counts as afternoon.
                if (hour < Ctes.horaCambioManana_Tarde) {
                    if (det_ruta[2].equals("M") || det_ruta[2].equals("A") || det_ruta[1].equals("M") || det_ruta[1].equals("A")) {
                        showResumeOfInasistencia(mainActivity,ids_estudiantes.get(index));
                        valid = true;
                    }
                } else {
                    if (det_ruta[2].equals("T") || det_ruta[2].equals("A") || det_ruta[1].equals("T") || det_ruta[1].equals("A")) {
                        showResumeOfInasistencia(mainActivity,ids_estudiantes.get(index));
                        valid = true;
                    }
                }
            }

        }

        return valid;
    }

    /**
     * The dialog is left cancelable by default, so back or a touch outside also closes it.
     */
    private static void showResumeOfInasistencia(MainActivity mainActivity, String id_estudiante){

        AlertDialog.Builder alert = new AlertDialog.Builder(mainActivity,R.style.AppCompatAlertDialogStyle);
        alert.setTitle("Reporte de Inasistencia : " + id_estudiante)
                .setMessage(id_estudiante + ": Ha reportado inasistencia en la el recorrido de la ruta actual.")
                .setPositiveButton("¡Listo!", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .show();
    }


}
