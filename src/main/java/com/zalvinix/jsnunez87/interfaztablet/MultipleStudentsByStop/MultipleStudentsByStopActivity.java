/*
 * Opens the attendance grid for every student at the current student's stop. onCreate reads the
 * carried-in initial time, goes fullscreen, looks up the stop's students through MainActivity's
 * shared location service route, and sets the trip to PM only for the afternoon trip type. All of
 * that is then handed to AdapterMultipleStudentsByStopList, which saves the choices and finishes
 * this activity.
 */
package com.zalvinix.jsnunez87.interfaztablet.MultipleStudentsByStop;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.widget.GridView;

import com.zalvinix.jsnunez87.interfaztablet.BusClasses.Estudiante;
import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;
import com.zalvinix.jsnunez87.interfaztablet.MainActivity;
import com.zalvinix.jsnunez87.interfaztablet.R;

import java.util.ArrayList;

public class MultipleStudentsByStopActivity extends AppCompatActivity {

    ArrayList prgmName;
    /**
     * The adapter picks a random index from 0 to 5 into this array for each row's picture.
     */
    public static int [] prgmImages = {R.drawable.girl1,
            R.drawable.girl2,
            R.drawable.girl3,
            R.drawable.girl4,
            R.drawable.girl5,
            R.drawable.girl6};
    Context context;
    GridView gv;
    short initialTime = 0;
    boolean shouldAvoidClosing = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast keeps only the low 16 bits, so 40000 becomes -25536 before reaching the
        // adapter.
        initialTime = (short) getIntent().getIntExtra("initialTime",0);
        this.getWindow().setFlags(android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN,
                android.view.WindowManager.LayoutParams.FLAG_FULLSCREEN);

        boolean isPMTravel;
        short stopNumber = MainActivity.mLocationService.ruta.getCurrentStudent().paradero;
        ArrayList<Estudiante> studentsInStop = MainActivity.mLocationService.ruta.getStudentsInStop(stopNumber);

        // Only Tarde marks a PM trip; any other value of viaje is treated as AM.
        switch (MainActivity.viaje){

            case Tarde:
                isPMTravel = true; break;

            default: isPMTravel = false; break;

        }

        // finish() does not leave onCreate, so the layout and adapter below are still set up, with
        // an empty list.
        if(studentsInStop.size() == 0){
            finish();
            Ctes.showToastShortOk(this,"No hay estudiantes en el paradero");
        }

        setContentView(R.layout.activity_multiple_students_by_stop);
        gv = (GridView) findViewById(R.id.gridViewElement);
        gv.setAdapter(new AdapterMultipleStudentsByStopList(this, studentsInStop, prgmImages,isPMTravel, initialTime));

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
}
