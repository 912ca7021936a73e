/*
 * Watches the entries under idColegio/Novedades/idRuta in Firebase Realtime Database that fall in
 * a window around today, and turns each new one that fits the current half of the day into an
 * absence report. listenForNovedades builds the query and replaces any listener attached before.
 * For each added child it checks the Jornada against the current hour and skips students already
 * stored in the PrefInasistencias shared preferences. It then shows a dialog, marks the student in
 * MainActivity's static ids_inasistencia, sends a stop message through MainActivity's location
 * service and posts a notification. The constructor only stores ids, so nothing is read until
 * listenForNovedades is called.
 */
package com.zalvinix.jsnunez87.interfaztablet.BusClasses;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;
import com.zalvinix.jsnunez87.interfaztablet.MainActivity;
import com.zalvinix.jsnunez87.interfaztablet.R;

import java.util.Calendar;
import java.util.Map;
import java.util.TimeZone;

public class InasistenciaManager {

    /**
     * Root reference; each query is built from it as idColegio/Novedades/idRuta.
     */
    DatabaseReference firebase;
    MainActivity mainAct;
    String idRuta;
    String idColegio;
    static ChildEventListener listerInasistencias;
    static Query queryInasistencias;



    /**
     * Only stores the activity and the two path ids; listening starts with listenForNovedades.
     */
    public InasistenciaManager(MainActivity mainActivity, String pIdColegio, String pIdRuta) {
        mainAct = mainActivity;
        firebase = FirebaseDatabase.getInstance().getReference();
        idColegio = pIdColegio;
        idRuta = pIdRuta;
    }

    public void listenForNovedades() {

        // Keyed by student id, the stored report text marks a student as already handled. Firebase
        // replays all current matching children when a listener is attached, so without this check
        // each reattach would report the same students again.
        final SharedPreferences prefInasis = mainAct.getSharedPreferences("PrefInasistencias",Context.MODE_PRIVATE);
        final SharedPreferences.Editor editInasis = prefInasis.edit();
        Calendar c = Calendar.getInstance();
        c.getTime();
        int hora = c.get(Calendar.HOUR_OF_DAY);

        TimeZone tz = TimeZone.getDefault();

        // Fecha_Novedad is compared as seconds shifted by the local UTC offset, not as plain UTC
        // seconds.
        int offset = tz.getOffset(System.currentTimeMillis());
        long time = (System.currentTimeMillis() + offset) / 1000L;

        // Only the current hour is taken off, not minutes or seconds: at 14:25:10 local the window
        // starts at 00:25:10 of that shifted day and ends 23 hours later at 23:25:10.
        time += -hora * 60 * 60;

        Query query = firebase.child(idColegio).child("Novedades").child(idRuta).orderByChild("Fecha_Novedad").startAt(time).endAt(time + 23 * 60 * 60);

        // The listener and its query are static so a later call, even from another instance, can
        // detach the one attached before instead of stacking a second listener on the same
        // Novedades. It is detached from the query it was added to, whose window may differ.
        if (listerInasistencias != null){
            queryInasistencias.removeEventListener(listerInasistencias);
        }
        queryInasistencias = query;
        listerInasistencias = query.addChildEventListener(new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    // Each child is read as a map of its fields; a missing field comes back as
                    // null.
                    Map<String, String> novedadHash = (Map<String, String>) dataSnapshot.getValue();
                    String id_estudiante = novedadHash.get("Id_Estudiante");
                    String nombre_estudiante = novedadHash.get("Nombre_Estudiante");
                    String descripcionN = novedadHash.get("Descripcion");
                    // Falls back to the accented spelling of the key; if both are absent the
                    // report text shows "null".
                    if (descripcionN == null) {
                        descripcionN = novedadHash.get("Descripci\u00F3n");
                    }
                    String jornada = String.valueOf(novedadHash.get("Jornada"));
                    // Jornada codes M, T and A become AM, PM and "AM y PM". Any other value, or
                    // "null" when it is missing, is kept as is and then never passes the check below.
                    if (jornada.equals("M")) {
                        jornada = "AM";
                    } else if (jornada.equals("T")) {
                        jornada = "PM";
                    } else if (jornada.equals("A")) {
                        jornada = "AM y PM";
                    }


                    // The hour is read again when each child arrives, so a child delivered after
                    // the switch hour is judged as afternoon even if the listener was attached in
                    // the morning.
                    Calendar c = Calendar.getInstance();
                    c.getTime();
                    int hora = c.get(Calendar.HOUR_OF_DAY);
                    boolean valid = false;

                    // The switch hour itself counts as morning here: with hora equal to
                    // Ctes.horaCambioManana_Tarde only "AM" and "AM y PM" pass.
                    if (hora <= Ctes.horaCambioManana_Tarde && (jornada.equals("AM") || jornada.equals("AM y PM"))) {
                        valid = true;
                    } else if (hora > Ctes.horaCambioManana_Tarde && (jornada.equals("PM") || jornada.equals("AM y PM"))) {
                        valid = true;
                    }
                    if(valid) {
                        Log.d("ListenerNovedades","Recieved");
                        // A stored entry means this student was already reported, so it is only
                        // logged. Nothing in this class removes the entry, so each id is reported
                        // once for as long as the preference is kept.
                        if(prefInasis.getString(id_estudiante,null) != null){
                            Log.d("ListenerNovedades","WasAlreadyProcess: " + prefInasis.getString(id_estudiante,null));

                        }
                        else {
                            Log.d("ListenerNovedades","IsGoinToBeProcess");
                            // The key is written before the dialog and notification, so the same
                            // id arriving again is skipped.
                            editInasis.putString(id_estudiante, "Estudiante " + nombre_estudiante + ", por motivo de: " + descripcionN + ", en jornadas " + jornada);
                            editInasis.apply();
                            editInasis.commit();
                            showInasistenciaMessage("Estudiante " + nombre_estudiante + ", por motivo de: " + descripcionN + ", en jornadas " + jornada);
                            // Marks the student as absent in MainActivity's shared static map.
                            MainActivity.ids_inasistencia.put(id_estudiante, true);
                            for(int i = 0; i < MainActivity.ids_estudiantes.size(); i++){
                                // Only the entry of this very student matches. The stop number is
                                // the 1-based list position, so a match at index 2 sends
                                // "Parada:3:0:N:<id>:0".
                                if(MainActivity.ids_estudiantes.get(i).equals(id_estudiante)){
                                    String mensaje = "Parada:" + (i + 1) + ":" + "0" + ":N:" + id_estudiante + ":0";
                                    MainActivity.mLocationService.saveLocationInFB(mensaje);
                                }
                            }

                            showInasistenciaNotificationRecieved("Estudiante " + nombre_estudiante + ", por motivo de: " + descripcionN + ", en jornadas " + jornada);

                        }


                    }
                }

                // Only additions are acted on; changed, removed or moved children and a cancelled
                // query are ignored.
                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {
                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                }
            }

            );

    }

    /**
     * Posts a max-priority notification with the default notification sound, a yellow light
     * blinking 500 ms on and 500 ms off, and a vibration pattern that waits 500 ms and then
     * vibrates 500 ms. Tapping it opens MainActivity.
     */
    private void showInasistenciaNotificationRecieved(String message) {
        Intent intent = new Intent(mainAct.getApplicationContext(), MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity to the front instead of
        // stacking a new one, and the one-shot PendingIntent can be sent only once.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(mainAct.getApplicationContext(), 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder nb =
                new NotificationCompat.Builder(mainAct.getApplicationContext())
                        .setLargeIcon(BitmapFactory.decodeResource(mainAct.getResources(), R.drawable.ic_logo))
                        .setSmallIcon(R.drawable.ic_logo)
                        .setLights(Color.YELLOW, 500, 500)
                        .setStyle(new NotificationCompat.InboxStyle())
                        .setSound(soundUri)
                        .setVibrate(new long[]{500, 500})
                        .setPriority(NotificationCompat.PRIORITY_MAX)
                        .setContentIntent(contentIntent)
                        .setContentTitle(mainAct.getString(R.string.inasistencia))
                        .setContentText(message);


        NotificationManager nm = (NotificationManager) mainAct.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id makes each new absence notification replace the previous one rather
        // than add to it.
        nm.notify(Ctes.INASISTENCIA_NOTIFICATION,nb.build());
    }

        /**
         * Shows a modal dialog that can only be closed with its button, whose handler does nothing
         * beyond the default dismiss.
         */
        private void showInasistenciaMessage(String message) {

            // The dialog is skipped while the activity is finishing, since it cannot attach to a
            // window that is going away. The caller still posts the notification.
            if (!mainAct.isFinishing()) {
                AlertDialog.Builder alert = new AlertDialog.Builder(mainAct, R.style.AppCompatAlertDialogStyle);
                alert.setTitle("Reporte de Inasistencia :")
                        .setMessage(message)
                        .setPositiveButton("¡Entendido!", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }


}
