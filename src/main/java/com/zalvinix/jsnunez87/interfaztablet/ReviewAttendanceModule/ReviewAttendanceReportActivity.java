package com.zalvinix.jsnunez87.interfaztablet.ReviewAttendanceModule;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.WindowManager;
import android.widget.GridView;

import com.zalvinix.jsnunez87.interfaztablet.AttendanceListActivity.AttendanceListActivity;
import com.zalvinix.jsnunez87.interfaztablet.BusClasses.Ruta;
import com.zalvinix.jsnunez87.interfaztablet.R;

/**
 * Review of the last morning trip: the monitor corrects each completed student's attendance and
 * gives the reason of an absence.
 */
public class ReviewAttendanceReportActivity extends AppCompatActivity {

    GridView gridView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_review_attendance_report);

        // The ids of the last trip, as the location service stored them.
        SharedPreferences pref = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        Ruta ruta = new Ruta(this, pref.getString("SERV_IDCOLEGIO", null), pref.getString("SERV_IDRUTA", null));

        gridView = (GridView) findViewById(R.id.gridViewReport);
        gridView.setAdapter(new AdapterStudentsAttendanceReport(this, ruta, AttendanceListActivity.prgmImages));
    }
}
