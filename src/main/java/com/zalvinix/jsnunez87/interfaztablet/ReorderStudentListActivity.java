/*
 * Shows the students of one route sorted by their stop number for the current half of the day,
 * lets the monitor move the checked student up or down, and writes back new stop numbers. One
 * database read fills three parallel lists of ids, names and original stops. The up and down
 * buttons swap the same index in all three lists, and saving walks them in list order to number
 * the stops. The half of the day is fixed when the screen opens, so the same column is both read
 * and written.
 */
package com.zalvinix.jsnunez87.interfaztablet;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Lets the monitor change the order of the stops of one route: the students are listed in stop
 * order for this half of the day, one is moved up or down, and saving numbers the stops again.
 */
public class ReorderStudentListActivity extends Activity {

    private DatabaseReference estudiantesRef;
    /**
     * The morning or afternoon stop field, chosen once in onCreate; sorting, parsing and saving
     * all use it.
     */
    private String paraderoColumn;
    /**
     * Index i of ids, nombres and paraderos always describes the same student, which is why every
     * change swaps all three.
     */
    private final ArrayList<String> ids = new ArrayList<>();
    private final ArrayList<String> nombres = new ArrayList<>();
    /**
     * The stop each student had when loaded; it travels with its row on a swap and is only
     * compared, never renumbered, until saving.
     */
    private final ArrayList<Long> paraderos = new ArrayList<>();
    private ArrayAdapter<String> adapter;
    private ListView listView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_reorder_student_list);

        String schoolId = getIntent().getStringExtra("KEY_PRESELECTED_SCHOOL_ID");
        String busId = getIntent().getStringExtra("KEY_PRESELECTED_BUS_ID");
        // Up to hour 10 the morning stops are ordered, from 11 on the afternoon ones.
        int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
        paraderoColumn = hour <= Ctes.horaCambioManana_Tarde ? Ctes.PARADERO_MANANA : Ctes.PARADERO_TARDE;

        listView = (ListView) findViewById(R.id.lista_reordenar);
        // Single choice makes getCheckedItemPosition return the one selected row that moveSelected
        // moves.
        listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_single_choice, nombres);
        listView.setAdapter(adapter);

        findViewById(R.id.boton_subir).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveSelected(-1);
            }
        });
        findViewById(R.id.boton_bajar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                moveSelected(1);
            }
        });
        findViewById(R.id.boton_guardar_orden).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveOrder();
            }
        });

        estudiantesRef = FirebaseDatabase.getInstance().getReference()
                .child(schoolId).child("Rutas").child(busId).child("Estudiantes");
        // A single read: the lists are filled once, and later database changes do not reach this
        // screen.
        estudiantesRef.addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                showStudents(dataSnapshot);
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
    }

    private void showStudents(DataSnapshot dataSnapshot) {
        ArrayList<DataSnapshot> students = new ArrayList<>();
        for (DataSnapshot student : dataSnapshot.getChildren()) students.add(student);
        // Collections.sort is stable, so students on the same stop keep the order the snapshot
        // gives them.
        Collections.sort(students, (a, b) -> Long.compare(stopOf(a), stopOf(b)));
        for (DataSnapshot student : students) {
            Map<?, ?> datos = (Map<?, ?>) student.getValue();
            ids.add(student.getKey());
            paraderos.add(stopOf(student));
            nombres.add(datos.get(Ctes.NOMBRES_ESTUDIANTE) + " " + datos.get(Ctes.APELLIDOS_ESTUDIANTE));
        }
        // The adapter holds nombres itself, so it only needs to be told the list changed.
        adapter.notifyDataSetChanged();
    }

    private long stopOf(DataSnapshot student) {
        // String.valueOf accepts the stop whether it is stored as a number or as text; a student
        // with no value in the column makes parseLong throw.
        return Long.parseLong(String.valueOf(((Map<?, ?>) student.getValue()).get(paraderoColumn)));
    }

    /**
     * Swaps the selected student with the one above (-1) or below (1).
     */
    private void moveSelected(int direction) {
        int from = listView.getCheckedItemPosition();
        int to = from + direction;
        // Returns when nothing is checked, when the first row would go up (to is -1), or when the
        // last row would go down (to equals the size).
        if (from == ListView.INVALID_POSITION || to < 0 || to >= ids.size()) return;
        Collections.swap(ids, from, to);
        Collections.swap(nombres, from, to);
        Collections.swap(paraderos, from, to);
        adapter.notifyDataSetChanged();
        // Keeping the moved row checked lets repeated clicks carry it further.
        listView.setItemChecked(to, true);
    }

    /**
     * Numbers the stops from 1 in list order; a row keeps the number of the row above it when both
     * shared a stop before, so students of one stop stay together.
     */
    private void saveOrder() {
        // Keys are id/column paths, so updateChildren changes only the stop field of each student
        // and leaves the rest of its data.
        Map<String, Object> nuevos = new HashMap<>();
        int parada = 0;
        for (int i = 0; i < ids.size(); i++) {
            // A new number starts at the first row and wherever the original stop differs from the
            // row above; original stops 4, 4, 2 in list order become 1, 1, 2.
            if (i == 0 || !paraderos.get(i).equals(paraderos.get(i - 1))) parada++;
            nuevos.put(ids.get(i) + "/" + paraderoColumn, parada);
        }
        estudiantesRef.updateChildren(nuevos, new DatabaseReference.CompletionListener() {
            @Override
            public void onComplete(DatabaseError error, DatabaseReference ref) {
                // On an error nothing is shown, and the screen stays open with the edited order.
                if (error == null) {
                    Ctes.showToastShortOk(ReorderStudentListActivity.this, "¡Orden de paraderos guardado!");
                    finish();
                }
            }
        });
    }
}
