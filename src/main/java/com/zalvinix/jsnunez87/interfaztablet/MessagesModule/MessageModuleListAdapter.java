/*
 * Backs the news grid with one cell per Message plus two extra cells. Position 0 is a header
 * naming the route, and the last position holds a button that closes the owning activity. The
 * positions between map to msgList entries shifted by one. Only context, msgList and idBus are set
 * by the constructor.
 */
package com.zalvinix.jsnunez87.interfaztablet.MessagesModule;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.database.DatabaseReference;
import com.zalvinix.jsnunez87.interfaztablet.BusClasses.Estudiante;
import com.zalvinix.jsnunez87.interfaztablet.BusClasses.Ruta;
import com.zalvinix.jsnunez87.interfaztablet.MainActivity;
import com.zalvinix.jsnunez87.interfaztablet.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MessageModuleListAdapter extends BaseAdapter {
    private static LayoutInflater inflater;
    ArrayList<Message> msgList;
    int imageId[];
    MessageModuleActivity context;

    //Shared variables
    Ruta ruta;
    public String currentAttendanceMsg;
    /**
     * MainActivity.firebase is a static field read once when the adapter is built, so this holds
     * whatever reference it had at that moment.
     */
    DatabaseReference firebase = MainActivity.firebase;

    // Estados que pueden tener los estudiantes
    int inasistencia[];
    int wasChanged[];
    boolean saveStudents[];
    boolean firstTimeOpen = false;

    TextView currentEditingStudentNew;

    // Datos del backEnd del servidor
    Map<String, Estudiante> studentsUpdated = new HashMap<>();
    String studentsIdList[];
    String idColegio;
    String idBus;

    public MessageModuleListAdapter(MessageModuleActivity context,ArrayList<Message> msgList,String busId) {
        this.context = context;
        this.msgList = msgList;
        this.idBus = busId;
    }

    @Override
    public int getCount() {
        // Adds the header and button cells, so an empty list still yields two. Example: three
        // messages give five positions: 0 header, 1–3 messages, 4 button.
        return msgList.size()+2;
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself, not a Message; getItemId does the same.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        if(position==0){
            View view = LayoutInflater.from(context).inflate(R.layout.explicacion_asistencia,parent,false);
            ((TextView) view.findViewById(R.id.explanation_tittle)).setText("Ruta "+idBus);
            ((TextView) view.findViewById(R.id.explanation_subtittle)).setText("Revisa las novedades del día de hoy");
            return view;
        }else if(position==(getCount()-1)){
            View view2 = LayoutInflater.from(context).inflate(R.layout.view_boton_guardar_asistencia,parent,false);
            Button confirmarAsistenciaBtt = (Button) view2.findViewById(R.id.confAsistenciaBtt);
            setConfirmationListener(confirmarAsistenciaBtt);
            return view2;
        }else {

            View view = LayoutInflater.from(context).inflate(R.layout.cell_module_messages,parent,false);
            TextView type = (TextView) view.findViewById(R.id.cell_module_message_type);
            TextView name = (TextView) view.findViewById(R.id.cell_module_message_student_name);
            TextView message = (TextView) view.findViewById(R.id.cell_module_message_message);
            TextView time = (TextView) view.findViewById(R.id.cell_module_message_time);
            TextView user = (TextView) view.findViewById(R.id.cell_module_message_user);

            // Shifts past the header: position 1 shows msgList index 0, and position getCount()-2
            // shows the last message.
            Message msg = msgList.get(position-1);

            type.setText(msg.type);
            name.setText(msg.studentName);
            message.setText(msg.message);
            time.setText(msg.time);
            user.setText(msg.userName);

            return view;
        }
    }
    /**
     * Clicking only finishes the activity passed to the constructor; no data is written.
     */
    public void setConfirmationListener(Button getButton){
        getButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.finish();
            }
        });
    }
}
