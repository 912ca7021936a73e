package com.zalvinix.jsnunez87.interfaztablet.CustomClass;

import android.content.Context;
import android.content.SharedPreferences;

public class ConvertArrayString
{
    /** Metodo que convierte un String a un Array de Enteros
     * @param arrayData String de Archivo que debe convertirse*/
    public static int[] convertStringToArray(String arrayData)
    {
        // Expects integers each followed by ";", e.g. "3;7;" gives {3, 7}; split drops the
        // trailing empty piece. An empty string gives an empty array; any non-numeric piece
        // throws NumberFormatException.
        if (arrayData.isEmpty()) return new int[0];
        String[] strArray = arrayData.split(";");
        int[] outputArray = new int[strArray.length];

        for (int i = 0; i < strArray.length; i++){ outputArray[i] = Integer.parseInt(strArray[i]);}
        return outputArray;
    }

    /** Metodo que convierte un Array a String. Guarda en Preferencias y regresa en String
     * @param arrayData Array que debe convertirse*/
    public static String convertArrayToString(int[] arrayData, Context context, String KeyPref)
    {
        String str = "";
        for (int i = 0; i < arrayData.length; i++)
        {
            // Every element gets a trailing ";", so {3, 7} becomes "3;7;" and an empty array
            // becomes "".
            str+=String.valueOf(arrayData[i])+";";
        }

        saveInPreferences(context,str,KeyPref);

        return str;
    }

    /** Metodo que Guarda un String en Preferencias Shared
     * @param c,s,Key String de Archivo que debe guardarse, la Key en preferencias para identificarlo*/
    public static void saveInPreferences(Context c,String s,String Key)
    {
        // Uses MyPrefsFile, which is not the file CheckAppVersionUpdate writes to.
        SharedPreferences pref = c.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(Key, s);
        editor.apply();
    }

    /** Metodo que Carga un String desde Preferencias Shared y Regresa un Array
     * @param c,Key la Key en preferencias para identificarlo*/
    public static int[] loadFromPreferences(Context c, String Key)
    {
        SharedPreferences pref = c.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
        // A missing key yields "", which gives an empty array.
        String convertedStringArray = pref.getString(Key, "");

        return convertStringToArray(convertedStringArray);
    }


}
