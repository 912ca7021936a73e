/*
 * Backs a grid in a dialog where one bus status is picked from a list of GridElementClass items.
 * Each cell shows the item's description text and image resource. Tapping a cell shades it light
 * grey, returns the previously tapped cell to white, and stores the tapped item as
 * newCurrentStatus on the BusStatus object passed to the constructor. The choice is then read from
 * that object.
 */
package com.zalvinix.jsnunez87.interfaztablet.CustomDialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvinix.jsnunez87.interfaztablet.BusClasses.BusStatus;
import com.zalvinix.jsnunez87.interfaztablet.CustomClass.GridElementClass;
import com.zalvinix.jsnunez87.interfaztablet.R;
import com.zalvinix.jsnunez87.interfaztablet.ReviewAttendanceModule.AdapterStudentsAttendanceReport;

import java.util.ArrayList;

public class AdapterCustomDialogBusStatusGridView extends ArrayAdapter<GridElementClass>{

    private Context context;
    /**
     * This is the same list handed to the ArrayAdapter superclass, so getCount here and the
     * superclass's getItem work on the same elements.
     */
    private final ArrayList<GridElementClass> items;

    BusStatus busStatusManager;

    AdapterStudentsAttendanceReport studentAdapterInstance;
    /**
     * The cell tapped most recently; null until the first tap. Only this one view has its
     * highlight cleared when another cell is tapped.
     */
    private View lastView;

    public AdapterCustomDialogBusStatusGridView(Context context, ArrayList<GridElementClass> objects, BusStatus actualBusStatus) {
        super(context, 0, objects);
        this.context = context;
        items = objects;
        busStatusManager = actualBusStatus;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Inflates only when no recycled cell is offered; a reused cell is rebound with new text,
        // image and listener below.
        if(convertView == null) {
            //inflate our cell layout
            convertView = LayoutInflater.from(context).inflate(R.layout.custom_alert_dialog_grid_view_element, parent, false);
        }


        TextView descriptionView = (TextView) convertView.findViewById(R.id.custom_dialog_gv_element_description);
        ImageView imageView = (ImageView) convertView.findViewById(R.id.custom_dialog_gv_element_img);

        // Seteamos los elementos de la clase que crearemos para Simplificar la información
        final GridElementClass item = this.items.get(position);

        descriptionView.setText(item.description);
        imageView.setImageResource(item.imageCode);



        final View currentView = convertView;
        // A fresh listener is set on every bind and replaces the one from the cell's earlier
        // position. The captured item therefore always matches the position the cell now shows.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // highlight
                if (lastView != null) toggleViewBackgroundColor(lastView, false);
                toggleViewBackgroundColor(currentView, true);
                lastView = currentView;

                // For example, tapping the third cell stores items.get(2) as the bus status chosen
                // in the dialog.
                busStatusManager.newCurrentStatus = item;

            }


        });

    return convertView;

}


        /**
         * LightGrey marks the selected cell and White marks a deselected one; only these two
         * states are used.
         */
        private void toggleViewBackgroundColor(View view, boolean isHighlighting) {
            // highlight
            if (isHighlighting) {
                view.setBackgroundResource(R.color.LightGrey);
            } else {
                // remove highlight
                view.setBackgroundResource(R.color.White);
            }
        }

}
