/*
 * Tracks the bus's current status and mirrors it on the activity's status button.
 * showBusStatusDialog offers one grid item per status type; the grid adapter receives this
 * instance and sets newCurrentStatus, and Confirmar passes it to checkNewSelectedStatus. Route
 * change, collisions, mechanical failure and road accident go through further dialogs before
 * currentStatus is replaced, while other types apply at once. Route change and collisions also
 * send push notifications to recipients built from the route held by
 * MainActivity.mLocationService. Each path that commits a status then calls
 * changeBusStatusButtonStyle so the button matches currentStatus.
 */
package com.zalvinix.jsnunez87.interfaztablet.BusClasses;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalvinix.jsnunez87.interfaztablet.CustomClass.GridElementClass;
import com.zalvinix.jsnunez87.interfaztablet.CustomClass.TipoDeMensaje;
import com.zalvinix.jsnunez87.interfaztablet.CustomDialog.AdapterCustomDialogBusStatusGridView;
import com.zalvinix.jsnunez87.interfaztablet.MainActivity;
import com.zalvinix.jsnunez87.interfaztablet.R;

import java.util.ArrayList;

/**
 * Status de buses
 */

public class BusStatus {
    MainActivity context;
    public Button mBotonEstado;
    /**
     * The committed status. It is replaced only by copying newCurrentStatus, inside a confirmed
     * dialog callback or the default branch of checkNewSelectedStatus.
     */
    public GridElementClass currentStatus;
    /**
     * Pending choice from the grid. It is not cleared after a commit or a cancel, so it keeps the
     * last tapped item.
     */
    public GridElementClass newCurrentStatus;
    /**
     * Plate entered in changeBusSelected; sendPushNotifications reads it later for the
     * cambioDeRuta message.
     */
    public String newBusPlate;
    public boolean cambioRutaReportado = false;
    public boolean colisionLeveReportada = false;
    public boolean accidenteReportado = false;
    /**
     * Set by safetyCheck according to the button chosen; starts as true.
     */
    public boolean todosASalvo = true;

    public BusStatus(MainActivity context) {
        this.context = context;
        currentStatus = new GridElementClass(GridElementClass.BusStatusType.Normal);
        // The button is looked up right away, so the activity's content view must already be set
        // when this runs.
        mBotonEstado = (Button) this.context.findViewById(R.id.boton_estado);

        changeBusStatusButtonStyle(currentStatus);
    }

    private void initButtonRef(){
        mBotonEstado = (Button) context.findViewById(R.id.boton_estado);
    }

    /**
     * Looks the button up again if the reference is null, before changing its visibility.
     */
    public void changeVisibility(final int visibility){
        if(mBotonEstado == null)
            initButtonRef();

        mBotonEstado.setVisibility(visibility);

    }

    /*
    Show a popup with the bus status options
     */
    public void showBusStatusDialog(){

        //Generate items array list
        ArrayList<GridElementClass> items = new ArrayList<GridElementClass>();

        // One grid item per enum constant, in declaration order.
        for (GridElementClass.BusStatusType option : GridElementClass.BusStatusType.values()) {
            items.add(new GridElementClass(option));
        }

        // Show Dialog
        LayoutInflater factory = context.getLayoutInflater();
        View customDialogLayout = factory.inflate(R.layout.custom_alert_dialog_grid_view, null);

        TextView textView = (TextView)customDialogLayout.findViewById(R.id.lad_labelquestion);
        ((ViewGroup) textView.getParent()).removeView(textView);

        GridView gridView = (GridView) customDialogLayout.findViewById(R.id.custom_dialog_grid_view);

        gridView.setAdapter(new AdapterCustomDialogBusStatusGridView(context, items, this));
        gridView.setPadding(0,0,0,0);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Selecciona el estado del Bus");

        builder.setView(customDialogLayout);
        builder.setCancelable(false);
        // A null listener still lets this button close the dialog, leaving both status fields
        // unchanged.
        builder.setNegativeButton("Cancelar", null);
        builder.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // newCurrentStatus is set by tapping a grid item; it is still null when none was
                // tapped yet, and Confirmar then changes nothing.
                checkNewSelectedStatus();
            }
        });

        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /*
    Confirms new status of bus from Dialog
     */
    private void checkNewSelectedStatus(){
        // Choosing the status already shown does nothing. The null check comes first, so a missing
        // choice never reaches the type comparison.
        if(newCurrentStatus != null && currentStatus.type != newCurrentStatus.type){
            switch (newCurrentStatus.type){
                case Cambio_Movil :
                    changeBusSelected();
                    break;

                // Both collision types share one confirmation flow that ends in safetyCheck.
                case Colision_Leve:
                    reportCollision(newCurrentStatus.description);
                    break;

                case Colision_Fuerte:
                    reportCollision(newCurrentStatus.description);
                    break;

                // Mechanical failure and road accident only need a yes/no confirmation and send no
                // notification.
                case Falla_Mecanica:
                    showConfirmationDialog(newCurrentStatus.description);
                    break;

                case Accidente_Via:
                    showConfirmationDialog(newCurrentStatus.description);
                    break;

                // Any other type, such as Normal, Trafico or Demora_Inicio, is committed without a
                // further dialog.
                default:
                    currentStatus = newCurrentStatus;
                    changeBusStatusButtonStyle(currentStatus);
                    break;
            }
        }
    }

    /*
    Confirmation Dialog
     */

    private void showConfirmationDialog(String message){
    new AlertDialog.Builder( context, R.style.AppCompatAlertDialogStyle)
            .setTitle("Confirmar")
            .setMessage("Estas segur@ de que deseas reportar una: " + message.toUpperCase() + "?")
            .setPositiveButton("¡Si, Reportar!", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // newCurrentStatus is read when the button is pressed, not when the dialog was
                    // built.
                    currentStatus = newCurrentStatus;
                    changeBusStatusButtonStyle(currentStatus);
                }
            })
            .setNegativeButton("No!", new DialogInterface.OnClickListener() {
                // Declining closes the dialog and keeps currentStatus.
                public void onClick(DialogInterface dialog, int which) { }
            })
            .setCancelable(false)
            .show();
}

    /*
    Change bus plate
     */
    public void changeBusSelected(){

        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);

        alert.setTitle("Placa");
        alert.setMessage("Ingresa la placa del nuevo bus escolar");

        final EditText input = new EditText(context);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        input.setLayoutParams(lp);
        alert.setView(input);

        alert.setPositiveButton("Reportar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                newBusPlate = input.getText().toString();

                // Only the exact empty string is rejected. The dialog is then built and shown
                // again, so it can only be left by entering text or pressing Cancelar.
                if(newBusPlate.equals("")){
                    Toast.makeText(context, "¡Debes ingresar una placa valida!", Toast.LENGTH_SHORT).show();
                    changeBusSelected();
                }else{
                    // The status is committed before the pushes go out. newBusPlate is already set
                    // because sendPushNotifications reads it.
                    currentStatus = newCurrentStatus;
                    changeBusStatusButtonStyle(currentStatus);
                    sendPushNotifications(TipoDeMensaje.cambioDeRuta);
                }

            }
        });

        alert.setNegativeButton("Cancelar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        alert.setCancelable(false);
        alert.show();

    }

    /*
    Send push notifications to users
     */
    public void sendPushNotifications(TipoDeMensaje mensaje){
        // Needs mLocationService and its ruta to be set. The recipient list is rebuilt on each
        // call.
        Ruta mRuta = MainActivity.mLocationService.ruta;

        String todos = "";

        if(MainActivity.mLocationService.isPMTravel){
            for(String childrenId : mRuta.pendingStudents){
                todos += childrenId + ";";
            }
        }else{
            for(String childrenId : mRuta.completedStudents){
                if(mRuta.getStudent(childrenId).estado){
                    todos += childrenId + ";";
                }
            }

            for(String childrenId : mRuta.pendingStudents){
                todos += childrenId + ";";
            }
        }

        switch (mensaje){
            case alertaAccidente:
                mRuta.pushManager.sendPush(context, "todos;" + todos ,"todos", "colision", mRuta.pushStack);
                break;
            case alertaAccidenteSafe:
                mRuta.pushManager.sendPush(context, "todos;" + todos ,"todos", "colision", mRuta.pushStack);
                // The safe case sends the collision notice first, then the safe_check notice to
                // the same recipients.
                mRuta.pushManager.sendPush(context, "todos;" + todos ,"todos", "safe_check", mRuta.pushStack);
                break;

            case cambioDeRuta:
                mRuta.pushManager.sendPush(context, "todos;" + todos ,"todos", "cambio_de_ruta", mRuta.pushStack);
                // A second push carries the uppercased plate as its third argument. Message types
                // not listed reach default and send nothing.
                if(!newBusPlate.isEmpty())
                    mRuta.pushManager.sendPush(context, "todos;" + todos ,newBusPlate.toUpperCase(), "cambio_de_ruta_placas", mRuta.pushStack);
                break;

            default: break;
        }
    }

    //Are you sure dialog
    public void reportCollision( String message){

        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);

        alert.setTitle("ACCIDENTE");
        alert.setMessage("Estas segur@ de reportar una " + message);


        alert.setPositiveButton("Si, Reportar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // safetyCheck only shows its dialog here. The status is committed at once, and the
                // push is sent later when the driver answers.
                safetyCheck();
                currentStatus = newCurrentStatus;
                changeBusStatusButtonStyle(currentStatus);
            }
        });

        alert.setNegativeButton("Cancelar",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });

        alert.setCancelable(false);
        alert.show();
    }

    public void safetyCheck(){
        AlertDialog.Builder alert = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);

        alert.setTitle("Accidente");
        alert.setMessage("¿Todos se encuentrán bien? ó ¿Enviar alertas a los padres?");


        // Both buttons send the collision notice; this one also sends safe_check.
        alert.setPositiveButton("¡Todos estamos a salvo!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                todosASalvo = true;
                Toast.makeText(context,"Nos alegra saber que todos se encuentran a salvo", Toast.LENGTH_SHORT).show();
                sendPushNotifications(TipoDeMensaje.alertaAccidenteSafe);
            }
        });

        alert.setNegativeButton("¡Enviar alertas!", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                todosASalvo = false;
                Toast.makeText(context,"Enviando alertas a cada uno de los padres...", Toast.LENGTH_SHORT).show();
                sendPushNotifications(TipoDeMensaje.alertaAccidente);
                dialog.cancel();
            }
        });

        // The collision is already committed, so one of the two alerts must be chosen.
        alert.setCancelable(false);
        alert.show();
    }

    public void changeBusStatusButtonStyle(GridElementClass type){
        String[] mensajes;
        Resources res = context.getResources();
        mensajes = res.getStringArray(R.array.select_dialog_items);

        // padding converts 12 density-independent pixels to device pixels and rounds: density 2.0
        // gives 24.5, then 24. Only the top edge uses it; the other sides get a raw 12 pixels.
        final float scale = context.getResources().getDisplayMetrics().density;
        int padding = (int) (12 * scale + 0.5f);

        if(mBotonEstado == null)
            initButtonRef();

        // Each case picks an index into select_dialog_items, so that array must keep the order
        // Normal, Falla_Mecanica, Trafico, Accidente_Via, Cambio_Movil, Colision_Leve,
        // Colision_Fuerte, Demora_Inicio, with at least eight entries.
        switch (type.type){
            case Normal:
                mBotonEstado.setBackgroundResource(R.drawable.formato_boton_g);
                mBotonEstado.setPadding(12, padding, 12, 12);
                mBotonEstado.setTextColor(context.getResources().getColor(R.color.White));
                mBotonEstado.setText(mensajes[0]);
                break;

            case Falla_Mecanica:
                mBotonEstado.setBackgroundResource(R.drawable.formato_boton_r1);
                mBotonEstado.setPadding(12, padding, 12, 12);
                mBotonEstado.setTextColor(context.getResources().getColor(R.color.White));
                mBotonEstado.setText(mensajes[1]);
                break;

            // Trafico and Demora_Inicio use black text; every other listed type uses white.
            case Trafico:
                mBotonEstado.setBackgroundResource(R.drawable.formato_boton_y);
                mBotonEstado.setPadding(12, padding, 12, 12);
                mBotonEstado.setTextColor(context.getResources().getColor(R.color.Black));
                mBotonEstado.setText(mensajes[2]);
                break;

            // Accidente_Via and both collision types share one background and differ only in text.
            case Accidente_Via:
                mBotonEstado.setBackgroundResource(R.drawable.formato_boton_o);
                mBotonEstado.setPadding(12, padding, 12, 12);
                mBotonEstado.setTextColor(context.getResources().getColor(R.color.White));
                mBotonEstado.setText(mensajes[3]);
                break;

            case Cambio_Movil:
                mBotonEstado.setBackgroundResource(R.drawable.formato_boton_b);
                mBotonEstado.setPadding(12, padding, 12, 12);
                mBotonEstado.setTextColor(context.getResources().getColor(R.color.White));
                mBotonEstado.setText(mensajes[4]);
                break;

            case Colision_Leve:
                mBotonEstado.setBackgroundResource(R.drawable.formato_boton_o);
                mBotonEstado.setPadding(12, padding, 12, 12);
                mBotonEstado.setTextColor(context.getResources().getColor(R.color.White));
                mBotonEstado.setText(mensajes[5]);
                break;

            case Colision_Fuerte:
                mBotonEstado.setBackgroundResource(R.drawable.formato_boton_o);
                mBotonEstado.setPadding(12, padding, 12, 12);
                mBotonEstado.setTextColor(context.getResources().getColor(R.color.White));
                mBotonEstado.setText(mensajes[6]);
                break;

            case Demora_Inicio:
                mBotonEstado.setBackgroundResource(R.drawable.formato_boton_y);
                mBotonEstado.setPadding(12, padding, 12, 12);
                mBotonEstado.setTextColor(context.getResources().getColor(R.color.Black));
                mBotonEstado.setText(mensajes[7]);
                break;

            // An unlisted type leaves the button unchanged.
            default:
                break;
        }
    }
}
