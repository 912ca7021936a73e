/*
 * Backs a grid in a dialog where an attendance message is picked from a list of GridElementClass
 * items. Each cell shows the item's description and image. Tapping a cell copies the item's
 * codeDescription into currentAttendanceMsg on the AdapterStudentsAttendanceReport passed to the
 * constructor. It also moves the light-grey highlight from the previously tapped cell to this one.
 */
package com.zalvinix.jsnunez87.interfaztablet.CustomDialog;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvinix.jsnunez87.interfaztablet.CustomClass.GridElementClass;
import com.zalvinix.jsnunez87.interfaztablet.R;
import com.zalvinix.jsnunez87.interfaztablet.ReviewAttendanceModule.AdapterStudentsAttendanceReport;

import java.util.ArrayList;

public class AdapterCustomDialogGridView extends ArrayAdapter<GridElementClass>{

    private Context context;
    private final ArrayList<GridElementClass> items;

    /**
     * The adapter that receives the selection; the click handler writes straight into its
     * currentAttendanceMsg field, replacing any earlier choice.
     */
    AdapterStudentsAttendanceReport studentAdapterInstance;
    /**
     * Cell tapped last, or null before any tap; only this view is reset to white when a new cell
     * is selected.
     */
    private View lastView;

    public AdapterCustomDialogGridView(Context context, ArrayList<GridElementClass> objects, AdapterStudentsAttendanceReport studentAdapterInstance) {
        super(context, 0, objects);
        this.context = context;
        items = objects;
        this.studentAdapterInstance = studentAdapterInstance;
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

        // Inflates a new cell only when no recycled view is given; otherwise the recycled view is
        // rebound to the current position.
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
        // Replacing the listener on every bind keeps the captured item in step with the position a
        // recycled cell now displays.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // For example, tapping the first cell sets currentAttendanceMsg to
                // items.get(0).codeDescription. Later taps overwrite it, so only the last tapped
                // code remains.
                studentAdapterInstance.currentAttendanceMsg = item.codeDescription;

                // highlight
                if (lastView != null) toggleViewBackgroundColor(lastView, false);
                toggleViewBackgroundColor(currentView, true);
                lastView = currentView;

            }


        });

    return convertView;

}


        /**
         * Shared by both branches of the click handler: true shades the cell LightGrey, false
         * restores White.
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
