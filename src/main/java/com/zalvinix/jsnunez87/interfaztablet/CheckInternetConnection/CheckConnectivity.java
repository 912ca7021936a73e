/*
 * Singleton that tests internet reachability by sending one GET to a check endpoint through the
 * app-wide Volley queue from Ctes, then reports true or false to a stored
 * OnInternetConnectionListener. When a positive reply follows a negative one, it cycles Firebase
 * Realtime Database offline and, a second later, back online. On every fourth positive reply it
 * asks LocationDatabaseInitializer to check for old location data, passing this instance as the
 * LocationLogDataTransaction callback. isNetworkAvailable is a separate check that only asks
 * Android whether a network is connected, without sending any request.
 */
package com.zalvinix.jsnunez87.interfaztablet.CheckInternetConnection;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.CountDownTimer;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.database.FirebaseDatabase;
import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;
import com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData.LocationAppDatabase;
import com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData.LocationDatabaseInitializer;
import com.zalvinix.jsnunez87.interfaztablet.StandloneLocationData.LocationLogDataTransaction;

public class CheckConnectivity implements LocationLogDataTransaction{

    /**
     * Created eagerly, so every caller shares one hasConnection value, one positive-reply counter
     * and one listener.
     */
    private static final CheckConnectivity ourInstance = new CheckConnectivity();
    /**
     * Latest check result. It starts false, so the first positive reply after the app starts also
     * triggers the Firebase reconnect.
     */
    public boolean hasConnection = false;
    /**
     * Counts positive replies since the last backup attempt. Negative replies leave it unchanged.
     */
    private int ntriesWithConnection = 0;
    public OnInternetConnectionListener internetConnectionListener;
    private Context context;
    private String uid;
    private String TAG = CheckConnectivity.class.getSimpleName();

    public static CheckConnectivity getInstance() {
        return ourInstance;
    }

    private CheckConnectivity() {
    }

    public void isOnline(final Context context, OnInternetConnectionListener internetConnectionListener) {
        // Only the first listener is stored. Listeners passed on later calls are ignored, and
        // every result goes to the first one.
        if(this.internetConnectionListener == null) this.internetConnectionListener = internetConnectionListener;
        Log.d(TAG, "Called");
        RequestQueue queue = Ctes.getRequestQueue(context);
        String url ="https://connectivity.example/checkInternetConnection";
        url = url.replaceAll(" ", "%20");

        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, "response...: "+response);
                        // Any body that contains "true" anywhere counts as online.
                        if(response.indexOf("true") != -1){
                            // Runs before hasConnection is updated, so it still sees the previous
                            // result and reconnects only on an offline-to-online change. Swapping
                            // these two lines would stop the reconnect.
                            reconnectToFirebase();
                            hasConnection = true;
                            ntriesWithConnection++;
                            // Every 4 successful checks, try to back up pending location data
                            if (ntriesWithConnection >= 4){
                                ntriesWithConnection = 0;
                                // Catching here means a failing backup check still lets the
                                // listener below hear about the result.
                                try {
                                    LocationDatabaseInitializer.checkForOldData(LocationAppDatabase.getAppDatabase(context),context,getInstance());
                                } catch(Exception e){
                                }
                            }
                        }else hasConnection = false;

                        // Reached for every successful HTTP reply, whether or not the body
                        // signalled a connection.
                        CheckConnectivity.this.internetConnectionListener.onInternetConnectionListener(hasConnection);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "NoConnection");
                hasConnection = false;
                CheckConnectivity.this.internetConnectionListener.onInternetConnectionListener(hasConnection);
            }
        });

        // Timeout of 2500 ms with zero retries. If no reply arrives within about 2.5 s,
        // onErrorResponse runs once and reports false.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(
                2500,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(stringRequest);
    }

    /**
     * Firebase is taken offline and then put back online one second later. This happens only when
     * the previous result was offline.
     */
    private void reconnectToFirebase(){
        if(!hasConnection) {
            FirebaseDatabase.getInstance().goOffline();

            // Total time and tick interval are both 1000 ms, so onFinish runs after about one
            // second and onTick does nothing useful.
            new CountDownTimer(1000, 1000) {

                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    FirebaseDatabase.getInstance().goOnline();
                }
            }.start();
        }
    }

    /**
     * No request is sent. It reports whether Android has an active connected network, which does
     * not prove the internet is reachable. It also stores c in the context field.
     */
    public boolean  isNetworkAvailable(Context c) {

        context = c;
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        // getActiveNetworkInfo gives null when there is no network, which yields false.
        return activeNetworkInfo != null && activeNetworkInfo.isConnected();


    }

    @Override
    public void onBackUpLocationLogCompleted(boolean completed) {

    }
}
