package com.zalvinix.jsnunez87.interfaztablet.CustomClass;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.StringRequest;
import com.zalvinix.jsnunez87.interfaztablet.Config.Ctes;
import com.zalvinix.jsnunez87.interfaztablet.MainActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;

/**
 * Sends the route's push notifications to the parents through the functions server. A push that
 * fails waits on the route's Stack and is sent again after the next push that succeeds.
 */
public class Push {

    static final String TAG = "NewPush";

    /**
     * Stack entries being sent again, so that two successes in a row don't send one twice.
     */
    private static final Set<String> resending = new HashSet<>();

    /**
     * The pushes' queue, made on first use. Its one network thread sends them in the order they
     * were made, so that a collision alert reaches the parents before its safe check.
     */
    private static RequestQueue queue;

    String idColegio;
    String idRuta;

    public Push(String idColegio, String idRuta) {
        this.idColegio = idColegio;
        this.idRuta = idRuta;
    }

    public void sendPush(Context context, String ids, String nombres, String tipo, Stack stack) {
        send(context, ids, nombres, tipo, stack, null);
    }

    /**
     * stackKey is null for a new push, or the Stack entry that is being sent again.
     */
    private void send(final Context context, final String ids, final String nombres, final String tipo,
                      final Stack stack, final String stackKey) {
        RequestQueue queue = queue(context);
        StringRequest request = new StringRequest(Request.Method.GET, buildUrl(idColegio, idRuta, ids, nombres, tipo),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        Log.d(TAG, tipo + ": " + response);
                        if (response.contains(Ctes.pushResponse)) {
                            onSent(context, stack, stackKey);
                        } else {
                            onFailed(ids, nombres, tipo, stack, stackKey);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, tipo + ": " + error);
                onFailed(ids, nombres, tipo, stack, stackKey);
            }
        });

        request.setRetryPolicy(new DefaultRetryPolicy(
                5000,
                0,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(request);
    }

    private static synchronized RequestQueue queue(Context context) {
        if (queue == null) {
            File cache = new File(context.getApplicationContext().getCacheDir(), "volley");
            queue = new RequestQueue(new DiskBasedCache(cache), new BasicNetwork(new HurlStack()), 1);
            queue.start();
        }
        return queue;
    }

    private void onSent(Context context, Stack stack, String stackKey) {
        if (stackKey != null) {
            stack.remove(stackKey);
            resending.remove(stackKey);
            return;
        }
        for (Map.Entry<String, String[]> pending : stack.getPending().entrySet()) {
            if (resending.add(pending.getKey())) {
                String[] push = pending.getValue();
                send(context, push[0], push[1], push[2], stack, pending.getKey());
            }
        }
    }

    private void onFailed(String ids, String nombres, String tipo, Stack stack, String stackKey) {
        if (stackKey == null) {
            stack.push(ids, nombres, tipo);
        } else {
            resending.remove(stackKey);
        }
    }

    static String buildUrl(String idColegio, String idRuta, String ids, String nombres, String tipo) {
        return "https://functions.transit-app.example/sendPush"
                + "?colegio=" + Uri.encode(idColegio)
                + "&ruta=" + Uri.encode(idRuta)
                + "&ids=" + Uri.encode(ids)
                + "&nombres=" + Uri.encode(nombres)
                + "&tipo=" + Uri.encode(tipo);
    }

    static String tipo(TipoDeMensaje mensaje) {
        switch (mensaje) {
            case alertaAccidente:
                return "colision";
            case alertaAccidenteSafe:
                return "safe_check";
            default:
                return "cambio_de_ruta";
        }
    }

    /**
     * Sends one push off the main thread and gives the server's reply, or null when none came.
     */
    static String request(String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A");
                return scanner.hasNext() ? scanner.next() : "";
            }
        } catch (IOException e) {
            Log.d(TAG, "request: " + e);
            return null;
        }
    }

    static String join(ArrayList<String> items) {
        StringBuilder joined = new StringBuilder();
        for (String item : items) joined.append(item).append(';');
        return joined.toString();
    }

    /**
     * Params: the students' ids, their names, their tokens and the TipoDeMensaje.
     */
    public static class SendPushSingleStudent extends AsyncTask<Object, Void, String> {
        String idRuta;

        public SendPushSingleStudent(String idRuta) {
            this.idRuta = idRuta;
        }

        @Override
        @SuppressWarnings("unchecked")
        protected String doInBackground(Object... params) {
            return request(buildUrl(MainActivity.idColegio, idRuta, join((ArrayList<String>) params[0]),
                    join((ArrayList<String>) params[1]), tipo((TipoDeMensaje) params[3])));
        }

        @Override
        protected void onPostExecute(String reply) {
            Log.d(TAG, "SendPushSingleStudent: " + reply);
        }
    }

    /**
     * Params: the route's id, an unused list, the tokens and the TipoDeMensaje; it goes to all the
     * route's students.
     */
    public static class SendPushGroupStudents extends AsyncTask<Object, Void, String> {
        String idRuta;

        public SendPushGroupStudents(String idRuta) {
            this.idRuta = idRuta;
        }

        @Override
        protected String doInBackground(Object... params) {
            return request(buildUrl(MainActivity.idColegio, idRuta, "todos;" + join(MainActivity.ids_estudiantes),
                    "todos", tipo((TipoDeMensaje) params[3])));
        }

        @Override
        protected void onPostExecute(String reply) {
            Log.d(TAG, "SendPushGroupStudents: " + reply);
        }
    }
}
