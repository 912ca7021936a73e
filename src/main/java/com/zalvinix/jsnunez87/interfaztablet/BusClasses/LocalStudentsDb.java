/*
 * Keeps a local SQLite table of students, with their route stops, contact tokens and attendance
 * and push status, and reads it back in shapes suited to different screens. Writers
 * (insertarEstudiante, updateStudentStopRegister, updatePushStatus) open the writable database,
 * store it in mDataBase and close it before returning. Readers open their own handle, run a SELECT
 * over all rows and read columns by position, so they depend on the column order set in onCreate.
 * Every reader compares the current hour with Ctes.horaCambioManana_Tarde to choose between
 * morning and afternoon stop columns.
 */
package com.zalvinix.jsnunez87.interfaztablet.BusClasses;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.util.Log;

import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

/**
 * <h2>Propósito</h2>
 *
 * Esta es la clase que invoca a la base de datos principal de los estudiantes, que almacenará
 * toda la información correspondiente a la relación estudiantes-ruta.
 *
 */

public class LocalStudentsDb extends SQLiteOpenHelper {

    public static final String LOG_TAG = LocalStudentsDb.class.getSimpleName();
    public static final String DATABASE_NAME = "Estudiantes.db";
    /**
     * Any change to this number makes the helper call onUpgrade or onDowngrade, and both drop the
     * table and lose every stored student.
     */
    private static final int VERSION_DB = 1;
    /**
     * Used by onUpgrade to clear the table before it is created again.
     */
    private static final String SQL_DELETE_ENTRIES = "DROP TABLE IF EXISTS "+ DBColumns.NOMBRE_TABLA;

    /**
     * Shared by the three writer methods, each of which reassigns and closes it; the reader
     * methods use a local handle instead.
     */
    public SQLiteDatabase mDataBase;

    /**
     * Column names used both as SQL identifiers and as map keys in the values the readers return.
     */
    public static abstract class DBColumns implements BaseColumns {

        static final String NOMBRE_TABLA = "estudiantes";
        static final String COL_NOMBRES_EST = "Nombres_Estudiante";
        static final String COL_APELLIDOS_EST = "Apellidos_Estudiante";
        static final String COL_DIRECCION_EST = "Direccion_Estudiante";
        static final String COL_LATITUD_EST = "Latitud_Estudiante";
        static final String COL_LONGITUD_EST = "Longitud_Estudiante";
        static final String COL_PARADA_MANANA_EST = "Numero_Parada_Manana";
        static final String COL_PARADA_TARDE_EST = "Numero_Parada_Tarde";
        static final String COL_GENERO_EST = "Genero";
        static final String COL_CURSO_EST = "Curso";
        static final String COL_ID_EST = "Id_Estudiante";
        static final String COL_INASISTENCIA = "Inasistencia";
        static final String COL_PARADERO_MANANA = "N_Paradero_Manana";
        static final String COL_PARADERO_TARDE = "N_Paradero_Tarde";
        static final String COL_TOKEN = "Token";
        /**
         * Not a table column: getArrays uses it only as the map key for the stop list it picks by
         * time of day.
         */
        static final String COL_PARADERO = "Paradero";
        static final String COL_TOKENANDROID = "TokenAndroid";
        static final String COL_TOKENAPPLE = "TokenApple";
        static final String COL_ASISTENCIA = "COL_ASISTENCIA";
        static final String COL_KEY_PUSH_ASISTENCIA = "COL_KEYASISTENCIA";
        static final String COL_LOG_STATUS = "COL_VALUE_ASISTENCIA";
        static final String COL_MOTIVO_ASISTENCIA = "COL_MOTIVO_ASISTENCIA";
        static final String COL_CONFIRMATION_PUSH = "COL_CONFIRMATION_PUSH";
        static final String COL_CLOSE_STOP_PUSH = "COL_CLOSE_STOP_PUSH";
        static final String COL_ONE_STOP_PUSH = "COL_ONE_STOP_PUSH";
        static final String COL_ON_STOP_PUSH = "COL_ON_STOP_PUSH";

    }

    /**
     * Passes a null cursor factory, so the platform default cursors are used.
     */
    public LocalStudentsDb(Context context) {
        super(context, DATABASE_NAME, null, VERSION_DB);
    }


    /**
     * The columns are created in a fixed order that gives their indices: names 0, surnames 1,
     * address 2, latitude 3, longitude 4, stop numbers 5 and 6, gender 7, course 8, id 9, absence
     * 10, paraderos 11 and 12, tokens 13 to 15, attendance 16 to 19 and push flags 20 to 23.
     * Adding or moving a column shifts these indices, so every cursor.getString(n) call below must
     * change with it.
     */
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Logs the same CREATE TABLE text that is run below; a change to one should be made to the
        // other so the log stays accurate.
        Log.v(LOG_TAG + " onCreate PabloDB", "CREATE TABLE " + DBColumns.NOMBRE_TABLA+
                "("+ DBColumns.COL_NOMBRES_EST +" TEXT,"+
                DBColumns.COL_APELLIDOS_EST +" TEXT,"+
                DBColumns.COL_DIRECCION_EST +" TEXT,"+
                DBColumns.COL_LATITUD_EST +" TEXT,"+
                DBColumns.COL_LONGITUD_EST +" TEXT,"+
                DBColumns.COL_PARADA_MANANA_EST +" INTEGER,"+
                DBColumns.COL_PARADA_TARDE_EST +" INTEGER,"+
                DBColumns.COL_GENERO_EST +" TEXT,"+
                DBColumns.COL_CURSO_EST +" TEXT,"+
                DBColumns.COL_ID_EST +" TEXT,"+
                DBColumns.COL_INASISTENCIA +" TEXT,"+
                DBColumns.COL_PARADERO_MANANA +" INTEGER,"+
                DBColumns.COL_PARADERO_TARDE +" INTEGER,"+
                DBColumns.COL_TOKEN +" TEXT,"+
                DBColumns.COL_TOKENANDROID +" TEXT,"+
                DBColumns.COL_TOKENAPPLE +" TEXT,"+
                DBColumns.COL_ASISTENCIA +" INTEGER,"+
                DBColumns.COL_KEY_PUSH_ASISTENCIA +" TEXT,"+
                DBColumns.COL_LOG_STATUS +" TEXT,"+
                DBColumns.COL_MOTIVO_ASISTENCIA +" TEXT,"+
                DBColumns.COL_CONFIRMATION_PUSH +" INTEGER,"+
                DBColumns.COL_CLOSE_STOP_PUSH + " INTEGER,"+
                DBColumns.COL_ONE_STOP_PUSH + " INTEGER,"+
                DBColumns.COL_ON_STOP_PUSH + " INTEGER "+")");

        // No column is a primary key or unique, so inserting the same student id twice keeps both
        // rows.
        sqLiteDatabase.execSQL("CREATE TABLE " + DBColumns.NOMBRE_TABLA
                + "(" + DBColumns.COL_NOMBRES_EST + " TEXT,"
                + DBColumns.COL_APELLIDOS_EST + " TEXT,"
                + DBColumns.COL_DIRECCION_EST + " TEXT,"
                + DBColumns.COL_LATITUD_EST + " TEXT,"
                + DBColumns.COL_LONGITUD_EST + " TEXT,"
                + DBColumns.COL_PARADA_MANANA_EST + " INTEGER,"
                + DBColumns.COL_PARADA_TARDE_EST + " INTEGER,"
                + DBColumns.COL_GENERO_EST + " TEXT,"
                + DBColumns.COL_CURSO_EST + " TEXT,"
                + DBColumns.COL_ID_EST + " TEXT,"
                + DBColumns.COL_INASISTENCIA + " TEXT,"
                + DBColumns.COL_PARADERO_MANANA + " INTEGER,"
                + DBColumns.COL_PARADERO_TARDE + " INTEGER,"
                + DBColumns.COL_TOKEN + " TEXT,"
                + DBColumns.COL_TOKENANDROID + " TEXT,"
                + DBColumns.COL_TOKENAPPLE + " TEXT,"
                + DBColumns.COL_ASISTENCIA + " INTEGER,"
                + DBColumns.COL_KEY_PUSH_ASISTENCIA + " TEXT,"
                + DBColumns.COL_LOG_STATUS + " TEXT,"
                + DBColumns.COL_MOTIVO_ASISTENCIA + " TEXT,"
                + DBColumns.COL_CONFIRMATION_PUSH + " INTEGER,"
                + DBColumns.COL_CLOSE_STOP_PUSH + " INTEGER,"
                + DBColumns.COL_ONE_STOP_PUSH + " INTEGER,"
                + DBColumns.COL_ON_STOP_PUSH + " INTEGER "
                + ")");


    }

    /**
     * Ignores both version numbers: any upgrade drops the whole table and rebuilds it empty.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int i, int i1) {
        sqLiteDatabase.execSQL(SQL_DELETE_ENTRIES);
        onCreate(sqLiteDatabase);
    }

    /**
     * Handled the same way as an upgrade, so moving to an older version also rebuilds an empty
     * table.
     */
    @Override
    public void onDowngrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        onUpgrade(sqLiteDatabase, oldVersion, newVersion);
    }

    /**
     * Inserta un estudiante en la tabla local, con los campos de asistencia y push en su valor inicial.
     */
    public boolean insertarEstudiante(String Nombres_Estudiante, String Apellidos_Estudiante,
                                      String Direccion_Estudiante, String Latitud_Estudiante,
                                      String Longitud_Estudiante, int Numero_Parada_Manana,
                                      int Numero_Parada_Tarde, String Genero, String Curso,
                                      String Inasistencia, String Id_Estudiante, int N_Paradero_Manana,
                                      int N_Paradero_Tarde, String Token,
                                      String TokenAndroid, String TokenApple) {
        // Kept in the shared field and closed again before the method returns.
        mDataBase = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(DBColumns.COL_NOMBRES_EST, Nombres_Estudiante);
        values.put(DBColumns.COL_APELLIDOS_EST, Apellidos_Estudiante);
        values.put(DBColumns.COL_DIRECCION_EST, Direccion_Estudiante);
        values.put(DBColumns.COL_LATITUD_EST, Latitud_Estudiante);
        values.put(DBColumns.COL_LONGITUD_EST, Longitud_Estudiante);
        values.put(DBColumns.COL_PARADA_MANANA_EST, Numero_Parada_Manana);
        values.put(DBColumns.COL_PARADA_TARDE_EST, Numero_Parada_Tarde);
        values.put(DBColumns.COL_GENERO_EST, Genero);
        values.put(DBColumns.COL_CURSO_EST, Curso);
        values.put(DBColumns.COL_INASISTENCIA, Inasistencia);
        values.put(DBColumns.COL_ID_EST, Id_Estudiante);
        values.put(DBColumns.COL_PARADERO_MANANA, N_Paradero_Manana);
        values.put(DBColumns.COL_PARADERO_TARDE, N_Paradero_Tarde);
        values.put(DBColumns.COL_TOKEN, Token);
        values.put(DBColumns.COL_TOKENANDROID, TokenAndroid);
        values.put(DBColumns.COL_TOKENAPPLE, TokenApple);
        // Each new row starts with attendance 0, empty attendance text and every push flag at 0;
        // in this class only this method writes 0 to the push flags.
        values.put(DBColumns.COL_ASISTENCIA, 0);
        values.put(DBColumns.COL_KEY_PUSH_ASISTENCIA, "");
        values.put(DBColumns.COL_LOG_STATUS, "");
        values.put(DBColumns.COL_MOTIVO_ASISTENCIA, "");
        values.put(DBColumns.COL_CONFIRMATION_PUSH, 0);
        values.put(DBColumns.COL_CLOSE_STOP_PUSH, 0);
        values.put(DBColumns.COL_ONE_STOP_PUSH, 0);
        values.put(DBColumns.COL_ON_STOP_PUSH, 0);


        // insert returns -1 when the row could not be stored, and then this method returns false.
        long row = mDataBase.insert(DBColumns.NOMBRE_TABLA, null, values);
        // Closed before the result is checked, since only the row id is needed afterwards.
        mDataBase.close();
        return row != -1;
    }

    /**
     * Records one attendance event for every row whose id equals Id_Estudiante, storing the key,
     * the full log text and the reason as given. logStatus must hold at least four parts separated
     * by colons, or items[3] throws ArrayIndexOutOfBoundsException; a null logStatus throws
     * NullPointerException.
     */
    public void updateStudentStopRegister(String Id_Estudiante, String key, String logStatus, String causaDemora) {
        mDataBase = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        // For example "a:b:c:S" splits into four parts, items[3] is "S" and the attendance column
        // becomes 1; "a:b:c:N" gives 0.
        String[] items = logStatus.split(":");
        String valor = items[3];
        short linea = 0;
        // Only an exact, case-sensitive "S" counts as attended; any other value, including "s",
        // stores 0.
        if (valor.equals("S")) {
            linea = 1;
        }
        values.put(DBColumns.COL_ASISTENCIA, linea);
        values.put(DBColumns.COL_KEY_PUSH_ASISTENCIA, key);
        values.put(DBColumns.COL_LOG_STATUS, logStatus);
        values.put(DBColumns.COL_MOTIVO_ASISTENCIA, causaDemora);

        // Updates every matching row, so duplicate ids all receive the same values; an id with no
        // row changes nothing.
        mDataBase.update(DBColumns.NOMBRE_TABLA, values, DBColumns.COL_ID_EST+"=?", new String[]{Id_Estudiante});
        mDataBase.close();
    }



    /**
     * Sets one push flag to 1 for the rows of a student. The mapping is done in two steps, from
     * the push name to a type and from the type to a column, so several names can share one
     * column.
     */
    public void updatePushStatus(String Id_Estudiante, String push) {
        mDataBase = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        final int PROXIMO_PARADERO =0;
        final int EN_PARADERO =1;
        final int NO_EN_PARADERO =2;
        final int CASA = 3;
        final int CERCA_PARADERO = 4;

        // Names are matched exactly, including the trailing underscores in "proximo_casa_" and
        // "cerca_casa_".
        int tipo_push = -1;
        String columna = null;
        switch (push){
            case "proximo_casa_":
                tipo_push = PROXIMO_PARADERO;
                break;
            case "abordo":
                tipo_push = EN_PARADERO;
                break;
            case "noabordo":
                tipo_push = NO_EN_PARADERO;
                break;
            case "inasistencia_reportada":
                tipo_push = CASA;
                break;
            case "cerca_casa_":
                tipo_push = CERCA_PARADERO;
                break;
        }
        // "abordo", "noabordo" and "inasistencia_reportada" all mark the same confirmation column,
        // so which of the three arrived cannot be told from the table later.
        switch (tipo_push){
            case PROXIMO_PARADERO:
                columna = DBColumns.COL_ONE_STOP_PUSH;
                break;
            case EN_PARADERO:
                columna = DBColumns.COL_CONFIRMATION_PUSH;
                break;
            case NO_EN_PARADERO:
                columna = DBColumns.COL_CONFIRMATION_PUSH;
                break;
            case CASA:
                columna = DBColumns.COL_CONFIRMATION_PUSH;
                break;
            case CERCA_PARADERO:
                columna = DBColumns.COL_CLOSE_STOP_PUSH;
                break;
        }

        // Only ever sets a flag to 1; this method never clears a flag, so once set it stays 1
        // until the row is inserted again.
        values.put(columna, (short) 1);
        mDataBase.update(DBColumns.NOMBRE_TABLA, values, DBColumns.COL_ID_EST+"=?", new String[]{Id_Estudiante});
        mDataBase.close();
    }

    /**
     * Returns one map per row, keyed by column name, with only the first sixteen columns (indices
     * 0 to 15); attendance and push columns are left out. Integer columns come back as text
     * through getString.
     */
    public ArrayList<HashMap<String, String>> getAllUsers() {
        ArrayList<HashMap<String, String>> studentsList = new ArrayList<HashMap<String, String>>();
        String selectQuery = null;

        Calendar calendar = Calendar.getInstance();
        calendar.getTime();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Hours 0 through 10 count as the morning route and 11 through 23 as the afternoon route.
        // At 10:59 rows are ordered by the morning stop, and at 11:00 by the afternoon stop, here
        // and in getArrays, getInfoAsistencia and getEstudiantes.
        if(hour <= Ctes.horaCambioManana_Tarde){
            selectQuery = "SELECT  * FROM " + DBColumns.NOMBRE_TABLA + " ORDER BY " + DBColumns.COL_PARADA_MANANA_EST ;
        }else {
            selectQuery = "SELECT  * FROM " + DBColumns.NOMBRE_TABLA + " ORDER BY " + DBColumns.COL_PARADA_TARDE_EST ;
        }

        // A writable handle is opened even though this method only reads.
        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                HashMap<String, String> map = new HashMap<String, String>();
                // Values are read by position, so these indices must match the column order in
                // onCreate.
                map.put(DBColumns.COL_NOMBRES_EST, cursor.getString(0));
                map.put(DBColumns.COL_APELLIDOS_EST, cursor.getString(1));
                map.put(DBColumns.COL_DIRECCION_EST, cursor.getString(2));
                map.put(DBColumns.COL_LATITUD_EST, cursor.getString(3));
                map.put(DBColumns.COL_LONGITUD_EST, cursor.getString(4));
                map.put(DBColumns.COL_PARADA_MANANA_EST, cursor.getString(5));
                map.put(DBColumns.COL_PARADA_TARDE_EST, cursor.getString(6));
                map.put(DBColumns.COL_GENERO_EST, cursor.getString(7));
                map.put(DBColumns.COL_CURSO_EST, cursor.getString(8));
                map.put(DBColumns.COL_ID_EST, cursor.getString(9));
                map.put(DBColumns.COL_INASISTENCIA, cursor.getString(10));
                map.put(DBColumns.COL_PARADERO_MANANA, cursor.getString(11));
                map.put(DBColumns.COL_PARADERO_TARDE, cursor.getString(12));
                map.put(DBColumns.COL_TOKEN, cursor.getString(13));
                map.put(DBColumns.COL_TOKENANDROID, cursor.getString(14));
                map.put(DBColumns.COL_TOKENAPPLE, cursor.getString(15));



                studentsList.add(map);
            } while (cursor.moveToNext());
        }
        // Cursor and database are both closed here, so the returned maps hold copies that stay
        // usable afterwards.
        cursor.close();
        database.close();

        return studentsList;
    }

    /**
     * Returns parallel lists in one map: position i in every list belongs to the same row, in stop
     * order. An empty table gives a map with all eleven keys and empty lists.
     */
    public HashMap<String, ArrayList<String>> getArrays() {
        String selectQuery =null;
        Calendar calendar = Calendar.getInstance();
        calendar.getTime();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        // Morning when the hour is at most Ctes.horaCambioManana_Tarde, otherwise afternoon; the
        // same hour value is reused below to pick the stop column.
        if(hour <= Ctes.horaCambioManana_Tarde){
            selectQuery = "SELECT  * FROM " + DBColumns.NOMBRE_TABLA + " ORDER BY " + DBColumns.COL_PARADA_MANANA_EST ;
        }else {
            selectQuery = "SELECT  * FROM " + DBColumns.NOMBRE_TABLA + " ORDER BY " + DBColumns.COL_PARADA_TARDE_EST ;
        }

        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();

        ArrayList<String> idsArray = new ArrayList<String>();
        ArrayList<String> nombresArray = new ArrayList<String>();
        ArrayList<String> apellidosArray = new ArrayList<String>();
        ArrayList<String> latitudArray = new ArrayList<String>();
        ArrayList<String> longitudArray = new ArrayList<String>();
        ArrayList<String> paraderoArray = new ArrayList<String>();
        ArrayList<String> inasistenciaArray = new ArrayList<String>();
        ArrayList<String> direccionArray = new ArrayList<String>();
        ArrayList<String> tokenArray = new ArrayList<String>();
        ArrayList<String> tokenAndroidArray = new ArrayList<String>();
        ArrayList<String> tokenAppleArray = new ArrayList<String>();

        // All lists receive exactly one entry per row, which keeps them the same length and
        // aligned.
        if (cursor.moveToFirst()) {
            do {
                nombresArray.add(cursor.getString(0));
                apellidosArray.add(cursor.getString(1));
                latitudArray.add(cursor.getString(3));
                longitudArray.add(cursor.getString(4));
                idsArray.add(cursor.getString(9));
                inasistenciaArray.add(cursor.getString(10));
                direccionArray.add(cursor.getString(2));

                // Uses the hour read at the top rather than reading the clock again, so the row
                // order and the chosen stop column agree even if the call runs past the change
                // hour.
                if(hour <= Ctes.horaCambioManana_Tarde){
                    paraderoArray.add(cursor.getString(11));
                }else {
                    paraderoArray.add(cursor.getString(12));
                }

                tokenArray.add(cursor.getString(13));
                tokenAndroidArray.add(cursor.getString(14));
                tokenAppleArray.add(cursor.getString(15));
            } while (cursor.moveToNext());
        }

        // Stop numbers are stored under COL_PARADERO, a key that is not a table column, while the
        // address list uses its own column name.
        map.put(DBColumns.COL_ID_EST, idsArray);
        map.put(DBColumns.COL_NOMBRES_EST, nombresArray);
        map.put(DBColumns.COL_APELLIDOS_EST, apellidosArray);
        map.put(DBColumns.COL_LATITUD_EST, latitudArray);
        map.put(DBColumns.COL_LONGITUD_EST, longitudArray);
        map.put(DBColumns.COL_PARADERO, paraderoArray);
        map.put(DBColumns.COL_INASISTENCIA, inasistenciaArray);
        map.put(DBColumns.COL_DIRECCION_EST, direccionArray);
        map.put(DBColumns.COL_TOKEN, tokenArray);
        map.put(DBColumns.COL_TOKENANDROID, tokenAndroidArray);
        map.put(DBColumns.COL_TOKENAPPLE, tokenAppleArray);

        cursor.close();
        database.close();
        return map;
    }

    /**
     * Returns parallel attendance lists keyed by column name, with rows ordered by the morning or
     * afternoon stop column the same way as getArrays. Index 16 holds the attendance value as text
     * ("0" or "1" when written by this class), 17 the push key, 18 the full log text and 19 the
     * reason.
     */
    public HashMap<String, ArrayList<String>> getInfoAsistencia() {
        String selectQuery =null;
        Calendar calendar = Calendar.getInstance();
        calendar.getTime();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if(hour <= Ctes.horaCambioManana_Tarde){
            selectQuery = "SELECT  * FROM " + DBColumns.NOMBRE_TABLA + " ORDER BY " + DBColumns.COL_PARADA_MANANA_EST ;
        }else {
            selectQuery = "SELECT  * FROM " + DBColumns.NOMBRE_TABLA + " ORDER BY " + DBColumns.COL_PARADA_TARDE_EST ;
        }

        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();

        ArrayList<String> idsArray = new ArrayList<String>();
        ArrayList<String> nombresArray = new ArrayList<String>();
        ArrayList<String> apellidosArray = new ArrayList<String>();
        ArrayList<String> keyAsistenciaArray = new ArrayList<String>();
        ArrayList<String> motivoAsistenciaArray = new ArrayList<String>();
        ArrayList<String> valueAsistenciaArray = new ArrayList<String>();
        ArrayList<String> estadoAsistenciaArray = new ArrayList<String>();

        if (cursor.moveToFirst()) {
            do {
                nombresArray.add(cursor.getString(0));
                apellidosArray.add(cursor.getString(1));
                idsArray.add(cursor.getString(9));
                // Read from index 16, the attendance column, even though the list is called
                // estado.
                estadoAsistenciaArray.add(cursor.getString(16));
                keyAsistenciaArray.add(cursor.getString(17));
                valueAsistenciaArray.add(cursor.getString(18));
                motivoAsistenciaArray.add(cursor.getString(19));

            } while (cursor.moveToNext());
        }

        map.put(DBColumns.COL_ID_EST, idsArray);
        map.put(DBColumns.COL_NOMBRES_EST, nombresArray);
        map.put(DBColumns.COL_APELLIDOS_EST, apellidosArray);
        map.put(DBColumns.COL_ASISTENCIA, estadoAsistenciaArray);
        map.put(DBColumns.COL_KEY_PUSH_ASISTENCIA, keyAsistenciaArray);
        map.put(DBColumns.COL_LOG_STATUS, valueAsistenciaArray);
        map.put(DBColumns.COL_MOTIVO_ASISTENCIA, motivoAsistenciaArray);

        cursor.close();
        database.close();
        return map;
    }

    /**
     * Builds Estudiante objects for all rows and sorts their ids into confirmed and unconfirmed
     * groups. The result list always has three items: the id-to-Estudiante map, a String[] of
     * unconfirmed ids and a String[] of confirmed ids, each array in row order.
     */
    public List<Object> getEstudiantes() {
        String selectQuery =null;
        Calendar calendar = Calendar.getInstance();
        calendar.getTime();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if(hour <= Ctes.horaCambioManana_Tarde){
            // Sorted by the N_Paradero column, then by surname, unlike the other readers, which
            // sort by the Numero_Parada columns.
            selectQuery = "SELECT  * FROM " + DBColumns.NOMBRE_TABLA + " ORDER BY " + DBColumns.COL_PARADERO_MANANA + " ASC, " + DBColumns.COL_APELLIDOS_EST + " ASC" ;
        }else {
            selectQuery = "SELECT  * FROM " + DBColumns.NOMBRE_TABLA + " ORDER BY " + DBColumns.COL_PARADERO_TARDE + " ASC, " + DBColumns.COL_APELLIDOS_EST + " ASC" ;
        }

        SQLiteDatabase database = this.getWritableDatabase();
        Cursor cursor = database.rawQuery(selectQuery, null);
        HashMap<String, Estudiante> estudiantes = new HashMap<String, Estudiante>();
        ArrayList<String> noConfirmados = new ArrayList<String>();
        ArrayList<String> confirmados = new ArrayList<String>();
        if (cursor.moveToFirst()) {
            // Position of each student in the sorted result, starting at 0, passed to the
            // Estudiante constructor.
            short cont = 0;
            do {
                short numero_paradero = 0;
                if(hour <= Ctes.horaCambioManana_Tarde){
                    // The chosen paradero column must hold a whole number that fits in a short;
                    // null or other text throws here and the call fails.
                    numero_paradero = Short.parseShort(cursor.getString(11));
                }else {
                    numero_paradero = Short.parseShort(cursor.getString(12));
                }
                boolean inasistencia;
                // Only the exact text "true" marks an absence; "TRUE" or "1" read as false, and a
                // null value throws NullPointerException.
                if(cursor.getString(10).equals("true"))   inasistencia = true;
                else inasistencia = false;
                // Latitude and longitude are parsed from text, so a non-numeric value throws
                // NumberFormatException. The four push flags (indices 20 to 23) and the attendance
                // value (16) are read as shorts.
                Estudiante estudiante = new Estudiante(cont, cursor.getString(0), cursor.getString(1),
                        cursor.getString(9), Double.parseDouble(cursor.getString(3)),
                        Double.parseDouble(cursor.getString(4)), numero_paradero,
                        cursor.getString(2),cursor.getString(14),cursor.getString(15),
                        inasistencia,cursor.getShort(20),cursor.getShort(21),
                        cursor.getShort(22),cursor.getShort(23),cursor.getShort(16));
                // Adds the push key, log text and reason from indices 17 to 19 after construction.
                estudiante.setAttendanceInformation(cursor.getString(17),cursor.getString(18),cursor.getString(19));
                // Rows sharing an id overwrite each other in the map, keeping the last one in sort
                // order, while every such row still adds its id to a list below.
                estudiantes.put(estudiante.id,estudiante);
                // A reported absence counts as confirmed before the push confirmation is checked;
                // only a student with neither goes to noConfirmados.
                if(estudiante.inasistencia){
                    confirmados.add(estudiante.id);
                    Log.d("LocalStudentsDb",estudiante.id + " " + estudiante.nombres + " confirmed " + inasistencia);
                }else if (estudiante.pushConfirmation) {
                    confirmados.add(estudiante.id);
                    Log.d("LocalStudentsDb",estudiante.id + " " + estudiante.nombres + " confirmed " + inasistencia);
                }else {
                    noConfirmados.add(estudiante.id);
                    Log.d("LocalStudentsDb",estudiante.id + " " + estudiante.nombres + " notconfirmed " + inasistencia);
                }
                cont++;
            } while (cursor.moveToNext());
        }
        cursor.close();
        database.close();

        // The caller must read the items by position: 0 is the map, 1 the unconfirmed ids and 2
        // the confirmed ids.
        List<Object> arrays = new ArrayList<>();
        arrays.add(estudiantes);

        // Arrays are sized from the lists and filled in the same order, so each ends up as a copy
        // of its list.
        String[] noConfirmadosArray = new String[noConfirmados.size()];
        String[] confirmadosArray = new String[confirmados.size()];

        short i = 0;
        for(String noConfirmado : noConfirmados){
            noConfirmadosArray[i]=noConfirmado;
            i++;
        }

        i = 0;
        for(String confirmado : confirmados){
            confirmadosArray[i]=confirmado;
            i++;
        }

        // Unconfirmed ids go before confirmed ids; swapping these two lines would swap what
        // positions 1 and 2 mean to callers.
        arrays.add(noConfirmadosArray);
        arrays.add(confirmadosArray);

        return arrays;
    }
}
