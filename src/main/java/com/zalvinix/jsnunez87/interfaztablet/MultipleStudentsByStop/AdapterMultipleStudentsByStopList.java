/*
 * Runs the per-stop attendance grid: a header row, then one row per student at the stop, then a
 * save-button row. Each row's yes/no radio buttons write into two lists: studentStatus, which runs
 * parallel to studentList, and studentToUpdate, which holds the absent students. Pressing save
 * opens a dialog listing the absent students. Confirming it spreads the elapsed time evenly over
 * the students, records each student through MainActivity's location service, and closes the
 * activity. On a PM trip only students marked present are recorded; otherwise every student is.
 */
package com.zalvinix.jsnunez87.interfaztablet.MultipleStudentsByStop;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.zalvinix.jsnunez87.interfaztablet.BusClasses.Estudiante;
import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;
import com.zalvinix.jsnunez87.interfaztablet.CustomDialog.AdapterCustomDialogListView;
import com.zalvinix.jsnunez87.interfaztablet.MainActivity;
import com.zalvinix.jsnunez87.interfaztablet.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

public class AdapterMultipleStudentsByStopList extends BaseAdapter {

    /**
     * Row order comes from this list; student index i is shown at grid position i+1.
     */
    ArrayList<Estudiante> studentList;
    MultipleStudentsByStopActivity context;
    int[] imageId;
    ArrayList<Estudiante> studentToUpdate;
    /**
     * Parallel to studentList by index, with true meaning present; saveChangesInDB reads it by the
     * same index.
     */
    ArrayList<Boolean> studentStatus;
    boolean isPMTravel = false;
    private String unattendanceList ="";
    /**
     * Static, so it is shared by all instances, and each constructor overwrites it with an
     * inflater from its own activity.
     */
    private static LayoutInflater inflater;
    AttendanceListConfiguration stringConfig;
    /**
     * initialTime is seconds carried in by the activity, and startUnix is the epoch second at
     * construction; saveChangesInDB adds them to get the total stop time.
     */
    int initialTime;
    long startUnix;

    static final String TAG = "InasistenciaMan";

    public AdapterMultipleStudentsByStopList(MultipleStudentsByStopActivity context, ArrayList<Estudiante> studentsInStop,
                                             int[] prgmImages,boolean isPM, int initialTimeUnix){
        studentList = studentsInStop;
        this.context = context;
        imageId = prgmImages;
        studentToUpdate = new ArrayList<>();
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        isPMTravel = isPM;
        // Arrays.asList over a fresh Boolean array yields size() nulls, and the fill turns them to
        // true so every student starts as present; unboxing a null in getView would throw.
        studentStatus = new ArrayList<>(Arrays.asList(new Boolean[studentList.size()]));
        Collections.fill(studentStatus, true);
        stringConfig = new AttendanceListConfiguration(isPMTravel);
        startUnix = System.currentTimeMillis()/1000;
        initialTime = initialTimeUnix;
        Log.d(TAG,"AdapterInit "+isPMTravel+" "+studentList.size());
    }

    //Number of Indexes
    @Override
    public int getCount() {
        // Two extra positions surround the students, so 3 students give positions 0 (header), 1–3
        // (students) and 4 (save button).
        return studentList.size()+2;
    }

    //Index current view
    @Override
    public Object getItem(int position) {
        return position;
    }

    //Index of current view
    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder{
        TextView tv;
        ImageView img;
        RadioButton si;
        RadioButton no;
        public ImageView cruz;
        ImageView check;
        TextView labelStop;
    }

    //For each index it is specified what to show and returns the inflated layout
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Holder holder = new Holder();
        View rowView;


        // Position 0 is the explanatory header, coloured by stringConfig.
        if (position == 0) {
            rowView = inflater.inflate(R.layout.explicacion_asistencia,null);
            ((TextView)rowView.findViewById(R.id.explanation_subtittle)).setText(stringConfig.mainDescription);
            stringConfig.configureViewDescription(rowView);
            return rowView;
        }

        else if (position == (getCount()-1)) {

            // The last position always holds the save button, whose click opens the confirmation
            // dialog.
            rowView = inflater.inflate(R.layout.view_boton_guardar_asistencia,null);
            final Button btn = (Button) rowView.findViewById(R.id.confAsistenciaBtt);
            setConfirmationListener(btn);
            return rowView;
        }

        else {

            // Shifts past the header, so grid position 1 reads student index 0.
            final int posFinal = position-1;

            rowView = inflater.inflate(R.layout.multiple_students_in_stop_cell, null);
            final View cellView = rowView;

            holder.tv = (TextView) rowView.findViewById(R.id.cell_module_message_student_name);
            holder.img = (ImageView) rowView.findViewById(R.id.imageView1);
            holder.si = (RadioButton) rowView.findViewById(R.id.radioSiEsta);
            holder.no = (RadioButton) rowView.findViewById(R.id.radioNoEsta);
            holder.cruz = (ImageView) rowView.findViewById(R.id.cruz);
            holder.check = (ImageView) rowView.findViewById(R.id.check);
            holder.labelStop = (TextView) rowView.findViewById(R.id.stop_label);

            // PM trips label the options as getting off, other trips as getting on.
            holder.si.setText(isPMTravel ? "Baj\u00f3" : "Subi\u00f3" );
            holder.no.setText(isPMTravel ? "No Baj\u00f3" : "No Subi\u00f3" );

            final Estudiante iStu = studentList.get(posFinal);
            final boolean booleanValue = studentStatus.get(posFinal);

            holder.tv.setText(iStu.nombreCompleto);
            Random rand = new Random();


            // Picks one of the first six entries of imageId on every render, so a row's picture
            // can change when it is redrawn, and imageId needs at least six entries.
            int randomNum = rand.nextInt(6);

            holder.img.setImageResource(imageId[randomNum]);

            // The label shows only when this row's stop differs from the stop of the row above it
            // in the list, whatever order the rows are rendered in.
            if(posFinal == 0 || iStu.paradero != studentList.get(posFinal - 1).paradero){
                holder.labelStop.setText("- Paradero "+iStu.paradero+" -");
            }
            else
                holder.labelStop.setVisibility(View.INVISIBLE);

            final int verde = context.getResources().getColor(R.color.busescool_verde_tras);
            final int rojo = context.getResources().getColor(R.color.busescool_rojo_tras);

            // Every call inflates a new row and ignores convertView, so the colour, checked radio
            // and icon are rebuilt here from studentStatus each time.
            if(booleanValue){
                rowView.setBackgroundColor(verde);
                holder.si.setChecked(true);
                holder.check.setVisibility(View.VISIBLE);
            }

            else {

                rowView.setBackgroundColor(rojo);
                holder.cruz.setVisibility(View.VISIBLE);
                holder.no.setChecked(true);
            }

            // Each listener updates the absence list and the status list, then repaints the
            // captured cell directly instead of asking the grid to re-render.
            holder.si.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    statusHasChange(iStu,true,posFinal);
                    studentStatus.set(posFinal,true);
                    cellView.setBackgroundColor(verde);
                    holder.cruz.setVisibility(View.INVISIBLE);
                    holder.check.setVisibility(View.VISIBLE);
                }
            });
            holder.no.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    statusHasChange(iStu,false,posFinal);
                    studentStatus.set(posFinal,false);
                    cellView.setBackgroundColor(rojo);
                    holder.cruz.setVisibility(View.VISIBLE);
                    holder.check.setVisibility(View.INVISIBLE);
                }
            });
            return rowView;
        }
    }

    /**
     * studentToUpdate holds the students currently marked as absent, each once, in the order they
     * were marked. A "yes" removes the student.
     */
    private void statusHasChange(Estudiante estudiante, boolean value, int posFinal) {
        if (value)
        { studentToUpdate.remove(estudiante);
            Log.d(TAG,"statusHasChange: confirmed "+estudiante.id+": "+studentToUpdate.size() );
        }
        else if (!studentToUpdate.contains(estudiante)) {
            studentToUpdate.add(estudiante);
            Log.d(TAG,"statusHasChange: unnatendance "+estudiante.id+": "+studentToUpdate.size() );
        }

        Log.d(TAG,"statusHasChange:"+ estudiante.id+" " +posFinal+": "+value);
    }

    private void setConfirmationListener(Button button) {

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSumaryOfChanges();
            }
        });
    }

    private void showSumaryOfChanges() {

        // The array is used only for its length: when it is empty, the dialog asks whether all
        // students got on or off instead of showing the usual confirmation message.
        String[] studentNamesList = new String[studentToUpdate.size()];

        for(int i = 0; i<studentToUpdate.size();i++){
            studentNamesList[i] = String.valueOf(studentToUpdate.get(i).nombreCompleto);
        }

        View alertCustomdialog = context.getLayoutInflater().inflate(R.layout.custom_alert_dialog_list_view, null);
        TextView tittleExplanation = (TextView) alertCustomdialog.findViewById(R.id.lad_labelquestion);
        if (studentNamesList.length == 0)
            tittleExplanation.setText(isPMTravel
                    ? "Todos los estudiantes bajaron en el paradero?"
                    : "Todos los estudiantes subieron en el paradero?");
        else tittleExplanation.setText(stringConfig.confirmationMessage);

        ListView listStudentsToConfirm =  (ListView) alertCustomdialog.findViewById(R.id.lad_students_list_view);

        // The dialog lists studentToUpdate itself, so it shows the absent students in the order
        // they were marked.
        AdapterCustomDialogListView adapter = new AdapterCustomDialogListView(this.context, studentToUpdate);
        listStudentsToConfirm.setAdapter(adapter);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setTitle(context.getResources().getString(R.string.tittle_attendance_confirmation));
        alertDialogBuilder.setView(alertCustomdialog);
        // The dialog cannot be dismissed from outside; the negative button has no listener and
        // just closes it, leaving every choice in place for another pass.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setNegativeButton(context.getResources().getString(R.string.label_attendance_new_revision), null);

        alertDialogBuilder.setPositiveButton(context.getResources().getString(R.string.label_attendance_confirmation),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        saveChangesInDB();
                    }
                });
        alertDialogBuilder.create().show();

    }

    private void saveChangesInDB() {
        long nowUnix = System.currentTimeMillis()/1000;
        // Example: adapter built 90 s ago and initialTime 30 gives totalTime 120.
        int totalTime = (int) (nowUnix - startUnix) + initialTime;

        // Integer division truncates before Math.round sees the value, so 120 s over 7 students
        // gives 17.
        int averageTime_perStudent = Math.round(totalTime/studentList.size());
        int counter = 0;
        for(Estudiante iStu: studentList){
            // counter walks studentStatus in step with the for-each over studentList.
            boolean status = studentStatus.get(counter);
            if (isPMTravel){
                if(status)
                    logStopInfo(iStu,status,averageTime_perStudent);
            }
            else
                logStopInfo(iStu,status,averageTime_perStudent);
            counter++;
        }
        // Closes the activity after every record has been handed to the location service.
        context.finish();

    }

    private void logStopInfo(Estudiante iStudent, boolean status, int alarmTime){

        // "abordo" or "noabordo" is passed to checkForPush, while Ctes.buildStatus receives the
        // boolean itself.
        String asistencia = status ? "abordo" : "noabordo";
        // The per-student time is narrowed to short here.
        String value = Ctes.buildStatus(iStudent, (short) alarmTime, status);

        // For each student, three calls on the shared service run in this order: checkForPush,
        // setCurrentLogStatus("-"), then saveLocationInFB with the built value.
        MainActivity.mLocationService.checkForPush(asistencia,iStudent.id);
        MainActivity.mLocationService.setCurrentLogStatus("-");
        MainActivity.mLocationService.saveLocationInFB(value);
    }

    /**
     * Holds the trip-dependent confirmation and description strings, chosen once when the adapter
     * is built.
     */
    private class AttendanceListConfiguration{
        String confirmationMessage;
        String mainDescription;

        public AttendanceListConfiguration(boolean isPM) {
            this.confirmationMessage = isPM
                    ? context.getResources().getString(R.string.multiple_students_stop_confirmation_pm)
                    : context.getResources().getString(R.string.multiple_students_stop_confirmation_am);

            mainDescription = isPM
                    ? context.getResources().getString(R.string.multiple_students_stop_description_pm)
                    : context.getResources().getString(R.string.multiple_students_stop_description_am);
        }
        /**
         * Header styling: white title and subtitle text on a Tomato background.
         */
        void configureViewDescription(View v) {
            int baseAppColor = context.getResources().getColor(R.color.White);
            ((TextView) v.findViewById(R.id.explanation_subtittle)).setTextColor(baseAppColor);
            ((TextView) v.findViewById(R.id.explanation_tittle)).setTextColor(baseAppColor);
            v.setBackgroundResource(R.color.Tomato);
        }
    }

}
