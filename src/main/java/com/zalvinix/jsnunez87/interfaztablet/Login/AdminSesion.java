/*
 * Keeps the login session in the private SharedPreferences file PreferenciasUsuario.
 * crearSesionLogin writes the user fields plus a logged-in flag, and estaLogeado reads that flag.
 * confirmarLogin and cerrarSesion start an activity based on the session. obtenerDetallesUsuario
 * returns the stored fields as a map.
 */
package com.zalvinix.jsnunez87.interfaztablet.Login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.zalvinix.jsnunez87.interfaztablet.MainActivity;

import java.util.HashMap;

public class AdminSesion {

    //Preferencias compartidas
    SharedPreferences preferencias;

    //Editor de preferencias compartidas
    SharedPreferences.Editor editor;

    //Contexto
    Context contexto;

    //0-modo privado
    int MODO_PRIVADO = 0;

    //Nombre del archivo de preferencias
    private static final String PREF_USUARIO_LOGIN = "PreferenciasUsuario";

    //Todas las llaves compartidas
    public static final String KEY_ID_USUARIO = "ID Usuario";
    public static  final String KEY_NOMBRES = "Nombres";
    public static final String KEY_APELLIDOS = "Apellidos";
    public static final String KEY_EMAIL = "Email";

    private static final String ESTA_LOGEADO = "EstaLogeado";

    public AdminSesion(Context contexto){
        this.contexto = contexto;
        preferencias = contexto.getSharedPreferences(PREF_USUARIO_LOGIN,MODO_PRIVADO);
        // A single editor is created here and reused by every write in this object, so
        // crearSesionLogin and cerrarSesion stage changes on the same instance.
        editor = preferencias.edit();
    }

    /**
     * passKey is stored under the literal key "PassKey" and is not returned by
     * obtenerDetallesUsuario; "uid" also uses a literal key rather than a constant.
     */
    public void crearSesionLogin(String nombres, String apellidos, String Id_usuario,String email,String uid ,String passKey){
        editor.putBoolean(ESTA_LOGEADO,true);

        editor.putString(KEY_EMAIL,email);
        editor.putString(KEY_NOMBRES,nombres);
        editor.putString(KEY_APELLIDOS,apellidos);
        editor.putString(KEY_ID_USUARIO,Id_usuario);
        editor.putString("uid",uid);
        editor.putString("PassKey",passKey);

        // commit writes synchronously, so the read-back logged below already sees the new email.
        editor.commit();
        editor.apply();

        Log.d("PASSCompleted","es: "+preferencias.getString(KEY_EMAIL,"null"));
    }

    public void confirmarLogin(){
        if(!this.estaLogeado()){
            Intent intent = new Intent(contexto,LoginActivity.class);
            // NEW_TASK lets this start from a non-activity context; CLEAR_TOP removes activities
            // above an existing LoginActivity in the stack.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            contexto.startActivity(intent);
        }
    }
    public HashMap<String,String> obtenerDetallesUsuario(){

        // The map always holds the same five keys; any field never saved maps to null because each
        // read defaults to null.
        HashMap<String,String> datos = new HashMap<>();
        datos.put(KEY_NOMBRES,preferencias.getString(KEY_NOMBRES,null));
        datos.put(KEY_APELLIDOS,preferencias.getString(KEY_APELLIDOS,null));
        datos.put(KEY_ID_USUARIO,preferencias.getString(KEY_ID_USUARIO,null));
        datos.put(KEY_EMAIL,preferencias.getString(KEY_EMAIL,null));
        datos.put("uid",preferencias.getString("uid",null));

        return datos;
    }

    public void cerrarSesion(){

        //Borra todos los datos agregados previamente
        editor.clear();
        // clear empties the whole PreferenciasUsuario file, including EstaLogeado and any other
        // key stored there such as Id_Colegio, which MessageModuleActivity reads from the same
        // file.
        editor.commit();

        //Despues de cerrar sesión redirigir al usuario a la actividad principal
        Intent i = new Intent(contexto,MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        contexto.startActivity(i);

    }

    public boolean estaLogeado(){

        // Defaults to false, so a file that was never written counts as logged out.
        return preferencias.getBoolean(ESTA_LOGEADO,false);

    }
}
