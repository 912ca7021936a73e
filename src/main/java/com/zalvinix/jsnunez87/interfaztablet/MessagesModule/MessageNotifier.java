package com.zalvinix.jsnunez87.interfaztablet.MessagesModule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;

import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;
import com.zalvinix.jsnunez87.interfaztablet.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * Listens to today's news for one bus. It keeps the latest message per student for the current
 * half of the day and hands each student's message out at most once.
 */
public class MessageNotifier {
    static String TAG = "MessageNotifier";
    private HashMap<String, Message> messageList = new HashMap<>();
    private MessageNotifierListener listener; //Listener to update messages
    private DatabaseReference newsRef;
    private ChildEventListener newsListener;
    String schoolId;
    String busId;
    ArrayList<String> messagesShown = new ArrayList<>();
    DatabaseReference firebase = FirebaseDatabase.getInstance().getReference();
    String timeInDay;

    public MessageNotifier(String schoolId, String busId){
        this.schoolId=schoolId;
        this.busId=busId;

        //Determine the part of the day (AM/PM)
        Calendar calendar = Calendar.getInstance();
        calendar.getTime();
        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        // Up to hour 10 is AM, later is PM, as in the rest of the app. This is fixed when the
        // object is built and not recomputed.
        if(hours<=Ctes.horaCambioManana_Tarde){
           timeInDay = "AM";
        }else{
            timeInDay = "PM";
        }
    }
    public void setListener(MessageNotifierListener newListener) {
        listener = newListener;
        // The listener is stored before registering so addMessage never reaches a null listener.
        // A later call replaces the database listener of the one before.
        removeListener();
        syncMessageData();

    }

    /**
     * Detaches the database listener, so that the owner can be let go when it closes.
     */
    public void removeListener() {
        if (newsListener != null) newsRef.removeEventListener(newsListener);
        newsListener = null;
    }
    //Get all firebase data
    private void syncMessageData() {
        Log.d(TAG, "ListenerSet");
        newsRef = firebase.child(schoolId).child("NovedadesDiarias")
                .child("Rutas").child(busId).child(Ctes.getDateString());
        newsListener = newsRef.addChildEventListener(new ChildEventListener() {
            @Override
            public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                HashMap<String,String> map = (HashMap<String, String>) dataSnapshot.getValue();
                addMessage(dataSnapshot.getKey(), map);
                Log.d(TAG, String.valueOf(map.keySet()));
            }

            @Override
            public void onChildChanged(DataSnapshot dataSnapshot, String s) {
                HashMap<String,String> map = (HashMap<String, String>) dataSnapshot.getValue();
                addMessage(dataSnapshot.getKey(), map);
                Log.d(TAG, String.valueOf(map.keySet()));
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

    private void addMessage(String getKey, HashMap<String, String> map) {
        Message newMessage = new Message(map.get("studentName"),map.get("type"),map.get("time"),map.get("msg"),map.get("user"),map.get("studentId"));

        // Only keep messages for the current part of the day
        if(map.get("time").toLowerCase().indexOf(timeInDay.toLowerCase())==-1) {
            return;
        }
        // Keyed by student, so a later or changed entry replaces the earlier one.
        messageList.put(map.get("studentId"),newMessage);
        //Notify main activity
        listener.onNewMessageRegistered(newMessage);
    }

    public interface MessageNotifierListener{
        void onNewMessageRegistered(Message message);
    }

    public Message getMessageByStudent(String studentId) {
        // Once a student's message has been returned, later calls return null even if a newer
        // message arrives.
        if(messagesShown.contains(studentId)){
            //Already showed make sure to return null
            return null;
        }
        if(messageList.containsKey(studentId)){
            messagesShown.add(studentId);
            return messageList.get(studentId);
        }
        return null;
    }

    public void showMessageOnScreen(Context context, Message message){
        // The dialog is not cancelable and closes only through its button.
        new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                .setTitle("Información")
                .setMessage(message.studentName+", tiene la siguiente novedad: \n\n"+
                       message.message+"\n\nJornada: "+message.time+"\nReporta: "+message.userName)
                .setPositiveButton("Entendido", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //Nothing to do here
                    }
                }).setCancelable(false)
                .show();
    }

}
