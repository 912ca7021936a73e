/*
 * Backs a dialog list of Estudiante objects, one text row per student showing that student's
 * nombreCompleto. Rows are inflated only when no recycled view is offered and are rebound to the
 * current position on every call. The adapter sets no click handling of its own.
 */
package com.zalvinix.jsnunez87.interfaztablet.CustomDialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvinix.jsnunez87.interfaztablet.BusClasses.Estudiante;
import com.zalvinix.jsnunez87.interfaztablet.R;

import java.util.ArrayList;

public class AdapterCustomDialogListView extends ArrayAdapter<Estudiante>{

    private Context context;
    private ArrayList<Estudiante> studentList;

    public AdapterCustomDialogListView (Context context, ArrayList<Estudiante> objects) {
        super(context, 0, objects);
        this.context = context;
        studentList = objects;
    }

    @Override
    public int getCount() {
        return this.studentList.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public class Holder {
        TextView mainText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflating with a null root means the layout_ attributes on the row layout's root element
        // are not applied from a parent, so the list's defaults size the row.
        if(convertView == null) {
            //inflate our cell layout
            convertView = LayoutInflater.from(context).inflate(R.layout.custom_alert_dialog_list_view_element, null);
        }

        // Asignamos las vistas de nuestro layout del Adapter con las vistas del popUp
        TextView mainText =(TextView) convertView.findViewById(R.id.custom_dialog_lv_description);
        // Reads the name field directly. TextView shows a null value as empty text, so such a
        // student appears as a blank row.
        String currentEstudianteName = studentList.get(position).nombreCompleto;

        mainText.setText(currentEstudianteName);

        return convertView;
    }

}
