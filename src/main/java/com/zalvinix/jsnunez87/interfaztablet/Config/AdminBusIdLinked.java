/*
 * Reads the comma-separated route ids and descriptions stored in the "PreferenciasUsuario"
 * preferences into two parallel arrays.
 */
package com.zalvinix.jsnunez87.interfaztablet.Config;

import android.content.Context;
import android.content.SharedPreferences;

public class AdminBusIdLinked {


    public  AdminBusIdLinked(Context context) {
        preferences = context.getSharedPreferences("PreferenciasUsuario", Context.MODE_PRIVATE);
    }

    public String[] descripcionesRutas;
    public String[] availableBusIds;
    SharedPreferences preferences;

    /**
     * Call at most once per instance, because it clears preferences. An empty stored value splits
     * into a one-element array holding "".
     */
    public void obtenerRutasAsociadas(){

        String idsRutas = preferences.getString(Ctes.KEY_IDS_RUTAS,"");

        descripcionesRutas = preferences.getString(Ctes.KEY_DESCRIPCION,"").split(",");

        availableBusIds = idsRutas.split(",");

        preferences = null;
    }

}
