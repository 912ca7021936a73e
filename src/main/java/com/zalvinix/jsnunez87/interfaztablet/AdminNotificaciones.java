/*
 * Keeps a table of pending push notifications keyed by message type plus recipient ids, and sends
 * the unsent ones on demand. Entries are added or removed by key, marked unsent by didFailLog,
 * then checkPushEnCola sends every unsent entry as a single or group push and marks it sent.
 */
package com.zalvinix.jsnunez87.interfaztablet;

import com.zalvinix.jsnunez87.interfaztablet.CustomClass.Push;
import com.zalvinix.jsnunez87.interfaztablet.CustomClass.TipoDeMensaje;

import java.util.ArrayList;
import java.util.HashMap;

public class AdminNotificaciones {

    HashMap<String, PushProp> notificaciones = new HashMap<>();

    public void addNotificacion(ArrayList<String> idEnviar, ArrayList<String> nombre, ArrayList<String> token, TipoDeMensaje tipoDeMensaje, boolean isSinglePush){

        // The key joins the type's string with the list's string form, so recipients ["5", "7"]
        // add "[5, 7]". Two calls with the same type and the same ids in the same order replace
        // one entry.
        String key = tipoDeMensaje.toString() + idEnviar.toString();

        notificaciones.put(key, new PushProp(idEnviar, token, tipoDeMensaje, nombre, isSinglePush));
    }

    public void removeNotificacion(ArrayList<String> idEnviar, TipoDeMensaje tipoDeMensaje){

        String key = tipoDeMensaje.toString() + idEnviar.toString();

        notificaciones.remove(key);
    }

    public void didFailLog(ArrayList<String> idEnviar, TipoDeMensaje tipoDeMensaje){

        String key = tipoDeMensaje.toString() + idEnviar.toString();

        PushProp prop = notificaciones.get(key);

        if (prop != null) {
            // Clearing the flag queues this entry for the next checkPushEnCola pass; unknown keys
            // are ignored.
            prop.fueEnviada = false;
            notificaciones.put(key, prop);
        }
    }

    public void checkPushEnCola(){

        for (String key: notificaciones.keySet()){

            PushProp prop = notificaciones.get(key);

            // Entries already marked sent are skipped, so each one goes out once per failure.
            if (prop == null || prop.fueEnviada) continue;

            if (prop.isSinglePush){
                Push.SendPushSingleStudent mPushAsyncTask = new Push.SendPushSingleStudent(MainActivity.idRuta);
                mPushAsyncTask.execute(prop.idEnviar, prop.nombre, prop.token, prop.tipoDeMensaje);
            } else {
                Push.SendPushGroupStudents mPushAsyncTask = new Push.SendPushGroupStudents(MainActivity.idRuta);
                // The group push gets the route id and an empty list where the single push gets
                // the ids and names.
                mPushAsyncTask.execute(MainActivity.idRuta, new ArrayList<String>(), prop.token, prop.tipoDeMensaje);
            }


            prop.fueEnviada = true;
            // This replaces the value under a key that already exists, which does not change the
            // key set during the loop.
            notificaciones.put(key, prop);
        }
    }

    public class PushProp {

        ArrayList<String> idEnviar;
        ArrayList<String> nombre;
        TipoDeMensaje tipoDeMensaje;
        boolean isSinglePush;
        /**
         * Starts true, so a newly added entry is only sent by checkPushEnCola after didFailLog
         * clears the flag.
         */
        boolean fueEnviada = true;
        ArrayList<String> token;

        PushProp(ArrayList<String> idEnviar, ArrayList<String> token, TipoDeMensaje tipoDeMensaje, ArrayList<String> nombre, boolean isSinglePush){

            this.idEnviar = idEnviar;
            this.nombre = nombre;
            this.tipoDeMensaje = tipoDeMensaje;
            this.isSinglePush = isSinglePush;
            this.token = token;
        }
    }
}
