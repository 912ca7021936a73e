/*
 * Records the running build's version under the given monitor in the Firebase Realtime Database,
 * then compares it with a published version record. The constructor reads versionName and
 * versionCode and writes them with a start timestamp to Monitor/<id>/Version. It then starts a
 * one-time read of Version/Monitor. When that record requires a higher code, the update dialog is
 * shown. Either way, the published maximum code is stored in the PreferenciasUsuario shared
 * preferences under max_version_code. The dialog's update button opens the app's store page.
 */
package com.zalvinix.jsnunez87.interfaztablet.CustomClass;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.zalvinix.jsnunez87.interfaztablet.R;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

public class CheckAppVersionUpdate
{
    /**
     * Set only in the constructor, and only when package info was read; both the dialog and the
     * store method read it.
     */
    Context context;
    DatabaseReference firebase;
    final String subVersion = "2";
    final String subVersion2 = "2";

    public CheckAppVersionUpdate(Context c, String idMonitor)
    {
        // If the package info cannot be read, nothing is written or checked and context and
        // firebase stay null.
        PackageInfo pinfo = null;
        //Obteniendo la versión de Código a través de la API de Android
        try {
            pinfo = c.getPackageManager().getPackageInfo(c.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        if (pinfo != null)
        {
            firebase = FirebaseDatabase.getInstance().getReference();
            String VersionNumberInfo = pinfo.versionName;
            int VersionCodeInfo = pinfo.versionCode;

            context = c;
            // Offset in milliseconds of the default time zone at this instant, daylight saving
            // included; adding it shifts the UTC epoch to local wall-clock time, so at UTC-5 the
            // stored value is 18000 seconds below the true epoch.
            int offset = TimeZone.getDefault().getOffset(System.currentTimeMillis());
            // Integer division turns milliseconds into whole seconds, dropping the remainder.
            long epoch = (System.currentTimeMillis() + offset)/1000L;

            Map versionMap = new HashMap();
            versionMap.put("Version",VersionNumberInfo);
            versionMap.put("UltimoInicio",epoch);
            versionMap.put("VersionCode",VersionCodeInfo);

            // setValue replaces the whole Version node with these three fields; any exception is
            // swallowed so the version check below still runs.
            try{firebase.child("Monitor").child(idMonitor).child("Version").setValue(versionMap);}catch (Exception ex){}

            revisarVersion(VersionCodeInfo);
        }
    }

    private void revisarVersion(final int versionLocal)
    {
        // The published record is read from Version/Monitor and must hold VersionCode,
        // MaxVersionCode and Mandatory.
        final Query queryRef = firebase.child("Version").child("Monitor");

        queryRef.addListenerForSingleValueEvent(new ValueEventListener()
        {   @Override  public void onDataChange(DataSnapshot dataSnapshot)
            {
                HashMap<String,Object> data =  (HashMap<String, Object>) dataSnapshot.getValue();
                // Going through String.valueOf lets a value stored as a number (returned as Long)
                // or as text parse the same way to int.
                int vVersionCode = Integer.parseInt(String.valueOf(data.get("VersionCode")));
                int maxVersion = Integer.parseInt(String.valueOf(data.get("MaxVersionCode")));
                boolean mandatoryUpdate = (Boolean) data.get("Mandatory");

                // Prompts only when this build is strictly older, e.g. local 14 against published
                // 15; equal or newer codes show nothing.
                if (versionLocal < vVersionCode) {showUpdateDialog(mandatoryUpdate);}//Se llama a diálogo de Actualización

                //Max Version para la app
                SharedPreferences setting = context.getSharedPreferences("PreferenciasUsuario", Context.MODE_PRIVATE);
                // Stored on every successful read, whether or not the dialog was shown.
                setting.edit().putInt("max_version_code", maxVersion).apply();
                queryRef.removeEventListener(this);
            }@Override  public void onCancelled(DatabaseError databaseError) {}
        });
    }

    /**
     * A mandatory dialog cannot be cancelled by back or an outside tap and has only the update
     * button, which leaves it open; the optional one adds a plain dismiss button. Any error while
     * building or showing it is ignored.
     */
    public void showUpdateDialog(boolean isMandatory)
    {
        try
        {if (isMandatory)
            {new AlertDialog.Builder(context,R.style.AppCompatAlertDialogStyle)
                .setTitle(context.getResources().getString(R.string.actualizarTitle))
                .setMessage(context.getResources().getString(R.string.nuevaActualizacionMsg))
                .setPositiveButton(context.getResources().getString(R.string.actualizar), null)
                .setCancelable(false).show()
                .getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener()
                {   public void onClick(View view)
                    {openGooglePlayForUpdate();}});
            }else
            {new AlertDialog.Builder(context,R.style.AppCompatAlertDialogStyle)
                .setTitle(context.getResources().getString(R.string.actualizarTitle))
                .setMessage(context.getResources().getString(R.string.nuevaActualizacionMsg))
                .setPositiveButton(context.getResources().getString(R.string.actualizar),  new DialogInterface.OnClickListener()
                {   public void onClick(DialogInterface dialog, int id)
                    {openGooglePlayForUpdate();}})
                .setNegativeButton("Después",null).show();}
        }catch (Exception ex){}
    }

    /**
     * Tries the market: scheme first; if no installed app handles it, opens the Play Store web
     * page for the same package id instead.
     */
    public void openGooglePlayForUpdate()
    {
        String appPackageName = context.getPackageName();
        try {context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
        } catch (ActivityNotFoundException anfe) {context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));}
    }
}
