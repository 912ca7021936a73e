/*
 * Shows a single-choice dialog for the bus status, saves the accepted choice as an int under
 * "modoEstado" in the "MyPrefsFile" preferences, and restyles the activity's status button to
 * match. Tapping item 4 opens a plate prompt whose text lands in placa, and items 5 or 6 open a
 * collision prompt that leads to a safety check. At Accept, state 4 is checked against placa. Both
 * the route-change path and the safety answers push notifications to the route's active students
 * through enviarAlertaPapas. The button and Context are looked up lazily, so changeVisibility and
 * modificarBotonEstado also work on an instance that was never shown, once initContext has been
 * given the hosting activity.
 */
package com.zalvinix.jsnunez87.interfaztablet.BusClasses;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zalvinix.jsnunez87.interfaztablet.CustomClass.TipoDeMensaje;
import com.zalvinix.jsnunez87.interfaztablet.MainActivity;
import com.zalvinix.jsnunez87.interfaztablet.R;

public class BusStatusButton extends DialogFragment {

    /**
     * Status button in the host activity, found by R.id.boton_estado; null until initVars or
     * initButtonRef runs, and each method that styles it resolves it first.
     */
    public Button mBotonEstado;
    /**
     * Index of the last tapped radio item, which is what Accept saves. It starts at the stored
     * state each time the dialog is built, as the item shown checked.
     */
    public int posicionRadio = 0;
    /**
     * Plate typed in the route-change prompt; empty until Listo is pressed with text, and read at
     * Accept time by isPlacaValida and enviarAlertaPapas.
     */
    public String placa = "";
    /**
     * Set by the safety check: true for the all-safe answer, false when alerts are sent.
     */
    public Boolean todosASalvo = true;
    public Boolean colisionLeveReportada = false;
    public Boolean accidenteReportado = false;
    public Boolean cambioRutaReportado = false;
    /**
     * Used for toasts, resources and the button lookup; set from getActivity() in initVars or from
     * outside through initContext.
     */
    Context context;


    /**
     * Needs the fragment attached to its activity, since both lookups go through getActivity().
     */
    public void initVars(){
        //Find and associate the button to the new button
        mBotonEstado = (Button) getActivity().findViewById(R.id.boton_estado);
        this.context = this.getActivity();
    }

    /**
     * Lets a caller that never shows the dialog supply the hosting activity, so changeVisibility
     * and modificarBotonEstado can still find the button.
     */
    public void initContext(Context context){
        this.context = context;
    }

    /**
     * Casts context to Activity, so context must be the activity whose layout holds boton_estado.
     */
    private void initButtonRef() {mBotonEstado = (Button) ((Activity) context).findViewById(R.id.boton_estado);}

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        //Initialize the button and context
        this.initVars();

        //Reference the estados array with the information of the different states
        String[] estados = getResources().getStringArray(R.array.select_dialog_items);

        //Recover the previous state from the shared preferences
        SharedPreferences preferencias = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // 0 is used when no state has been stored yet; the stored value becomes the item shown
        // checked.
        final int modoEstado = preferencias.getInt("modoEstado", 0);
        posicionRadio = modoEstado;

        //Create and show the Dialog
        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.AppCompatAlertDialogStyle)
                .setTitle(R.string.alert_dialog_estado)
                .setSingleChoiceItems(R.array.select_dialog_items, modoEstado, new DialogInterface.OnClickListener() {
                    // Runs on every tap, before Accept, so the side prompts open as soon as an
                    // item is chosen.
                    public void onClick(DialogInterface dialog, int whichButton) {

                        posicionRadio = whichButton;
                        Log.i("Dialog Antes: ", String.valueOf(whichButton));

                        // Item 4 asks for the new plate; items 5 and 6 both start the collision
                        // prompt; any other item only updates posicionRadio.
                        switch (whichButton) {
                            case 4:
                                estadoCambioDeRutaSeleccionado();
                                break;
                            case 5:
                                estadoColisionSeleccionado();
                                break;
                            case 6:
                                estadoColisionSeleccionado();
                                break;
                        }

                    }
                })
                .setPositiveButton(R.string.alert_dialog_aceptar, new DialogInterface.OnClickListener() {
                    // whichButton here identifies the button, not the list position, so the choice
                    // comes from posicionRadio.
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Log.i("positive: ", String.valueOf(whichButton));
                        Log.i("positive pos: ", String.valueOf(posicionRadio));

                        //Button Logic
                        switch (posicionRadio) {
                            case 4:

                                // A route change needs a plate: with placa empty the state falls
                                // back to 0, and 0 is what gets saved and shown. Example: item 4
                                // tapped, plate prompt cancelled, Accept gives state 0 stored and
                                // the green button. With a plate, isPlacaValida also sends the
                                // route-change pushes here.
                                if (!isPlacaValida()) posicionRadio = 0;

                                break;
                            case 5:

                                if (todosASalvo) {

                                } else {

                                }

                                break;
                        }

                        //Make the Logic changes in the preferences file
                        SharedPreferences.Editor editor = preferencias.edit();
                        // commit() writes synchronously, so the state is stored before the button
                        // is restyled; onCreateDialog reads it back the next time.
                        editor.putInt("modoEstado", posicionRadio);
                        editor.commit();

                        //Change the button appearance
                        cambiarAparienciaBotonEstado(posicionRadio);

                        //Demo Mode Check
                        if (MainActivity.demoMode) {
                        } else {
                        }
                    }
                })
                .setCancelable(false)
                .setNegativeButton(R.string.alert_dialog_cancelar, new DialogInterface.OnClickListener() {
                    // Cancel saves nothing; posicionRadio is reset from the stored state the next
                    // time the dialog is built.
                    public void onClick(DialogInterface dialog, int whichButton) {

                        Log.i("Dialog: ", String.valueOf(whichButton));

                    }
                });


        return builder.create();
    }

    /**
     * Resolves the button lazily, so it also works on an instance given a context through
     * initContext; visibilidad takes the View visibility constants.
     */
    public void changeVisibility(int visibilidad){
        if(mBotonEstado==null){
            initButtonRef();
        }
        mBotonEstado.setVisibility(visibilidad);
    }

    /**
     * Opens a plate prompt on top of the status dialog; it neither checks nor saves the state,
     * which happens at Accept.
     */
    public void estadoCambioDeRutaSeleccionado(){

        //Dialog logic to get the current bus plate
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(),  R.style.AppCompatAlertDialogStyle);
        alert.setTitle("Placa");
        alert.setMessage("Ingresa la placa del nuevo bus escolar");

        // Set an EditText view to get user input
        final EditText input = new EditText(getActivity());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        alert.setView(input);

        //Call listener to retrieve changes in plate
        alert.setPositiveButton("Listo", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton) {
                // Overwrites placa even with empty text, so an empty entry clears a plate typed
                // earlier; the prompt closes after the toast either way.
                placa = input.getText().toString();
                if(placa.equals("")){
                    Toast.makeText(context, "¡Debes ingresar una placa valida!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        //Cancel the dialog
        alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton) {
                // Cancelling leaves placa as it was, possibly empty, in which case Accept resets
                // the state to 0.
                dialog.cancel();
            }
        });

        //Show the dialog
        alert.setCancelable(false);

        // Not cancelable, so back or an outside touch can't close it and one of the two buttons
        // must be chosen.
        alert.show();

    }

    /**
     * Only asks whether to report; parents are contacted only from safetyCheck, so Cancelar sends
     * nothing.
     */
    public void estadoColisionSeleccionado(){
        //Dialog Logic to ask if the driver wants to report a collision
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(),  R.style.AppCompatAlertDialogStyle);
        alert.setTitle("Accidente");
        alert.setMessage("Deseas reportar una colisión");


        alert.setPositiveButton("Si, Reportar", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton) {
                //Start the safetyCheck around accident
                safetyCheck();
            }
        });

        //Call off if driver doesn't want to report the accident
        alert.setNegativeButton("Cancelar", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        //Show the dialog
        alert.setCancelable(false);

        alert.show();
    }

    public void safetyCheck(){
        //Check with the driver if all the children are on the bus and fine
        AlertDialog.Builder alert = new AlertDialog.Builder(getActivity(),  R.style.AppCompatAlertDialogStyle);
        alert.setTitle("Accidente");
        alert.setMessage("¿Todos se encuentrán bien? ó ¿Enviar alertas a los padres?");

        //If everything is fine:
        alert.setPositiveButton("¡Todos estamos a salvo!", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton) {

                //Toast the action and alert the parents
                todosASalvo = true;
                Toast.makeText(context, "Nos alegra saber que todos se encuentran a salvo" , Toast.LENGTH_SHORT).show();
                // alertaAccidenteSafe sends two pushes: the collision notice, then the safe check.
                enviarAlertaPapas(TipoDeMensaje.alertaAccidenteSafe);
            }
        });

        //Something happened: alert the parents
        alert.setNegativeButton("¡Enviar alertas!", new DialogInterface.OnClickListener(){
            public void onClick(DialogInterface dialog, int whichButton) {

                //Toast the action and alert the parents
                todosASalvo = false;
                Toast.makeText(context, "Enviando alertas a cada uno de los padres...", Toast.LENGTH_SHORT).show();
                // alertaAccidente sends only the collision notice.
                enviarAlertaPapas(TipoDeMensaje.alertaAccidente);
                dialog.cancel();
            }
        });

        //Show the alert; one of the two alerts must be chosen
        alert.setCancelable(false);
        alert.show();
    }

    public void enviarAlertaPapas(TipoDeMensaje mensaje){

        //Create variable copies
        Ruta ruta = MainActivity.mLocationService.ruta;
        String[] students = ruta.completedStudents;
        String tokenArray = "";

        //Collect the codes of the active students
        for(String studentCode : students){

            //Get the student information
            Estudiante estudiante = ruta.getStudent(studentCode);

            //And See if they are active or not
            if (estudiante.estado) tokenArray += studentCode + ";";

        }

        switch (mensaje){
            case cambioDeRuta:
                //Send the push through the route's push stack
                ruta.pushManager.sendPush(context, "todos;" + tokenArray, "todos", "cambio_de_ruta", ruta.pushStack);
                // The plate goes out as a second push, upper-cased, only when one was entered;
                // "abc123" is sent as "ABC123".
                if(!placa.isEmpty()) ruta.pushManager.sendPush(context, "todos;" + tokenArray, placa.toUpperCase(), "cambio_de_ruta_placas", ruta.pushStack);
                break;
            case alertaAccidente:
                ruta.pushManager.sendPush(context, "todos;" + tokenArray, "todos", "colision", ruta.pushStack);
                break;
            case alertaAccidenteSafe:
                ruta.pushManager.sendPush(context, "todos;" + tokenArray, "todos", "colision", ruta.pushStack);
                ruta.pushManager.sendPush(context, "todos;" + tokenArray, "todos", "safe_check", ruta.pushStack);
                break;
        }
    }

    /**
     * A passing check also sends the route-change pushes, so each call that passes sends them
     * again; any non-empty placa passes.
     */
    public boolean isPlacaValida(){

        //Get the plate information
        if(placa.equals("")){
            Toast.makeText(context, "¡Debes ingresar una placa valida para cambiar el estado!", Toast.LENGTH_SHORT).show();
            return false;
        }
        else{
            Toast.makeText(context, "Nueva ruta con placa: "+placa, Toast.LENGTH_SHORT).show();
            enviarAlertaPapas(TipoDeMensaje.cambioDeRuta);
        }

        return true;
    }

    /**
     * Must run while the fragment is attached, since it uses the fragment's getResources().
     * position picks both the case and the label from estados; a value outside 0 to 7 matches no
     * case and leaves the button unchanged.
     */
    public void cambiarAparienciaBotonEstado(int position){
        //Grab the button, text name, and format to change the button appearance
        final String[] estados = getResources().getStringArray(R.array.select_dialog_items);
        final float scale = getResources().getDisplayMetrics().density;
        int dps = 12;
        // Converts 12 dp to pixels with rounding: at density 2.0, 12*2+0.5 = 24.5 gives 24 px; at
        // 1.5, 18.5 gives 18 px. Only the top padding uses it; the other sides are 12 raw pixels.
        int pixels = (int) (dps * scale + 0.5f);

        if(mBotonEstado==null){
            initButtonRef();
        }

        switch(position){

            case 0:
                mBotonEstado.setBackgroundResource(R.drawable.formato_boton_g);
                mBotonEstado.setPadding(12,pixels,12,12);
                mBotonEstado.setTextColor(getResources().getColor(R.color.White));
                mBotonEstado.setText(estados[position]);
                break;
            case 1:
                mBotonEstado.setBackgroundResource(R.drawable.formato_boton_r1);
                mBotonEstado.setPadding(12,pixels,12,12);
                mBotonEstado.setTextColor(getResources().getColor(R.color.White));
                mBotonEstado.setText(estados[position]);
                break;
            case 2:
                mBotonEstado.setBackgroundResource(R.drawable.formato_boton_y);
                mBotonEstado.setPadding(12,pixels,12,12);
                // State 2 is the only one with black text.
                mBotonEstado.setTextColor(getResources().getColor(R.color.Black));
                mBotonEstado.setText(estados[position]);
                break;
            case 3:
                mBotonEstado.setBackgroundResource(R.drawable.formato_boton_o);
                mBotonEstado.setPadding(12,pixels,12,12);
                mBotonEstado.setTextColor(getResources().getColor(R.color.White));
                mBotonEstado.setText(estados[position]);
                break;
            case 4:
                mBotonEstado.setBackgroundResource(R.drawable.formato_boton_b);
                mBotonEstado.setPadding(12,pixels,12,12);
                mBotonEstado.setTextColor(getResources().getColor(R.color.White));
                mBotonEstado.setText(estados[position]);
                break;
            case 5:
                mBotonEstado.setBackgroundResource(R.drawable.formato_boton_o);
                mBotonEstado.setPadding(12,pixels,12,12);
                mBotonEstado.setTextColor(getResources().getColor(R.color.White));
                mBotonEstado.setText(estados[position]);
                break;
            case 6:
                mBotonEstado.setBackgroundResource(R.drawable.formato_boton_o);
                mBotonEstado.setPadding(12,pixels,12,12);
                mBotonEstado.setTextColor(getResources().getColor(R.color.White));
                mBotonEstado.setText(estados[position]);
                break;
            case 7:
                mBotonEstado.setBackgroundResource(R.drawable.formato_boton_y);
                mBotonEstado.setPadding(12,pixels,12,12);
                mBotonEstado.setTextColor(getResources().getColor(R.color.White));
                mBotonEstado.setText(estados[position]);
                break;
        }
    }

    /**
     * Styles the button through context rather than the fragment's resources, so it also works on
     * an instance set up with initContext and never attached. Only states 0 to 4 are handled; any
     * other value leaves the button as it is.
     */
    public void modificarBotonEstado(int estado){

        if(mBotonEstado==null){
            initButtonRef();
        }

        //Grab the button, text name, and format
        final float scale = context.getResources().getDisplayMetrics().density;
        int dps = 12;
        // Same 12 dp top-padding conversion as in cambiarAparienciaBotonEstado.
        int pixels = (int) (dps * scale + 0.5f);
        String[] estados = context.getResources().getStringArray(R.array.select_dialog_items);

        //Check the current state and update the formatting accordingly
        switch(estado){
            case 0:
                mBotonEstado.setBackgroundResource(R.drawable.formato_boton_g);
                mBotonEstado.setPadding(12,pixels,12,12);
                mBotonEstado.setTextColor(context.getResources().getColor(R.color.White));
                mBotonEstado.setText(estados[estado]);
                break;
            case 1:
                mBotonEstado.setBackgroundResource(R.drawable.formato_boton_r1);
                mBotonEstado.setPadding(12,pixels,12,12);
                mBotonEstado.setTextColor(context.getResources().getColor(R.color.White));
                mBotonEstado.setText(estados[estado]);
                break;
            case 2:
                mBotonEstado.setBackgroundResource(R.drawable.formato_boton_y);
                mBotonEstado.setPadding(12,pixels,12,12);
                mBotonEstado.setTextColor(context.getResources().getColor(R.color.Black));
                mBotonEstado.setText(estados[estado]);
                break;
            case 3:
                mBotonEstado.setBackgroundResource(R.drawable.formato_boton_o);
                mBotonEstado.setPadding(12,pixels,12,12);
                mBotonEstado.setTextColor(context.getResources().getColor(R.color.White));
                mBotonEstado.setText(estados[estado]);
                break;
            case 4:
                mBotonEstado.setBackgroundResource(R.drawable.formato_boton_g);
                mBotonEstado.setPadding(12,pixels,12,12);
                mBotonEstado.setTextColor(context.getResources().getColor(R.color.White));
                mBotonEstado.setText(estados[estado]);
                break;
        }

    }
}
