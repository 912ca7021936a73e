/*
 * Builds the student list for the current trip from the route held by
 * MainActivity.mLocationService and shows it in the grid through AdapterAttendanceStudentList. The
 * morning trip lists completed students. The afternoon trip lists pending students until the
 * start_pm flag is set, and blocks the back button during that first review. After the flag is
 * set, the afternoon trip lists completed students.
 */
package com.zalvinix.jsnunez87.interfaztablet.AttendanceListActivity;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.WindowManager;
import android.widget.GridView;

import com.zalvinix.jsnunez87.interfaztablet.BusClasses.Estudiante;
import com.zalvinix.jsnunez87.interfaztablet.BusClasses.Ruta;
import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;
import com.zalvinix.jsnunez87.interfaztablet.MainActivity;
import com.zalvinix.jsnunez87.interfaztablet.R;

import java.util.ArrayList;

public class AttendanceListActivity extends AppCompatActivity {

    public static int[] prgmImages={R.drawable.girl1,R.drawable.girl2,R.drawable.girl3,R.drawable.girl4,R.drawable.girl5,R.drawable.girl6};
    Context context;
    GridView gridView;
    ArrayList prgmName;

    boolean shouldAvoidClosing=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        ArrayList<Estudiante> estudianteArrayList = new ArrayList<>();
        Ruta ruta = MainActivity.mLocationService.ruta;


        // Empty by default, so the loop and the length check still work when viaje matches neither
        // case.
        String[] studiantesActivos = new String[]{};

        SharedPreferences shrdPref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        boolean pmRutaWasSent = shrdPref.getBoolean("start_pm", false);

        boolean isPMTravel = false;

        switch (MainActivity.viaje){
            case Manana:
                studiantesActivos = ruta.completedStudents;
                break;
            case Tarde:
                if (!pmRutaWasSent) {
                    studiantesActivos = ruta.pendingStudents;
                    // Back stays blocked until the adapter's save path calls finish.
                    shouldAvoidClosing = true;
                } else {
                    studiantesActivos = ruta.completedStudents;
                }
                isPMTravel = true;
                break;
        }

        for (String studentID:studiantesActivos) {
            estudianteArrayList.add(ruta.getStudent(studentID));
        }

        // finish() does not stop onCreate, so the layout and adapter below are still set before
        // the activity closes.
        if (studiantesActivos.length == 0){
            this.finish();
            Ctes.showToastShortOk(this,"No has reportado ningún estudiante hasta el momento");
        }


        setContentView(R.layout.activity_lista_de_asistencia);
        gridView=(GridView)findViewById(R.id.gridView1);
        // The adapter turns pmRutaWasSent and isPMTravel into its first-review mode, which applies
        // when the trip is in the afternoon and start_pm has not been sent.
        gridView.setAdapter(new AdapterAttendanceStudentList(AttendanceListActivity.this, estudianteArrayList, prgmImages,pmRutaWasSent,isPMTravel));

        MainActivity.asistencia_was_checked = true;
        // Cancels and clears any pending pause timer now that attendance has been opened.
        if (MainActivity.timeonpause != null){
            MainActivity.timeonpause.cancel();
            MainActivity.timeonpause = null;
        }

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        send_start_notification();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    public void send_start_notification(){
    }

    /**
     * While the afternoon review is pending, back only shows a warning and the activity stays
     * open.
     */
    @Override
    public void onBackPressed() {
        if (shouldAvoidClosing)
        {
            Ctes.showToastShortOk(this, getResources().getString(R.string.warning_need_to_review_atendance));

        }
        else
            super.onBackPressed();

    }
}
