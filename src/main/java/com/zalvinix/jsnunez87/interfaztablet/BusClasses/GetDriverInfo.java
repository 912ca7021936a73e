package com.zalvinix.jsnunez87.interfaztablet.BusClasses;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import java.util.Map;

/**
 * Reads the monitor's record (Monitor/<uid>) and then the school's (<Id_Colegio>/Info) once, and
 * stores their text fields under the same names in "PreferenciasUsuario": driver, monitor, the
 * linked routes (Ids_Rutas, Descripcion), school name, address, position and KEY_STRING_GEO_ZONE.
 */
public class GetDriverInfo {

    final String TAG = "GetDriverInfo";
    SharedPreferences preferences;
    DatabaseReference firebase = FirebaseDatabase.getInstance().getReference();

    public GetDriverInfo(Context context) {
        preferences = context.getSharedPreferences("PreferenciasUsuario", Context.MODE_PRIVATE);
        String uid = preferences.getString("uid", "");
        if (!uid.isEmpty()) {
            firebase.child("Monitor").child(uid).addListenerForSingleValueEvent(new FieldsReader(true));
        }
    }

    /**
     * Stores the text fields of a record; nested records, such as Version or Config, are left
     * out. The monitor's reader then reads the school of the Id_Colegio the login stored.
     */
    private class FieldsReader implements ValueEventListener {
        final boolean thenReadSchool;

        FieldsReader(boolean thenReadSchool) {
            this.thenReadSchool = thenReadSchool;
        }

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Object record = dataSnapshot.getValue();
            if (record instanceof Map) {
                SharedPreferences.Editor editor = preferences.edit();
                for (Map.Entry<?, ?> field : ((Map<?, ?>) record).entrySet()) {
                    if (field.getValue() instanceof String) {
                        editor.putString(field.getKey().toString(), (String) field.getValue());
                    }
                }
                editor.apply();
            }
            String idColegio = preferences.getString("Id_Colegio", "");
            if (thenReadSchool && !idColegio.isEmpty()) {
                firebase.child(idColegio).child("Info").addListenerForSingleValueEvent(new FieldsReader(false));
            }
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            Log.d(TAG, "onCancelled: " + databaseError.toException());
        }
    }
}
