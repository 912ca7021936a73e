/*
 * Tracks one bus route's students during a trip and sends the parent notifications tied to it. The
 * constructor loads students from the local database, splits their ids into pending and completed
 * arrays, groups students by stop number, reads the school polygon from preferences and fetches
 * remote settings asynchronously. A cursor over pendingStudents picks the current student.
 * Confirming boarding or recording absence moves an id from pending to completed and resets that
 * cursor. Notifications go through Push with a persistent Stack, and changed student flags are
 * written back through LocalStudentsDb.
 */
package com.zalvinix.jsnunez87.interfaztablet.BusClasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;
import com.zalvinix.jsnunez87.interfaztablet.CustomClass.Coordinate;
import com.zalvinix.jsnunez87.interfaztablet.CustomClass.Push;
import com.zalvinix.jsnunez87.interfaztablet.CustomClass.Stack;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Ruta {

    final String TAG = "RutaClass";

    /**
     * Set when the completed count equals capacity, both at load time and in
     * removeConfirmedStudent; most navigation and push methods return early once it is true.
     */
    public boolean allStudentsCompleted = false;

    /**
     * These defaults hold until the remote config callback replaces them.
     */
    public boolean allowEndOutsideSchool = false;
    public boolean allowNewPushAlgorithm = false;

    public double distanceToPush = 1.5;
    public boolean allowBackUpConection = false;

    /**
     * Count of loaded students, narrowed to short; completion is reached when completedStudents
     * reaches this length.
     */
    public short capacity;
    public String id;
    public String idColegio;

    Estudiante currentStu;
    /**
     * Index into pendingStudents: -1 until getCurrentStudent first moves it to 0, and set back to
     * 0 after each removal from pending.
     */
    short currentStuIndex = -1;

    /**
     * Both arrays are replaced by new arrays in removeConfirmedStudent rather than edited in
     * place.
     */
    public String[] pendingStudents;
    public String[] completedStudents;

    public HashMap<String, Estudiante> estudiantes = null;
    HashMap<Short, ArrayList<Estudiante>> paraderos = new HashMap<>();

    private final String STACK_TAG = "pushNotificationStack";

    Push pushManager;
    public StopStack stopStack;
    Stack pushStack;

    boolean unattendaceWereRegistered = false;
    Context context;

    /**
     * Stays empty unless getSchoolGeoZone parses exactly four points; with no points isInSchool's
     * loop never runs and it returns false.
     */
    Coordinate[] schoolZone= new Coordinate[0];

    /**
     * Written only by checkForCloseStops when it measures the current student.
     */
    public double distanceToNextStu = 0.0;
    public boolean busInsideSchool = false;
    public float limitAccuracyMeters = 0.0f;

    public Ruta(Context context, String idColegio, String idRuta) {
        this.id = idRuta;
        this.idColegio = idColegio;
        this.context = context;
        this.stopStack = new StopStack(this.context, this.id, this.idColegio);

        // initStudents must fill estudiantes and completedStudents before
        // checkParentsUnattendaceReport iterates them.
        initStudents();

        pushManager = new Push(this.idColegio, this.id);
        pushStack = new Stack(this.context, this.idColegio, this.id, STACK_TAG);

        checkParentsUnattendaceReport();

        getConfigurationProperties();
    }

    /**
     * The database result holds the student map at index 0, pending ids at 1 and completed ids at
     * 2; the map is assigned first because processData reads it. The final getCurrentStudent call
     * puts the cursor on the first pending student.
     */
    private void initStudents() {
        List<Object> studentsList = new LocalStudentsDb(context).getEstudiantes();
        estudiantes = (HashMap<String, Estudiante>) studentsList.get(0);
        processData(studentsList);
        getSchoolGeoZone();
        getCurrentStudent();
    }


    private void processData(List<Object> result) {
        Log.d(TAG, "Estu " + estudiantes.size() + " "+ estudiantes.keySet().size());
        for (java.util.Map.Entry<String, Estudiante> stringEstudianteEntry : estudiantes.entrySet()) {
            Estudiante estu = stringEstudianteEntry.getValue();
            addEstudianteAParada(estu.paradero, estu);
            Log.d(TAG, estu.index + " " + estu.id);
        }
        capacity = (short) estudiantes.size();

        pendingStudents = (String[]) result.get(1);
        completedStudents = (String[]) result.get(2);

        // With every loaded student already completed the trip counts as finished and the flag is
        // persisted; for example, 0 students and 0 completed also meet this test.
        if (capacity == completedStudents.length) {
            allStudentsCompleted = true;
            context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
                    .edit().putBoolean("KEY_TRAVEL_WAS_COMPLETED", true).apply();
        }
        Log.d(TAG, "Process Data Finished");
    }

    /**
     * Appends the student to its stop's list, creating the list the first time that stop number is
     * seen.
     */
    private void addEstudianteAParada(short paradero, Estudiante estu) {
        if (paraderos == null) {
            ArrayList<Estudiante> estuNuevo = new ArrayList<>();
            estuNuevo.add(estu);
            paraderos.put(paradero, estuNuevo);
        } else {
            ArrayList<Estudiante> stu;
            if (paraderos.containsKey(paradero)) {
                stu = paraderos.get(paradero);
                stu.add(estu);
            } else {
                stu = new ArrayList<>();
                stu.add(estu);
            }
            paraderos.put(paradero, stu);
        }
    }

    /**
     * Expects four "lat,lon" pairs separated by ';'; any other count of parts, including the
     * single empty part from the default "", leaves schoolZone unchanged.
     */
    private void getSchoolGeoZone() {
        SharedPreferences pref = context.getSharedPreferences("PreferenciasUsuario", Context.MODE_PRIVATE);
        String zone = pref.getString("KEY_STRING_GEO_ZONE", "");

        Coordinate[] zones = new Coordinate[4];
        int i = 0;

        String[] latLon = zone.split(";");
        if (latLon.length != 4) return;
        for (String point : latLon) {
            String[] tLatLon = point.split(",");
            zones[i] = new Coordinate(Double.parseDouble(tLatLon[0]), Double.parseDouble(tLatLon[1]));
            i++;
        }

        if (i == 4) {
            schoolZone = zones;
        }
    }

    /**
     * Ray-casting point-in-polygon test: for each edge (j,i) whose longitudes straddle the bus
     * longitude, it computes the edge's latitude at that longitude and toggles the result when the
     * bus lies below it, so an odd number of crossings means inside. Example: corners
     * (0,0),(0,1),(1,1),(1,0) and bus (0.5,0.5): only the edge from (0,0) to (0,1) and the edge
     * from (1,1) to (1,0) straddle lon 0.5, with crossings at lat 0 and lat 1, and only 0.5 < 1
     * toggles, so the result is true.
     */
    public boolean isInSchool(Coordinate busCoord) {
        boolean result = false;
        int j = schoolZone.length - 1;
        for (int i = 0; i < schoolZone.length; i++) {
            if ((schoolZone[i].lon > busCoord.lon) != (schoolZone[j].lon > busCoord.lon)) {
                if (busCoord.lat < (schoolZone[j].lat - schoolZone[i].lat) * (busCoord.lon - schoolZone[i].lon) / (schoolZone[j].lon - schoolZone[i].lon) + schoolZone[i].lat) {
                    result = !result;
                }
            }
            j = i;
        }

        Log.d(TAG, "isInSchool: " + result);

        busInsideSchool = result;
        return result;
    }

    /**
     * Runs only while the stored flag is false. It queues each completed student marked
     * inasistencia into StopStack's pending preferences, then sets the flag so later route objects
     * skip this step.
     */
    private void checkParentsUnattendaceReport() {
        SharedPreferences pref = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        unattendaceWereRegistered = pref.getBoolean("KEY_UNATTENDANCE_WERE_REGISTERED", false);
        if (!unattendaceWereRegistered) {
            for (String comp : completedStudents) {
                if (getStudent(comp).inasistencia) {
                    StopStack.addUnattendanceInStack(context, getStudent(comp));
                }
            }
            pref.edit().putBoolean("KEY_UNATTENDANCE_WERE_REGISTERED", true).apply();
        }
    }

    public Estudiante getStudent(String stuID) {
        return estudiantes.get(stuID);
    }

    /**
     * Replaces the in-memory entry and records the push status for that student in the local
     * database.
     */
    public void updateStudent(Estudiante stu, String push) {
        estudiantes.put(stu.id, stu);
        LocalStudentsDb db = new LocalStudentsDb(context);
        db.updatePushStatus(stu.id, push);
    }

    public String getCompleteStudentName(String stuID) {
        Estudiante stu = estudiantes.get(stuID);
        return stu.nombres + " " + stu.apellidos;
    }

    public void getNextStudents(short paradero) {
        for (java.util.Map.Entry<String, Estudiante> stringEstudianteEntry : estudiantes.entrySet()) {
            Estudiante estu = stringEstudianteEntry.getValue();
            addEstudianteAParada(estu.paradero, estu);
        }
    }

    /**
     * Moves the cursor from -1 to 0 on the first call; with no pending students currentStu keeps
     * its previous value, which is null at first.
     */
    public Estudiante getCurrentStudent() {
        if (allStudentsCompleted) return null;
        if (currentStuIndex < 0) currentStuIndex++;
        if (pendingStudents.length > 0) {
            currentStu = getStudent(pendingStudents[currentStuIndex]);
        }
        return currentStu;
    }

    /**
     * Returns only pending students on the given stop, in pendingStudents order; completed
     * students are never included.
     */
    public ArrayList<Estudiante> getStudentsInStop(short stopUp) {
        ArrayList<Estudiante> studentsInStop = new ArrayList<>();
        if(pendingStudents.length>0) {
            for(String id : pendingStudents) {
                Estudiante estudiante = getStudent(id);
                if(estudiante.paradero == stopUp) studentsInStop.add(estudiante);
            }
        }


        return studentsInStop;
    }

    /**
     * The cursor stops at the last pending index, so repeated calls keep returning the last
     * student.
     */
    public Estudiante nextStudent() {
        if (allStudentsCompleted) return null;
        if (currentStuIndex < pendingStudents.length - 1) currentStuIndex++;

        currentStu = getStudent(pendingStudents[currentStuIndex]);
        return currentStu;
    }

    /**
     * The cursor stops at 0, so repeated calls keep returning the first pending student.
     */
    public Estudiante previousStudent() {
        if (allStudentsCompleted) return null;
        if (currentStuIndex > 0) currentStuIndex--;

        currentStu = getStudent(pendingStudents[currentStuIndex]);
        return currentStu;
    }

    /**
     * Reads <idColegio>/Info/Config once. Fields and preferences change only when the callback
     * runs, so code that reads them earlier sees the defaults, and a cancelled read leaves every
     * default in place.
     */
    public void getConfigurationProperties() {
        DatabaseReference rootRef = FirebaseDatabase.getInstance().getReference();
        if (idColegio == null) {
            return;
        }
        Query propertiesRef = rootRef.child(idColegio).child("Info").child("Config");

        SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        propertiesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                HashMap<String, Object> properties = (HashMap) dataSnapshot.getValue();
                // The casts run in order, so a missing or mistyped key throws at that line and
                // leaves that key and the later keys in this block at their current values.
                try {
                    allowEndOutsideSchool = (boolean) properties.get("allow_end_outside_school");
                    allowNewPushAlgorithm = (boolean) properties.get("allow_new_push_algorithm");
                    distanceToPush = ((Number) properties.get("dintance_to_push_close")).doubleValue();
                    allowBackUpConection = (boolean) properties.get("allow_back_up_conection");
                } catch (Exception e) {
                    Log.d(TAG, e.toString());
                }
                try {
                    // The value is expected as a whole number (Long); any failure, including an
                    // absent key, falls back to Ctes.DEFAULT_ACCURACY_METERS.
                    limitAccuracyMeters = ((long) properties.get("limit_accuracy_meters")) * 1f;
                } catch (Exception e) {
                    limitAccuracyMeters = Ctes.DEFAULT_ACCURACY_METERS;
                }
                try {
                    // When the key is absent or not a boolean, request_temperature is stored as
                    // true and allow_multiple_stops, below, as false.
                    boolean request_temp = (boolean) properties.get("request_temperature");
                    prefs.edit().putBoolean("request_temperature", request_temp).apply();
                } catch (Exception e) {
                    prefs.edit().putBoolean("request_temperature", true).apply();
                }

                try {
                    boolean allow_multiple_stops = (boolean) properties.get("allow_multiple_stops");
                    prefs.edit().putBoolean("allow_multiple_stops", allow_multiple_stops).apply();
                } catch (Exception e) {
                    prefs.edit().putBoolean("allow_multiple_stops", false).apply();
                }

                prefs.edit().commit();
                prefs.edit().apply();
                propertiesRef.removeEventListener(this);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    /**
     * Dispatches on the lowercased push type. ID names the student for the confirmation and
     * absence cases, m carries the recurrence label for "final" and "proximo_casa_", and an
     * unknown type does nothing.
     */
    public void mainPush(String push, String ID, String m) {
        switch (push.toLowerCase()) {
            case "final":
                Log.d("NewPush", "final");
                sendPushArriveToSchool(m);
                break;
            case "start_am":
                Log.d("NewPush", "start_am");
                sendPushStartAM();
                break;
            case "start_pm":
                Log.d("NewPush", "start_pm");
                sendPushStartPM();
                break;
            case "abordo":
                sendPushStudentConfirmation(ID, "abordo");
                break;
            case "noabordo":
                sendPushStudentConfirmation(ID, "noabordo");
                break;
            case "inasistencia_reportada":
                sendPushStudentUnattendance(ID, "inasistencia_reportada");
                break;
            case "proximo_casa_":
                sendPushToNextStop(m);
                break;

        }
    }

    public void sendPushArriveToSchool(String recurrencia) {
        String ids = "";
        for (String idStu : completedStudents) {
            if (getStudent(idStu).estado) {
                ids += idStu + ";";
            }
        }

        if (recurrencia.toLowerCase().equals("rutas_am")) {
            pushManager.sendPush(this.context, "todos;" + ids, "todos", "final", pushStack);
        }

    }

    /**
     * Includes every pending id, whatever its stop.
     */
    public void sendPushStartPM() {
        String ids = "";
        for (String idStu : pendingStudents) {
            ids += idStu + ";";
        }

        pushManager.sendPush(this.context, "todos;" + ids, "todos", "start_pm", pushStack);
    }

    /**
     * Notifies pending students whose stop is exactly one after the current student's stop, for
     * example stop 5 when the current student is at 4. The pushOneStop flag, saved through
     * updateStudent, keeps each student to one such notification.
     */
    public void sendPushToNextStop(String recurrencia) {
        if (allStudentsCompleted) {
            return;
        }

        short paradero = currentStu.paradero;

        for (String idStu : pendingStudents) {
            Estudiante estudiante = getStudent(idStu);
            if (paradero + 1 == estudiante.paradero) {
                Log.d("NewPushOne", "proximo_casa_" + " - " + estudiante.id + " - " + estudiante.nombres);

                if (!estudiante.pushOneStop) {
                    Log.d("NewPushOneIs", "proximo_casa_" + " - " + estudiante.id + " - " + estudiante.nombres);
                    pushManager.sendPush(this.context, estudiante.id, estudiante.nombres, "proximo_casa_" + recurrencia.toLowerCase(), pushStack);
                    estudiante.pushOneStop = true;
                    updateStudent(estudiante, "proximo_casa_");
                }
            }
        }
    }

    /**
     * Checks pending students on the current stop and the next two, for example stops 4, 5 and 6
     * when the current stop is 4, and skips students already flagged pushCloseStop. A distance
     * below 1.5 sends one notification and sets the flag. A current stop of -1 stops the check.
     */
    public void checkForCloseStops(double initLat, double initLon, String recurrencia) {
        if (allStudentsCompleted) {
            return;
        }

        short paradero = currentStu.paradero;
        Log.d("NewPush", paradero + " Paradero");

        if (paradero == -1) {
            return;
        }

        for (String idStu : pendingStudents) {
            Estudiante estudiante = getStudent(idStu);
            short paraderoStu = estudiante.paradero;
            if (!estudiante.pushCloseStop && (paraderoStu >= paradero && paraderoStu < paradero + 3)) {
                double distance = Coordinate.distance(initLat, estudiante.lat, initLon, estudiante.lon);
                // Because flagged students are skipped, this distance stops updating once the
                // current student has been notified.
                if(estudiante.id.equals(currentStu.id)) {
                    distanceToNextStu = distance;
                }
                Log.d("NewPushClose", distance + " Distance " + estudiante.nombreCompleto);
                if (distance < 1.5) {
                    Log.d("NewPushClose", distance + " Paso " + estudiante.nombreCompleto);
                    pushManager.sendPush(this.context, estudiante.id, estudiante.nombres, recurrencia, pushStack);
                    estudiante.pushCloseStop = true;
                    updateStudent(estudiante, "cerca_casa_");
                }
            }
        }
    }


    /**
     * Unlike a confirmation, this sends no notification: it only moves the student to completed
     * with estado false.
     */
    private void sendPushStudentUnattendance(String stuID, String push) {
        Estudiante estudiante = getStudent(stuID);
        Log.d("NewPush", push + " - " + estudiante.id + " - " + estudiante.nombres);
        removeConfirmedStudent(stuID);
        estudiante.pushConfirmation = true;
        estudiante.estado = false;
        updateStudent(estudiante, push);
    }

    /**
     * Sends first, then moves the student to completed. estado becomes true only for "abordo";
     * "noabordo" keeps the previous value.
     */
    public void sendPushStudentConfirmation(String stuID, String push) {
        Estudiante estudiante = getStudent(stuID);
        Log.d("NewPush", push + " - " + estudiante.id + " - " + estudiante.nombres);

        pushManager.sendPush(this.context, stuID, estudiante.nombres, push, pushStack);
        removeConfirmedStudent(stuID);
        estudiante.pushConfirmation = true;
        if (push.equals("abordo")) estudiante.estado = true;
        updateStudent(estudiante, push);
    }

    /**
     * The new arrays are sized on the basis that stuID appears exactly once in pendingStudents.
     * Example: pending [A,B,C] and completed [X], removing B, give pending [A,C] and completed
     * [X,B].
     */
    public void removeConfirmedStudent(String stuID) {
        String[] newPending = new String[pendingStudents.length - 1];
        String[] newCompleted = new String[completedStudents.length + 1];

        short i = 0;
        for (String stu : pendingStudents) {
            if (!stu.equals(stuID)) {
                newPending[i] = stu;
                i++;
            }
        }
        pendingStudents = newPending;

        i = 0;
        for (String stu : completedStudents) {
            newCompleted[i] = stu;
            i++;
        }

        newCompleted[i] = stuID;
        completedStudents = newCompleted;

        if (completedStudents.length == this.capacity) {
            allStudentsCompleted = true;
            context.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
                    .edit().putBoolean("KEY_TRAVEL_WAS_COMPLETED", true).apply();
        }

        // Puts the cursor on the first remaining pending student.
        currentStuIndex = 0;
    }

    public void sendPushStartAM() {
        if (allStudentsCompleted) return;
        String ids = "";
        for (String idStu : pendingStudents) {
            Estudiante stu = this.getStudent(idStu);
            if (stu.paradero <= 3) ids += stu.id + ";";
        }
        pushManager.sendPush(this.context, "todos;" + ids, "todos", "start_am", pushStack);
    }
}
