/*
 * Writes bus location status entries to Firebase under <idColegio>/GPS/<Rutas_AM or
 * Rutas_PM>/<idRuta>/Status and mirrors each written entry into the local location database.
 * Entries waiting to be written sit in the "PrefStopStack" preferences as
 * "status@time@lat@lon@push" strings keyed by id, and checkPendingStack replays them. The AM/PM
 * label is fixed when the object is built, from the current hour compared with
 * Ctes.horaCambioManana_Tarde.
 */
package com.zalvinix.jsnunez87.interfaztablet.BusClasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;
import com.zalvinix.jsnunez87.interfaztablet.CustomClass.Coordinate;
import com.zalvinix.jsnunez87.interfaztablet.MainActivity;
import com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData.LocationAppDatabase;
import com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData.LocationDatabaseInitializer;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class StopStack {
    DatabaseReference firebase;
    SharedPreferences pref;

    String idRuta = "";
    String idColegio = "";
    String labelFireBase = "";
    static final String TAG = "StopStack";
    Context context;
    static final String notDefined = "NDSTU";
public StopStack(Context context,String idRuta,String idColegio){
    this.context = context;

    firebase = FirebaseDatabase.getInstance().getReference();
    pref = this.context.getSharedPreferences("PrefStopStack", Context.MODE_PRIVATE);

    this.idColegio = idColegio;
    this.idRuta = idRuta;

    Calendar calendar = Calendar.getInstance();
    calendar.getTime();
    int timeOfDay = calendar.get(Calendar.HOUR_OF_DAY);
    // The test is strictly greater, so an hour equal to the threshold still counts as AM.
    if(timeOfDay > Ctes.horaCambioManana_Tarde){
        labelFireBase = "Rutas_PM";
    }else{
        labelFireBase = "Rutas_AM";
    }
}

    public void saveLocationInFB(double lat1, double lon1, String status){
        // Time 0 means "now", and an empty ID makes the write use a new push key.
        saveLocationInFB(lat1,lon1,status,null, 0,"");
    }

    public void saveLocationInFB(double lat1, double lon1, String status, String push, long time, String ID){
        // The current time is shifted by the default zone's offset, so the TimeStamp holds local
        // wall-clock milliseconds; at UTC-5 the offset is -18000000.
        int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
        Long TimeStamp;

        if(time == 0)
            TimeStamp = System.currentTimeMillis()  + offset;
        else
            TimeStamp = time;

        Map map = new HashMap();
        map.put("TimeStamp", TimeStamp);
        map.put("Log_Status", status);

        Map demoMap = demoLocation(lat1, lon1);
        map.put("Latitud_Ruta", demoMap.get("Latitud_Ruta"));
        map.put("Longitud_Ruta", demoMap.get("Longitud_Ruta"));
        map.put("v",-1.0);
        map.put("d",-1.0);


        DatabaseReference ref = firebase
                .child(idColegio)
                .child("GPS")
                .child(labelFireBase)
                .child(idRuta)
                .child("Status");

        ref.keepSynced(false);
        String key;
        // Entries without an assigned key (empty or placeholder ids) get a new push key
        if (ID.isEmpty() || ID.indexOf(notDefined) != -1){
            key = ref.push().getKey();
        }else
            key = ID;

        // A status of "-" writes nothing remotely or locally.
        if (!status.equals("-")){
            ref.child(key).setValue(map);
            LocationAppDatabase locationAppDatabase = LocationAppDatabase.getAppDatabase(context);
            // The local copy uses the same key as the remote entry.
            LocationDatabaseInitializer.populateAsync(locationAppDatabase, map, idRuta, idColegio, labelFireBase, key);
        }
    }

    private void saveRegisterInLocalDB(String nfcId, String push, String sent, String idPush) {
        new LocalStudentsDb(context).updateStudentStopRegister(nfcId, push, sent, idPush);
    }

    /**
     * Replays every queued entry and takes each written one off the queue. The preference key
     * becomes the entry ID, so NDSTU-prefixed keys get a new push key.
     */
    public void checkPendingStack(){
        Log.d(TAG, "Call");

        Map<String, ?> savedMapStack = pref.getAll();
        for (Map.Entry<String, ?> entry : savedMapStack.entrySet()) {
            Log.d(TAG, entry.getKey() + ": "
                    + entry.getValue().toString());

            // Stored value format: status@time@lat@lon@push
            String[] infoEntry = entry.getValue().toString().split("@");
            // Coordinates of 0 are written by addUnattendanceInStack and get a real position
            // below.
            double lat = Double.parseDouble(infoEntry[2]);
            double lon = Double.parseDouble(infoEntry[3]);
            String push = infoEntry[4];
            String status = infoEntry[0];
            String id = entry.getKey();

            Log.i(TAG, "checkPendingStack: "+ id +" "+entry.getValue());

            // Coordinates of 0 are replaced by MainActivity.lastCoord. If that is also 0, the
            // entry is skipped and stays queued for a later call.
            if ((lat != 0.0) && (lon != 0.0))
                saveLocationInFB(lat, lon, status, push,Long.parseLong(infoEntry[1]),id);
            else {
                Coordinate coordinate = MainActivity.lastCoord;
                if ((coordinate.lat != 0.0) && (coordinate.lon != 0.0))
                    saveLocationInFB(coordinate.lat, coordinate.lon, status, push,Long.parseLong(infoEntry[1]),id);
                else
                    continue;
            }
            // The entry is removed only after a write call has been made for it.
            pref.edit().remove(id).apply();
        }
    }

    /**
     * The key is NDSTU plus the student id, so a replay gets a new push key. Time and coordinates
     * are stored as 0, so a replay uses the current time and the last known position, and the push
     * field carries the student id.
     */
    public static void addUnattendanceInStack(Context context, Estudiante student) {
        SharedPreferences pref = context.getSharedPreferences("PrefStopStack", Context.MODE_PRIVATE);
        String status = Ctes.buildStatus(student, (short) 0, false);
        String idNfcDefault = StopStack.notDefined + student.id;
        pref.edit().putString(idNfcDefault, status+"@0@0@0@"+student.id).apply();
    }

    /**
     * Puts the given coordinates, unchanged, under the field names that saveLocationInFB copies
     * into each entry.
     */
    private Map demoLocation(double initLat, double initLon) {
        Map map = new HashMap();
        map.put("Latitud_Ruta",initLat);
        map.put("Longitud_Ruta",initLon);
        return map;
    }
}
