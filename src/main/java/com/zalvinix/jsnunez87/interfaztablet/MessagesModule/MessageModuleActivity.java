/*
 * Shows today's news for one bus route. onCreate takes the route id from the intent and the school
 * id from shared preferences, then reads once from the Firebase path
 * school/NovedadesDiarias/Rutas/route/date. Each child becomes a Message, and displayBusNews sets
 * the layout and binds a MessageModuleListAdapter over the list. With no entries, or if the read
 * is cancelled, the activity shows a toast and closes.
 */
package com.zalvinix.jsnunez87.interfaztablet.MessagesModule;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.GridView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;
import com.zalvinix.jsnunez87.interfaztablet.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MessageModuleActivity extends AppCompatActivity {

    GridView gv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Show activity fullscreen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        String idBus = getIntent().getStringExtra("IDRUTA");
        SharedPreferences sharedPreferences = getSharedPreferences("PreferenciasUsuario",MODE_PRIVATE);
        // Read from the same file AdminSesion writes, and null when that key was never saved
        // there.
        String idColegio = sharedPreferences.getString("Id_Colegio",null);

        getMessagesRegisteredInBus(idColegio,idBus);

    }

    private void getMessagesRegisteredInBus(String idColegio, final String idBus) {
        DatabaseReference firebase = FirebaseDatabase.getInstance().getReference();

        Query query = firebase.child(idColegio).child("NovedadesDiarias")
                .child("Rutas").child(idBus).child(Ctes.getDateString());

        final ArrayList<Message> msgList= new ArrayList<>();

        query.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                // Taken before the loop so the empty case can be tested after it.
                short childrenCount = (short) dataSnapshot.getChildrenCount();
                for (DataSnapshot d : dataSnapshot.getChildren()) {
                    // Each child must be a map of strings; any key missing from it becomes a null
                    // field in the Message.
                    HashMap<String,String> map = (HashMap<String, String>) d.getValue();

                    msgList.add(new Message(map.get("studentName"),
                            map.get("type"),map.get("time"),
                            map.get("msg"),map.get("user"),
                            map.get("studentId")));

                    // Runs once per child, so the layout and adapter are rebuilt for every entry;
                    // after the last pass the grid shows the full list.
                    displayBusNews(msgList,idBus);
                }

                //No news registered handled from here
                if(childrenCount==0){
                    Ctes.showToastShortOk(MessageModuleActivity.this,"No hay novedades registradas el día de hoy!");
                    finish();
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
                Ctes.showToastShortOk(MessageModuleActivity.this,"No se pudieron leer las novedades");
                finish();
            }
        });
    }
    public void displayBusNews(ArrayList<Message> messages, String idBus) {
        // The layout is set here, not in onCreate, so the screen has no content view until the
        // first entry arrives.
        setContentView(R.layout.message_module_activity);

        gv = (GridView) findViewById(R.id.gridViewMessageActivity);

        // The adapter keeps this same list object rather than a copy, so entries added by later
        // loop passes are visible to it.
        MessageModuleListAdapter grid_adapter = new MessageModuleListAdapter(this, messages,idBus);
        gv.setAdapter(grid_adapter);

    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
