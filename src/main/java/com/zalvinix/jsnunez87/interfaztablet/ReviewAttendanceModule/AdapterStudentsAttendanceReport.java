/*
 * Backs a list where a user reviews attendance for a route's completed students and records
 * absence reasons. Row 0 is an explanation header, the last row is a finish button, and each row
 * between maps to route.completedStudents at position - 1. The radio buttons flip a student's
 * estado and add that student to studentsUpdated. The reason chain (addAttendanceType, then
 * addAttendanceMsg) and each row's save button both call updateRegister, which rewrites logStatus,
 * stores it in LocalStudentsDb and pushes it to Firebase. saveStudents keeps the blue "saved"
 * colour across redraws until the row is edited again.
 */
package com.zalvinix.jsnunez87.interfaztablet.ReviewAttendanceModule;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.zalvinix.jsnunez87.interfaztablet.BusClasses.Estudiante;
import com.zalvinix.jsnunez87.interfaztablet.BusClasses.LocalStudentsDb;
import com.zalvinix.jsnunez87.interfaztablet.BusClasses.Ruta;
import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;
import com.zalvinix.jsnunez87.interfaztablet.CustomClass.GridElementClass;
import com.zalvinix.jsnunez87.interfaztablet.CustomDialog.AdapterCustomDialogGridView;
import com.zalvinix.jsnunez87.interfaztablet.MainActivity;
import com.zalvinix.jsnunez87.interfaztablet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class AdapterStudentsAttendanceReport  extends BaseAdapter {

    /**
     * Public and never assigned in this class; addAttendanceMsg reads it as the prefix of the
     * saved reason text.
     */
    public String currentAttendanceMsg;
    ReviewAttendanceReportActivity context;
    String idRuta;
    String idColegio;
    String[] studentsIdList;
    Ruta ruta;
    /**
     * One flag per student index, set to true when that row's save button is tapped and cleared by
     * any later edit to the row; getView reads it to repaint the row blue.
     */
    boolean[] saveStudents;
    /**
     * Static, so every constructor call replaces the inflater shared by all instances.
     */
    private static LayoutInflater inflater = null;
    int[] imageId;
    /**
     * Reason TextView of the row whose motivo was tapped most recently; addAttendanceMsg writes
     * the final text into it.
     */
    TextView currentEditingStudentNew;
    int[] wasChanged;
    int[] inasistencia;
    /**
     * Taken from MainActivity's static reference; updateStatusFB falls back to the default
     * database root if it is null.
     */
    DatabaseReference firebase = MainActivity.firebase;
    boolean firstTimeOpen = false;
    /**
     * Keyed by student id. updateRegister does nothing for a student that is not in this map.
     */
    Map<String, Estudiante> studentsUpdated = new HashMap<>();

    //Constructor
    public AdapterStudentsAttendanceReport(ReviewAttendanceReportActivity activity, Ruta route, int[] prgmImages) {
        context = activity;
        imageId = prgmImages;
        ruta = route;
        idRuta = route.id;
        idColegio = route.idColegio;
        // Aliases the route's array, and its length fixes the row count; for example, 3 ids give 5
        // rows, with students at positions 1 to 3.
        studentsIdList = route.completedStudents;
        saveStudents = new boolean[studentsIdList.length];
        for (int a = 0; a < studentsIdList.length; a++)
            saveStudents[a] = false;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }//Constructor

    @Override
    public int getCount() {
        // Two extra rows for the header and the finish button.
        return studentsIdList.length + 2;
    }

    @Override
    public Object getItem(int position) {
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // convertView is ignored and a fresh row is inflated every time, so each redraw rebuilds
        // its look from the Estudiante and saveStudents.
        final Holder holder = new Holder();
        final View rowView;
        rowView = inflater.inflate(R.layout.celda_motivo_inasistencia, null);
        holder.nombres = (TextView) rowView.findViewById(R.id.nombre_estudiante_asistencia);
        holder.cruz = (ImageView) rowView.findViewById(R.id.cruz);
        holder.check = (ImageView) rowView.findViewById(R.id.check);
        holder.img = (ImageView) rowView.findViewById(R.id.imageView1);
        holder.yes = (RadioButton) rowView.findViewById(R.id.si_asistio);
        holder.no = (RadioButton) rowView.findViewById(R.id.no_asistio);
        holder.guardar = (ImageButton) rowView.findViewById(R.id.guardar_asistencia);
        holder.motivo = (TextView) rowView.findViewById(R.id.motivo_estudiante_asistencia);


        // First row is the explanation header, last row is the finish button
        if(position==0) {
            View viewExplication;
            viewExplication = inflater.inflate(R.layout.explicacion_asistencia, null);
            TextView tvt = (TextView) viewExplication.findViewById(R.id.explanation_subtittle);
            tvt.setText(R.string.explicacion_motivo_inasistencia);
            // For the header and footer positions, the holder lookups above run on a row that is
            // then discarded.
            return viewExplication;

        } else if(position==getCount()-1) {
            View viewExplication;
            viewExplication = inflater.inflate(R.layout.view_boton_guardar_asistencia, null);
            Button btt = (Button) viewExplication.findViewById(R.id.confAsistenciaBtt);
            // setConfirmationListener replaces this text with its own string.
            btt.setText(R.string.unattendance_finish_review_description);
            setConfirmationListener(btt);
            return viewExplication;

        }

        // Shifts past the header row so the index matches studentsIdList and saveStudents.
        final int posFinal = position - 1;
        final Estudiante iStu = ruta.getStudent(studentsIdList[position-1]);
        holder.nombres.setText(iStu.nombreCompleto);
        // Chooses one of the first six entries of imageId, so imageId needs at least six elements;
        // the avatar can change on every redraw.
        int random = new Random().nextInt(6);
        holder.img.setImageResource(imageId[random]);
        changeCellColor(rowView, holder, iStu.estado);

        // A saved row overrides the green or red state colour with blue.
        if(saveStudents[position - 1])
            changeCellColorToSave(rowView);

        holder.motivo.setText(iStu.motivo);

        holder.yes.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeCellColor(rowView, holder, true);
                // The row is recoloured first, then the model is updated only if the state
                // actually changed; clearing the flag keeps a redraw from showing the row as
                // saved.
                isStudentModified(iStu, true, posFinal);
                saveStudents[posFinal] = false;
            } // public void onClick(View v)
        });

        holder.no.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeCellColor(rowView, holder, false);
                isStudentModified(iStu, false, posFinal);
                saveStudents[posFinal] = false;
            } // public void onClick(View v)
        });

        holder.motivo.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {


                // Only opens the dialog; currentEditingStudentNew is set right after, so it is
                // already in place when the user confirms with "Continuar".
                addAttendanceType(posFinal, iStu);
                currentEditingStudentNew = holder.motivo;
                saveStudents[posFinal] = false;
                changeCellColor(rowView, holder, iStu.estado);

            } // public void onClick(View v)
        });

        holder.guardar.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                changeCellColorToSave(rowView);
                // Sends the reason text currently shown in the row.
                updateRegister(iStu.id, posFinal, holder.motivo.getText().toString());
                saveStudents[posFinal] = true;
            } // public void onClick(View v)
        });
        return rowView;
    }

    /**
     * Runs only when the new state differs, so tapping the already-checked option adds nothing.
     * The same object goes into ruta.estudiantes and studentsUpdated, so setting estado updates
     * both maps.
     */
    private void isStudentModified(Estudiante estudiante, boolean estado, int position) {
        if (estudiante.estado != estado) {
            ruta.estudiantes.put(estudiante.id, estudiante);
            estudiante.estado = estado;
            studentsUpdated.put(estudiante.id, estudiante);
        }
    }

    /**
     * Also checks the matching radio button, so colour, icons and selection stay consistent with
     * asistio.
     */
    private void changeCellColor(View rowView, Holder holder, boolean asistio) {

        if(asistio){
            rowView.setBackgroundColor(context.getResources().getColor(R.color.busescool_verde_tras));
            holder.cruz.setVisibility(View.INVISIBLE);
            holder.check.setVisibility(View.VISIBLE);
            holder.yes.setChecked(true);
        }
        else{
            rowView.setBackgroundColor(context.getResources().getColor(R.color.busescool_rojo_tras));
            holder.cruz.setVisibility(View.VISIBLE);
            holder.check.setVisibility(View.INVISIBLE);
            holder.no.setChecked(true);
        }

    }

    private void changeCellColorToSave(View rowView) {
        rowView.setBackgroundColor(context.getResources().getColor(R.color.busescool_azul));
    }

    public class Holder {
        TextView nombres;
        TextView motivo;
        ImageView img;
        RadioButton yes;
        RadioButton no;
        ImageView cruz;
        ImageView check;
        ImageButton guardar;
    }

    /**
     * Example: logStatus "A:N:B$viejo", estado true, message "Enfermo". replace gives
     * "A:S:B$viejo", the split keeps "A:S:B", and the result is "A:S:B$Enfermo". replace changes
     * every occurrence of the marker, and posStudent is not read.
     */
    public void updateRegister(String idEstudiante, int posStudent, String additionalMsg) {
        String status = "";
        Estudiante est = studentsUpdated.get(idEstudiante);

        if (studentsUpdated.get(idEstudiante) != null) {
            if (est.estado) {
                status = est.logStatus.replace(":N:", ":S:");
            } else {
                if (additionalMsg.isEmpty()) {
                    status = est.logStatus.replace(":S:", ":N:");
                } else {
                    status = est.logStatus.replace(":S:", ":N:");
                }
            }
            // Replace any previous message after '$' with the new one
            if (!additionalMsg.isEmpty()) {
                // Only the text before the first '$' is kept, so at most one message stays
                // attached.
                if (status.indexOf("$")!=-1) {
                    String[] sArray = status.split("\\$");
                    status = sArray[0];
                }
                status = status + "$" + additionalMsg;
            }
            // The student object is changed in place before it is persisted.
            est.logStatus = status;
            try {
                // Order is local database, then Firebase, then toast. An exception at any step
                // skips the rest without notice.
                LocalStudentsDb db = new LocalStudentsDb(context);
                db.updateStudentStopRegister(est.id, est.stopPushKey, est.logStatus, additionalMsg);
                updateStatusFB(est.logStatus, est.stopPushKey);
                Ctes.showToastShortOk(context,"Listo! se guardo el registro");
            } catch (Exception e) {
            }
        }
    }

    /**
     * Writes the same single-key map under both LatLong and Status of the stop, at
     * idColegio/GPS/Rutas_AM/idRuta. updateChildren merges only Log_Status, and only the first
     * write logs errors.
     */
    public void updateStatusFB(String status, String stopKey) {
        if (firebase == null) {
            firebase = FirebaseDatabase.getInstance().getReference();
        } //Firebase
        Map<String, Object> map = new HashMap<>();
        map.put("Log_Status", status);
        firebase.child(idColegio).child("GPS").child("Rutas_AM")
                .child(idRuta).child("LatLong").child(stopKey).updateChildren(map,
                new DatabaseReference.CompletionListener() {
                    @Override
                    public void onComplete(DatabaseError error, DatabaseReference
                            databaseReference) {
                        if (error != null)
                            Log.d("LocationFB", "Error FB: " + error.toException());
                    }
                });
        firebase.child(idColegio).child("GPS").child("Rutas_AM")
                .child(idRuta).child("Status").child(stopKey).updateChildren(map);

    }

    /**
     * Confirming only closes the activity and saves nothing; rows persist only through their save
     * buttons or the reason dialog.
     */
    private void setConfirmationListener(Button btt) {

        btt.setText(R.string.unattendance_finish_review_button);

        btt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                builder.setTitle("Confirmar Asistencia")
                        .setMessage("Haz finalizado el reporte de asistencia?")
                        .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                context.finish();
                            }
                        })
                        .setNegativeButton("No",null)
                        .setCancelable(false)
                        .show();

            }
        });

    }

    /**
     * Builds one grid element per AttendanceMsgType value and hands this adapter to the grid
     * adapter. "Continuar" chains to the free-text dialog for the same student, and "Cancelar"
     * drops the flow.
     */
    private void addAttendanceType(final int index, final Estudiante studentToUpdate) {

        ArrayList<GridElementClass> list = new ArrayList<>();

        for(GridElementClass.AttendanceMsgType item : GridElementClass.AttendanceMsgType.values()) {
            list.add(new GridElementClass(item));
        }

        View dialogView = context.getLayoutInflater().inflate(R.layout.custom_alert_dialog_grid_view, null);

        TextView tv = (TextView) dialogView.findViewById(R.id.lad_labelquestion);
        tv.setText("Selecciona la novedad");

        GridView gv = (GridView) dialogView.findViewById(R.id.custom_dialog_grid_view);
        gv.setAdapter(new AdapterCustomDialogGridView(context,list,this));

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Novedades");
        builder.setView(dialogView);
        builder.setCancelable(false);
        builder.setNegativeButton("Cancelar",null);
        builder.setPositiveButton("Continuar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                addAttendanceMsg(index, studentToUpdate);
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }

    /**
     * Saved text is currentAttendanceMsg + " - " + typed text. The student is added to
     * studentsUpdated first, so updateRegister proceeds even when estado was never toggled.
     */
    private void addAttendanceMsg(final int index, final Estudiante studentToUpdate) {

        View dialogView = context.getLayoutInflater().inflate(R.layout.custom_alert_dialog_text_edit, null);
        TextView tv = (TextView) dialogView.findViewById(R.id.lad_labelquestion);
        tv.setText("Escribe aquí información adicional de ser necesario");
        final EditText editField = (EditText) dialogView.findViewById(R.id.custom_dialog_te_edit_field);


        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Información adicional");
        builder.setView(dialogView);
        builder.setCancelable(false);

        builder.setNegativeButton(context.getResources().getString(R.string.alert_dialog_cancelar),null);
        builder.setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Writes to the row captured by the last motivo tap, so the row's text updates
                // without a redraw.
                currentEditingStudentNew.setText(currentAttendanceMsg + " - " + editField.getText());

                studentsUpdated.put(studentToUpdate.id, studentToUpdate);
                // The 0 passed as position is not used by updateRegister.
                updateRegister(studentToUpdate.id,0, currentAttendanceMsg + " - " + editField.getText());

            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();

    }
}
