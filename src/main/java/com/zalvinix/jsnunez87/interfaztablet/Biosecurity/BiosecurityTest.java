/*
 * Listens to a school's biosecurity answers in Firebase Realtime Database, keeps only those newer
 * than a cutoff computed at construction, and reports each kept answer to a single listener.
 * setListener stores the callback and then attaches the child listener. Both add and change events
 * go through addRegisterTest into a map keyed by the child key. StudentTest is an inner class, so
 * its validity check reads the enclosing instance's unixLimit.
 */
package com.zalvinix.jsnunez87.interfaztablet.Biosecurity;

import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

public class BiosecurityTest {
    private BiosecurityTestListener listener;
    private DatabaseReference testsRef;
    private ChildEventListener testsListener;
    String TAG = "Bioseguridad";
    private HashMap<String, StudentTest> listTest = new HashMap<>();
    DatabaseReference firebase = FirebaseDatabase.getInstance().getReference();
    /**
     * Cutoff in the same units as Ctes.getUnixTime(). It is set once in the constructor and not
     * recomputed, so a long-lived instance keeps its first cutoff.
     */
    int unixLimit;
    String schoolId;


    public interface BiosecurityTestListener{

        void onNewTestRegistered(StudentTest student);
    }

    public BiosecurityTest(String schoolId){
        this.schoolId = schoolId;
        Calendar c = Calendar.getInstance();

        int dayHour =  c.get(Calendar.HOUR_OF_DAY);

        // School time zone offset in hours
        dayHour += 5;

        unixLimit = Ctes.getUnixTime();
        // Subtracts (hour + 5) hours, counted in seconds: at 08:xx dayHour is 13, and the cutoff
        // is 46800 seconds before now.
        unixLimit -= (dayHour * 60)*60;
        Log.d("s", "time: " + unixLimit + "" + unixLimit + dayHour);
    }

    public void setListener(BiosecurityTestListener listener) {
        this.listener = listener;
        // Subscribing happens here, after the listener is stored, because addRegisterTest calls
        // the listener without a null check. Each call replaces the child listener of the last.
        removeListener();
        syncTestData();
    }

    /**
     * Detaches the child listener, so that the owner can be let go when it closes.
     */
    public void removeListener() {
        if (testsListener != null) testsRef.removeEventListener(testsListener);
        testsListener = null;
    }

    private void syncTestData(){
        Log.d(TAG, "ListenerSet");
        testsRef = firebase.child(schoolId).child("Comunicacion").child("Respuestas").child("Bioseguridad");
        // The returned listener is kept so removeListener can detach it. Firebase calls
        // onChildAdded once for each existing child first, then again for each new one.
        testsListener = testsRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                HashMap data = (HashMap) dataSnapshot.getValue();

                addRegisterTest(dataSnapshot.getKey(), data);

                Log.d(TAG, String.valueOf(data.keySet()));
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                // A changed answer takes the same path as a new one: it replaces the map entry and
                // notifies again if still valid.
                HashMap data = (HashMap) dataSnapshot.getValue();

                addRegisterTest(dataSnapshot.getKey(), data);

                Log.d(TAG, String.valueOf(data.keySet()));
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


        });
    }

    private void addRegisterTest(String idChildren, HashMap<String, Object> data){
        // The casts assume "date" holds a whole number and "test" a boolean; Firebase returns
        // whole numbers as Long.
        long date = (long)data.get("date");
        boolean result = (boolean)data.get("test");

        StudentTest register = new StudentTest(idChildren, date, result);

        // Expired answers are neither stored nor reported, so an earlier entry under the same key
        // stays as it was.
        if(!register.isValid)
            return;

        listTest.put(idChildren, register);
        listener.onNewTestRegistered(register);
    }

    /**
     * Returns null for an id with no valid answer received yet.
     */
    public StudentTest getTestByStudentId(String id){
        if(listTest.containsKey(id)){
            return listTest.get(id);
        }else{
            return null;
        }
    }

    public class StudentTest{
        public boolean isValid = false;
        public String id;
        public boolean result;
        public String timeStamp;

        long date;

        StudentTest(String id, long date, boolean result){
            this.date = date;
            this.id = id;
            this.result = result;

            checkIfValid();
        }


        private void checkIfValid(){
            // The comparison is strict, so an answer dated exactly at unixLimit stays invalid.
            if(date > unixLimit){
                isValid = true;
            }

            timeStamp = getTimeStamp();
        }

        private String getTimeStamp(){
            // date is read as seconds since the epoch. getHours and getMinutes use the device's
            // default time zone and give zero-padded "HH:MM", such as "09:05".
            Date dateStamp= new Date(date*1000);
            String r = ((dateStamp.getHours()<10) ? "0" + dateStamp.getHours():""+ dateStamp.getHours());
            r+= ":";
            r+= (dateStamp.getMinutes()<10) ? "0" + dateStamp.getMinutes():""+ dateStamp.getMinutes();

            return r;
        }
    }
}
