/*
 * Drives the attendance grid, which shows a header row, one row per student and a final
 * save-button row. Presence, temperature completion and the chosen temperature option are kept in
 * three lists that run parallel to studentList, so rows that are rebuilt can be redrawn from them.
 * The radio buttons in each row update these lists and collect the students to save in
 * studentToUpdate. The save row opens a summary dialog, and confirming it writes each collected
 * student's status through MainActivity.mLocationService and then closes the activity. Two modes
 * run through every method: the first afternoon review (firstTimeOpen && isPMTravel), where
 * everyone starts present and temperatures may be required, and a normal mode that edits each
 * student's current estado.
 */
package com.zalvinix.jsnunez87.interfaztablet.AttendanceListActivity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.zalvinix.jsnunez87.interfaztablet.BusClasses.Estudiante;
import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;
import com.zalvinix.jsnunez87.interfaztablet.CustomClass.Tutorial;
import com.zalvinix.jsnunez87.interfaztablet.CustomDialog.AdapterCustomDialogListView;
import com.zalvinix.jsnunez87.interfaztablet.MainActivity;
import com.zalvinix.jsnunez87.interfaztablet.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Random;

public class AdapterAttendanceStudentList extends BaseAdapter {
    static final String TAG="InasistenciaMan";
    /**
     * Indexed by student position, which is the grid position minus one, and filled once per
     * student in the constructor.
     */
    ArrayList<Estudiante> studentList;
    /**
     * In the first afternoon review this holds only the students marked absent; in normal mode it
     * holds students whose estado actually flipped.
     */
    ArrayList<Estudiante> studentToUpdate;
    ArrayList<Boolean> studentStatus;
    ArrayList<Boolean> temperatureStatus;

    /**
     * A value of -1 means no temperature option has been picked yet. Any other value is the
     * checked RadioButton id, which getView uses to restore the choice when a row is rebuilt.
     */
    ArrayList<Integer> temperatureSelectorVal;
    boolean isTemperatureAvailable;
    boolean firstTimeOpen = false; //check if no info has been sent this PM
    boolean isPMTravel = false; //check if this is the afternoon route

    AttendanceListActivity context;
    /**
     * Static and assigned in the constructor, so the newest adapter instance's inflater is the one
     * getView uses.
     */
    private static LayoutInflater inflater=null;
    int[] imageId;

    private String unattendanceList="";

    AttendanceListConfiguration stringConfig;

    /**
     * startPMWasSent is inverted into firstTimeOpen. For example, an afternoon trip (pmTravel
     * true) whose start was not sent yet (startPMWasSent false) runs in the first-review mode.
     */
    public AdapterAttendanceStudentList(
            AttendanceListActivity activity,
            ArrayList<Estudiante> lista,
            int[] imageIds,
            boolean startPMWasSent,
            boolean pmTravel)
    {
        this.studentList = lista;
        this.context = activity;
        this.imageId = imageIds;
        this.studentToUpdate = new ArrayList<>();
        this.inflater = (LayoutInflater) this.context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        firstTimeOpen = !startPMWasSent;
        isPMTravel = pmTravel;

        stringConfig = new AttendanceListConfiguration(isPMTravel,firstTimeOpen);

        studentStatus = new ArrayList<Boolean>();
        temperatureStatus = new ArrayList<Boolean>();
        temperatureSelectorVal = new ArrayList<Integer>();

        for (Estudiante iStu: studentList) {
            if (firstTimeOpen && isPMTravel){//first afternoon review: everyone starts as present, temperature still pending
                this.studentStatus.add(true);
                this.temperatureStatus.add(false);
            }else{//keeps each student's current status
                this.studentStatus.add(iStu.estado);
                this.temperatureStatus.add(true);
            }
            temperatureSelectorVal.add(-1);
        }

        SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile",Context.MODE_PRIVATE);
        // Temperature controls appear only when the request_temperature preference is true, and it
        // defaults to false.
        isTemperatureAvailable = prefs.getBoolean("request_temperature",false);

        Log.d(TAG, "AdapterInit ".concat(""+firstTimeOpen) + " " + "" + isPMTravel + " " + "" + this.studentList.size() + "" + this.studentStatus.size());

    }

    @Override
    public int getCount() {
        // header row + students + save button row
        return studentList.size()+2;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than a student. The adapter reads students straight
        // from studentList.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        // convertView is ignored, so every call inflates a new row. All per-row state must
        // therefore live in the parallel lists and not in the views.
        final Holder holder=new Holder();

        final View rowView=inflater.inflate(R.layout.attendance_cell_layout, null);
        holder.tv=(TextView) rowView.findViewById(R.id.cell_module_message_student_name);
        holder.img=(ImageView) rowView.findViewById(R.id.imageView1);
        holder.si = (RadioButton)rowView.findViewById(R.id.radioSiEsta);
        holder.no = (RadioButton)rowView.findViewById(R.id.radioNoEsta);
        holder.cruz = (ImageView)rowView.findViewById(R.id.cruz);
        holder.check = (ImageView)rowView.findViewById(R.id.check);
        holder.labelStop = (TextView)rowView.findViewById(R.id.stop_label);

        holder.temperatureLabel = (TextView) rowView.findViewById(R.id.temperatureLabel);
        holder.lowTemperature = (RadioButton) rowView.findViewById(R.id.lowTemperatureButton);
        holder.highTemperature = (RadioButton) rowView.findViewById(R.id.highTemperatureButton);
        holder.temperatureSelector = (RadioGroup) rowView.findViewById(R.id.temperatureRegisterSelector);

        // This runs before the header and footer checks, so the demo tutorial is started for every
        // position drawn.
        if (MainActivity.demoMode){
            Tutorial.startOnAttendanceListTutorial(context,holder);
        }

        if (position==0) {
            final View headerView = inflater.inflate(R.layout.explicacion_asistencia, null);
            TextView tittle = ((TextView) headerView.findViewById(R.id.explanation_subtittle));
            tittle.setText(stringConfig.mainDescription);
            stringConfig.configureViewDescription(headerView);
            return headerView;
        }else if (position==getCount()-1){
            final View continueButtonView = inflater.inflate(R.layout.view_boton_guardar_asistencia, null);
            Button continueButton = (Button)continueButtonView.findViewById(R.id.confAsistenciaBtt);
            setConfirmationListener(continueButton);
            return continueButtonView;
        }


        // Shifts past the header row, so grid position 1 maps to studentList index 0.
        final int posFinal = position-1;
        final Estudiante iStu= studentList.get(posFinal);
        boolean isPresent=studentStatus.get(posFinal);

        holder.tv.setText(iStu.nombreCompleto);
        Random rand = new Random();

        // A random avatar from indexes 0 to 5 is picked on each draw, so imageId needs at least
        // six entries and a row's picture can change when it is redrawn.
        int n = rand.nextInt(6);
        holder.img.setImageResource(imageId[n]);

        // The stop label appears only when this row's stop differs from that of the row above it
        // in the list, whatever order the rows are drawn in.
        if (posFinal == 0 || iStu.paradero != studentList.get(posFinal - 1).paradero){
            holder.labelStop.setText("- Paradero "+iStu.paradero+" -");
        }else{
            // INVISIBLE rather than GONE keeps the label's space, so the rows stay aligned.
            holder.labelStop.setVisibility(View.INVISIBLE);
        }

        final int colorGreen = context.getResources().getColor(R.color.busescool_verde_tras);
        final int colorRed = context.getResources().getColor(R.color.busescool_rojo_tras);

        // Only one of the check and cross icons is made visible here. The other keeps whatever
        // visibility the layout gives it.
        if (isPresent) {
            rowView.setBackgroundColor(colorGreen);
            holder.si.setChecked(true);
            holder.check.setVisibility(View.VISIBLE);
        }
        else {
            rowView.setBackgroundColor(colorRed);
            holder.cruz.setVisibility(View.VISIBLE);
            holder.no.setChecked(true);
        }

        // Each listener captures this row's own holder and posFinal, so it updates only the row it
        // was attached to.
        holder.si.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                statusHasChange(iStu,true,posFinal);
                rowView.setBackgroundColor(colorGreen);
                holder.cruz.setVisibility(View.INVISIBLE);
                holder.check.setVisibility(View.VISIBLE);
                // Visibility changes only in the first-review mode, because toggleTemperatureView
                // does nothing else once temperature is enabled.
                toggleTemperatureView(true,holder.temperatureLabel,holder.temperatureSelector);
            }
        });

        holder.no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                statusHasChange(iStu,false,posFinal);
                rowView.setBackgroundColor(colorRed);
                holder.cruz.setVisibility(View.VISIBLE);
                holder.check.setVisibility(View.INVISIBLE);
                toggleTemperatureView(false,holder.temperatureLabel,holder.temperatureSelector);
                if (MainActivity.demoMode){
                    Tutorial.startOnAttendanceListTutorialWasCheck(context,holder);
                }
            }
        });

        // Runs after the presence state is applied, because it hides the temperature controls for
        // absent students in the first-review mode.
        initTemperatureView(holder.temperatureLabel,holder.temperatureSelector,isPresent, temperatureStatus.get(posFinal));
        if (temperatureSelectorVal.get(posFinal)!=-1)
            holder.temperatureSelector.check(temperatureSelectorVal.get(posFinal));

        holder.lowTemperature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Picking either level marks this student's temperature as done, which the save
                // check in showSumaryOfChanges requires.
                temperatureStatus.set(posFinal, true);
                registerTemperature(studentList.get(posFinal),"<37.5");
                // Read after the click, so the RadioGroup already reports the new choice, and the
                // id can be restored by a later getView.
                temperatureSelectorVal.set(posFinal,holder.temperatureSelector.getCheckedRadioButtonId());
                Log.d("Temperature",":"+holder.temperatureSelector.getCheckedRadioButtonId());
            }
        });

        holder.highTemperature.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                temperatureStatus.set(posFinal, true);
                // The alert is only informative: the high reading is still recorded and the
                // student stays marked present.
                showHighTemperatureAlert(studentList.get(posFinal));
                registerTemperature(studentList.get(posFinal),">37.5");
                temperatureSelectorVal.set(posFinal,holder.temperatureSelector.getCheckedRadioButtonId());
                Log.d("Temperature",":"+holder.temperatureSelector.getCheckedRadioButtonId());
            }
        });

        return rowView;
    }

    /**
     * Records one presence change. In the first-review mode an absence sets inasistencia and
     * counts the temperature as done, since absent students need no reading. Marking the student
     * present again takes them off studentToUpdate. In normal mode estado is changed and the
     * student is queued only when the new value differs, and absent names are added to
     * unattendanceList on each "no" click.
     */
    private void statusHasChange(Estudiante est, boolean isAttending, int position){
        if (firstTimeOpen && isPMTravel) {
            if (isAttending) {
                studentToUpdate.remove(est);
                // Present again: the temperature is done only if one was chosen for this student.
                temperatureStatus.set(position, temperatureSelectorVal.get(position) != -1);
                Log.d(TAG, "statusHasChange: confirmed " + est.id + ": " + studentToUpdate.size());
            } else {
                est.inasistencia = true;
                temperatureStatus.set(position, true);
                if (!studentToUpdate.contains(est))
                    studentToUpdate.add(est);
                Log.d(TAG, "statusHasChange: unnatendance " + est.id + ": " + studentToUpdate.size());
            }
        }else{
            if (est.estado != isAttending){
                est.estado = isAttending;
                studentToUpdate.add(est);
            }
            if (!isAttending){
                unattendanceList+=est.nombreCompleto+"\n";
            }
            Log.d(TAG, "statusHasChange: notPMFirst " + est.id + ": " + studentToUpdate.size());
        }
        Log.d(TAG, "statusHasChange:" + est.id + " " + position + ": " + isAttending );
        // Updated last, in both modes, so a rebuilt row shows the latest choice.
        studentStatus.set(position, isAttending);
    }

    /**
     * Shows or hides a row's temperature controls after a presence click, but only in the
     * first-review mode. When temperature is disabled it always hides them.
     */
    private void toggleTemperatureView(boolean tempEnabled, TextView tempLabel, RadioGroup tempSelector){
        if (!isTemperatureAvailable){
            tempLabel.setVisibility(View.INVISIBLE);
            tempSelector.setVisibility(View.INVISIBLE);
            return;
        }

        if (firstTimeOpen && isPMTravel){
            if (tempEnabled){
                tempLabel.setVisibility(View.VISIBLE);
                tempSelector.setVisibility(View.VISIBLE);
            }else{
                tempLabel.setVisibility(View.INVISIBLE);
                tempSelector.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Removes the temperature views from their parent when temperature is disabled or the list is
     * not in the first-review mode. Otherwise it only hides them for absent students, so a later
     * "yes" click can show them again.
     */
    private void initTemperatureView(TextView tempLabel, RadioGroup tempSelector, boolean attending, boolean isTemperatureOk){
        if (!isTemperatureAvailable){
            ((ViewGroup)tempLabel.getParent()).removeView(tempLabel);
            ((ViewGroup)tempSelector.getParent()).removeView(tempSelector);
        }

        else if (!firstTimeOpen || !isPMTravel){
            ((ViewGroup)tempLabel.getParent()).removeView(tempLabel);
            ((ViewGroup)tempSelector.getParent()).removeView(tempSelector);
        }

        if (firstTimeOpen && isPMTravel)
            if (!attending){
                tempLabel.setVisibility(View.INVISIBLE);
                tempSelector.setVisibility(View.INVISIBLE);
            }
    }

    /**
     * Both buttons only dismiss the dialog. The reading is saved by the caller in either case.
     */
    private void showHighTemperatureAlert(Estudiante est){
        AlertDialog.Builder confBuilder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        confBuilder.setTitle("¡ALERTA!")
                .setMessage(est.nombreCompleto+"  presenta una temperatura mayor a la permitida.\n\nPor el cuidado de todos, no debe acceder a la ruta escolar.")
                .setPositiveButton("Entendido",new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setCancelable(true)
                .show();
    }

    /**
     * Writes the level under
     * idColegio/Comunicacion/Respuestas/TemperaturaPorFecha/<date>-<AM|PM>/<student id>, so a
     * later pick for the same student and trip overwrites the earlier one.
     */
    private void registerTemperature(Estudiante estudiante,String temperatureLevel){
        DatabaseReference base = FirebaseDatabase.getInstance().getReference();
        String dateString = Ctes.getDateString();
        Calendar cal = Calendar.getInstance();
        cal.getTime();
        // The trip is AM when the current hour is at or below Ctes.horaCambioManana_Tarde. For
        // example, with a threshold of 12, 12:40 counts as AM and 13:05 counts as PM.
        String viaje = cal.get(Calendar.HOUR_OF_DAY)<=Ctes.horaCambioManana_Tarde?"AM":"PM";
        base.child(MainActivity.idColegio).child("Comunicacion")
                .child("Respuestas").child("TemperaturaPorFecha")
                .child(dateString+"-"+viaje)
                .child(estudiante.id).setValue(temperatureLevel);
    }

    private void setConfirmationListener(Button continueButton) {
        continueButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {

                showSumaryOfChanges();

            }
        }
        );

    }

    private void showSumaryOfChanges(){

        // Collects the queued students' names.
        String[] nameValues = new String[studentToUpdate.size()];

        for (int i=0;i<studentToUpdate.size();i++)
            nameValues[i]= String.valueOf(studentToUpdate.get(i).nombreCompleto);

        // The first-review mode shows the list of absent students and can be blocked. Normal mode
        // shows only the confirmation message.
        if (firstTimeOpen && isPMTravel) {

            View view = context.getLayoutInflater().inflate(R.layout.custom_alert_dialog_list_view, null);

            TextView tv = (TextView)view.findViewById(R.id.lad_labelquestion);

            if (nameValues.length==0)
                tv.setText("No reportaste ninguna inasistencia.\n\nTodos los estudiantes están abordó de la ruta?");
            else
                tv.setText(stringConfig.confirmationMessage);

            boolean canContinue = true;

            // Any student still false blocks the dialog. In this mode present students start false
            // until a level is picked, and absent ones are set to true.
            if (isTemperatureAvailable){
                for (boolean status: temperatureStatus){
                    if (!status) {
                        canContinue = false;
                        break;
                    }
                }
            }

            if (!canContinue){
                Ctes.showToastLong(context,"Debes completar los registros de temperatura antes de continuar");
                return;
            }

            ListView listView = (ListView) view.findViewById(R.id.lad_students_list_view);

            AdapterCustomDialogListView adapterCustomDialogListView = new AdapterCustomDialogListView(context,studentToUpdate);


            listView.setAdapter(adapterCustomDialogListView);

            AlertDialog.Builder confBuilder = new AlertDialog.Builder(context);

            confBuilder.setTitle(context.getResources().getString(R.string.tittle_attendance_confirmation));
            confBuilder.setView(view);
            confBuilder.setCancelable(false);
            // A null listener just dismisses the dialog, leaving the list open for another pass.
            confBuilder.setNegativeButton(context.getResources().getString(R.string.label_attendance_new_revision), null);
            confBuilder.setPositiveButton(context.getResources().getString(R.string.label_attendance_confirmation),
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveChangesInDB();
                        }
                    }
            );
            confBuilder.create().show();
        }else{
            AlertDialog.Builder confBuilder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
            confBuilder.setTitle("Control de Asistencia")
                    .setMessage(stringConfig.confirmationMessage)
                    .setPositiveButton(context.getResources().getString(R.string.label_attendance_confirmation),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            saveChangesInDB();
                        }
                    }
            )
                    .setNegativeButton(context.getResources().getString(R.string.label_attendance_new_revision),null)
                    .show();
        }
    }

    /**
     * Sends one status per queued student, built with its estado. In the first-review mode
     * statusHasChange sets inasistencia instead of estado, so here estado is the value the student
     * was loaded with.
     */
    private void saveChangesInDB(){
        for (Estudiante est:studentToUpdate) {
            String status = Ctes.buildStatus(est,(short)0,est.estado);
            MainActivity.mLocationService.saveLocationInFB(status);
            if (firstTimeOpen && isPMTravel){
                MainActivity.mLocationService.checkForPush("inasistencia_reportada",est.id);
            }
        }

        if (firstTimeOpen && isPMTravel)
            checkStartPushNotification();

        // Always closes the activity after saving, which is the only exit while back is blocked in
        // the afternoon review.
        context.finish();
    }

    /**
     * Sends the start_pm push at most once, then sets the flag. AttendanceListActivity reads that
     * flag, so later openings of the list use normal mode.
     */
    private void checkStartPushNotification(){
        SharedPreferences prefs = context.getSharedPreferences("MyPrefsFile",Context.MODE_PRIVATE);
        boolean pmWasSent = prefs.getBoolean("start_pm",false);
        Log.d(TAG,"PM was sent"+pmWasSent);
        if (!pmWasSent){
            MainActivity.mLocationService.checkForPush("start_pm",null);
            context.getSharedPreferences("MyPrefsFile",Context.MODE_PRIVATE).edit().putBoolean("start_pm",true).apply();
        }
    }

    /**
     * Created fresh in each getView call and passed to the Tutorial methods, which is why cruz is
     * public.
     */
    public class Holder
    {
        TextView tv;
        ImageView img;
        RadioButton si;
        RadioButton no;
        public ImageView cruz;
        ImageView check;
        TextView labelStop;

        TextView temperatureLabel;
        RadioButton lowTemperature;
        RadioButton highTemperature;
        RadioGroup temperatureSelector;
    }

    /**
     * Picks the header and confirmation texts for the current mode. It reads context, so it must
     * be built after the constructor sets it.
     */
    private class AttendanceListConfiguration {

        boolean isCheckingAttendance = false;

        String title;
        String mainDescription;
        String confirmationMessage;

        public AttendanceListConfiguration(boolean isPMTravel, boolean firstTimeAttendance){
            if (isPMTravel && firstTimeAttendance){
                isCheckingAttendance = true;
                configureCheckList();
            }else{
                configureNormal();
            }

        }

        void configureCheckList(){
            mainDescription = context.getResources().getString(R.string.review_attendance_main_description_first_time);
            confirmationMessage = context.getResources().getString(R.string.review_attendance_confirmation_message_first_time);
        }

        void configureNormal(){
            mainDescription = context.getResources().getString(R.string.review_attendance_main_description);
            confirmationMessage = context.getResources().getString(R.string.review_attendance_confirmation_message);
        }

        /**
         * Only the first-review mode restyles the header, with white text on the action-bar color.
         */
        void configureViewDescription(View descriptionView){
            if (isCheckingAttendance){
                int textColor = context.getResources().getColor(R.color.White);
                ((TextView)descriptionView.findViewById(R.id.explanation_subtittle)).setTextColor(textColor);
                ((TextView)descriptionView.findViewById(R.id.explanation_tittle)).setTextColor(textColor);
                descriptionView.setBackgroundResource(R.color.busescool_actionbar);
            }
        }
    }
}
