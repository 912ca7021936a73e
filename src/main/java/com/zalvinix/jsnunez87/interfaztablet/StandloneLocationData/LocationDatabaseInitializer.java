/*
 * Stores route points in the local `locations` table and uploads stored rows to a backup endpoint
 * in batches. populateAsync turns a route-point map into a LocationLog and inserts it on an
 * AsyncTask; deleteAsync removes rows with a given timestamp. checkForOldData starts a backup: it
 * counts rows and sets fromRow one batch below the count. LoadOldDataAsync then reads a page,
 * builds one JSON object keyed by each row's key and posts it with Volley. Each successful post
 * deletes rows and moves fromRow back one batch, repeating until the page at offset 0 is sent; the
 * listener gets true at the end, or false on a network error.
 */
package com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;
import com.zalvinix.jsnunez87.interfaztablet.JobBackgroundService.BackUpJobService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Writes, deletes and backs up location rows. All state but the row an insert task takes is kept
 * in static fields shared by every call, so a pending task reads whatever the latest call stored.
 */
public class LocationDatabaseInitializer {

    private static LocationLog newLogToAdd;
    /**
     * Rows per upload page, and also the step by which fromRow moves back after each successful
     * post.
     */
    private static int batchSize = 40;
    private static LocationLogDataTransaction backUpConnectionListener;
    private static Context context;
    /**
     * OFFSET of the next page to read. It starts at the row count minus batchSize and is clamped
     * at 0.
     */
    private static int fromRow;
    private static int totalRegisters;
    /**
     * Cleared once a page is read at offset 0, so that page's successful upload ends the loop.
     */
    private static boolean shouldLoop = true;
    /**
     * Read by DeleteDBAsync when it runs, not when it is created.
     */
    private static Long timeStampToDelete;
    /**
     * Uid of the first row in the last page read; a successful post deletes every row whose uid is
     * at most this value.
     */
    private static int uidToDelete;

    public static final String TAG = "LocationDatabase";

    /**
     * Runs on the calling thread and inserts whatever row populateAsync built most recently.
     */
    public static void populateSync(@NonNull final LocationAppDatabase db) {
        populateWithLog(db, newLogToAdd);
    }

    /**
     * The timestamp is stored statically before the task starts, since the task takes it from that
     * field.
     */
    public static void deleteAsync(@NonNull final LocationAppDatabase db, Long timeStampToDelete) {
        LocationDatabaseInitializer.timeStampToDelete = timeStampToDelete;
        new DeleteDBAsync(db)
                .execute();
    }

    public static void populateAsync(@NonNull final LocationAppDatabase db, @NonNull Map newRoutePointData,
                              @NonNull String busId, @NonNull String schoolId,
                              @NonNull String currentRouteTravelType, @NonNull String key) {

        newLogToAdd = new LocationLog();
        newLogToAdd.setKey(key);
        // Each value must already have the cast type: Long for TimeStamp, Double for the
        // coordinates, v and d, and String for Log_Status. Any other type throws
        // ClassCastException.
        newLogToAdd.setTime(((Long) newRoutePointData.get("TimeStamp")));
        newLogToAdd.setLat(((Double) newRoutePointData.get("Latitud_Ruta")));
        newLogToAdd.setLon(((Double) newRoutePointData.get("Longitud_Ruta")));
        newLogToAdd.setVel(((Double) newRoutePointData.get("v")));
        newLogToAdd.setStatus((String) newRoutePointData.get("Log_Status"));
        newLogToAdd.setDistance(((Double) newRoutePointData.get("d")));
        newLogToAdd.setSchoolId(schoolId);
        newLogToAdd.setBusId(busId);

        // 1 = morning route, 2 = afternoon route
        int travelTypeVariable;
        // Any value other than "Rutas_AM", including "Rutas_PM", is stored as 2. loadOldData maps
        // 1 back to "Rutas_AM" and anything else to "Rutas_PM".
        if (currentRouteTravelType.equals("Rutas_AM")) {
            travelTypeVariable = 1;
        } else {
            travelTypeVariable = 2;
        }
        newLogToAdd.setTravelType(travelTypeVariable);

        // The presence of aar means driver must be present too: both must be numeric Strings, or
        // parseInt throws NumberFormatException.
        if (newRoutePointData.containsKey("aar")) {
            newLogToAdd.setAar(Integer.parseInt((String) newRoutePointData.get("aar")));
            newLogToAdd.setVehicle((String) newRoutePointData.get("vehicle"));
            newLogToAdd.setDriver(Integer.parseInt((String) newRoutePointData.get("driver")));
        }
        if (newRoutePointData.containsKey("progress")) {
            // Unlike aar, progress must already be an Integer in the map.
            newLogToAdd.setProgress((Integer) newRoutePointData.get("progress"));
        }

        Log.d(TAG, "populateAsync: " + newLogToAdd.getBusId() + " " + newLogToAdd.getTravelType() );

        new PopulateDbAsync(db)
                .execute();

    }

    private static void populateWithLog(LocationAppDatabase db, LocationLog log) {

        addLocationLog(db, log);
        // Every row is loaded only to log the count.
        List<LocationLog> logs = db.locationLogDao().getAll();
        Log.d(TAG, "Rows Count: " + logs.size());

    }

    private static void deleteLocationLog(LocationAppDatabase db) {
        db.locationLogDao().deleteSavedRegister(timeStampToDelete);
        List<LocationLog> logs = db.locationLogDao().getAll();
        Log.d(TAG, "Delete Rows Count: " + logs.size());
    }

    private static LocationLog addLocationLog(final LocationAppDatabase db,
                                              LocationLog locationLog) {

        db.locationLogDao().insertAll(locationLog);
        return locationLog;

    }

    public static void checkForOldData(final LocationAppDatabase db, Context context, LocationLogDataTransaction connectionListener){

        LocationDatabaseInitializer.context = context;

        // Example: 95 rows give fromRow 55. Each successful post subtracts 40, so later reads use
        // 15 and then 0 after clamping, and the page at 0 is the last.
        totalRegisters = db.locationLogDao().countRegisters();
        fromRow = totalRegisters-batchSize;

        Log.d(BackUpJobService.TAG, "checkForOldData: " + totalRegisters + " : " + fromRow);
        backUpConnectionListener = connectionListener;
        // With no stored rows, success is reported at once and no request is made.
        if (totalRegisters > 0){
            // Reset because a finished earlier run leaves it false.
            shouldLoop = true;
            startLoadingOldData(db, LocationDatabaseInitializer.context);
        }else {
            if (backUpConnectionListener != null) {
                backUpConnectionListener.onBackUpLocationLogCompleted(true);
            }
        }
    }

    private static void startLoadingOldData(LocationAppDatabase db, Context context){

        // Fewer rows than batchSize make fromRow negative. For example, 25 rows give -15, which
        // becomes 0 here, so one LIMIT 40 page at offset 0 covers them all.
        if (fromRow < 0){
            fromRow = 0;
        }

        new LoadOldDataAsync(db)
                .execute();
    }

    private static class PopulateDbAsync extends AsyncTask<Void, Void, Void> {

        private final LocationAppDatabase mDb;
        // Taken when the task is made, so a later populateAsync can't replace the row to insert.
        private final LocationLog mLog = newLogToAdd;

        PopulateDbAsync(LocationAppDatabase db) {
            mDb = db;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            populateWithLog(mDb, mLog);
            return null;
        }

    }

    private static class DeleteDBAsync extends AsyncTask<Void, Void, Void> {

        private final LocationAppDatabase mDb;

        DeleteDBAsync(LocationAppDatabase db) {
            mDb = db;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            deleteLocationLog(mDb);
            return null;
        }

    }

    private static class LoadOldDataAsync extends AsyncTask<Void, Void, Void> {

        private final LocationAppDatabase mDb;

        LoadOldDataAsync(LocationAppDatabase db) {
            mDb = db;
        }

        @Override
        protected Void doInBackground(final Void... params) {
            // On a JSONException nothing is posted, so the listener is not called for this run.
            try {
                loadOldData(mDb);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

    }

    private static void loadOldData(LocationAppDatabase db) throws JSONException {
        List<LocationLog> oldLocationLogs = db.locationLogDao().getPartialRegisters(fromRow, batchSize);
        JSONObject data = new JSONObject();
        int lastUid = 0;
        Log.d(BackUpJobService.TAG, "Old Data: registers:" + oldLocationLogs.size() + " fromRow: " + fromRow);

        // Decided right after reading, so the page at offset 0 is still posted before the loop
        // stops.
        if (fromRow == 0){
            shouldLoop = false;
        }

        if (oldLocationLogs.size() == 0){
            Log.d(BackUpJobService.TAG, "loadOldData: No Registers");
        }

        for (int i=0; i < oldLocationLogs.size(); i++){
            LocationLog singleLog = oldLocationLogs.get(i);
            int travelType = singleLog.getTravelType();
            // Only the first row's uid is kept for deletion; lastUid below is used only for
            // logging.
            if (i == 0){
                Log.d(BackUpJobService.TAG, "loadOldDataI: " + singleLog.getUid());
                uidToDelete = singleLog.getUid();
            }

            JSONObject pointData = new JSONObject();

            pointData.put("t", singleLog.getTime());
            pointData.put("sta", singleLog.getStatus());
            pointData.put("lat", singleLog.getLat());
            pointData.put("lon", singleLog.getLon());
            pointData.put("v", singleLog. getVel());
            pointData.put("d", singleLog.getDistance());
            pointData.put("progress", singleLog.getProgress());

            // A zero aar or driver and a null vehicle are left out of the point rather than sent.
            if (singleLog.getAar() != 0){
                pointData.put("aar", singleLog.getAar());
            }
            if (singleLog.getDriver() != 0){
                pointData.put("driver", singleLog.getDriver());
            }
            if (singleLog.getVehicle() != null){
                pointData.put("vehicle", singleLog.getVehicle());
            }

            pointData.put("bId", singleLog.getBusId());
            pointData.put("sId", singleLog.getSchoolId());

            String oldDataTravelType;
            if (travelType == 1){
                oldDataTravelType = "Rutas_AM";
            }else {
                oldDataTravelType = "Rutas_PM";
            }

            pointData.put("tr", oldDataTravelType);

            // Points are keyed by the row's key; JSONObject.put replaces an existing name, so two
            // rows with the same key in one page send only the later one.
            data.put(singleLog.getKey(), pointData);

            lastUid = singleLog.getUid();
        }

        Log.d(BackUpJobService.TAG, "loadOldDataf: " + lastUid);

        String dataUrl = "https://backup.example/backupconnection?";

        postLocationData(db, dataUrl, data);

    }

    private static void postLocationData(final LocationAppDatabase db, String mUrl, JSONObject data){
        // The app's queue is reached through the Context saved by checkForOldData, so that method
        // must run before any upload.
        RequestQueue queue = Ctes.getRequestQueue(context);
        // Spaces are encoded as %20; no other characters are escaped.
        String url = mUrl.replaceAll(" ", "%20");
        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST, url, data,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d(BackUpJobService.TAG, "onResponse: " + response);
                        // Deletes by uid ceiling, then steps fromRow back one batch and clamps it
                        // at 0 before deciding whether to continue.
                        db.locationLogDao().deleteLoggedRows(uidToDelete);
                        fromRow = fromRow - batchSize;
                        if (fromRow < 0){
                            fromRow = 0;
                        }

                        // The next batch runs as a fresh LoadOldDataAsync, so each round trip is
                        // one page.
                        if (shouldLoop) {
                            startLoadingOldData(db, context);
                        }else {
                            if (backUpConnectionListener != null) {
                                backUpConnectionListener.onBackUpLocationLogCompleted(true);
                            }
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure no rows are deleted, fromRow keeps its value and the loop stops.
                Log.d(BackUpJobService.TAG, "onErrorResponse: " + error);
                if (backUpConnectionListener != null) {
                    backUpConnectionListener.onBackUpLocationLogCompleted(false);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("charset", "UTF-8");
                return headers;
            }
        };

        // 5000 ms timeout, one retry, with Volley's default backoff multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(5000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        queue.add(jsonObjectRequest);
    }

}
