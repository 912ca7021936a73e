package com.zalvinix.jsnunez87.interfaztablet.CustomClass;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.TreeMap;

/**
 * Pushes of one route that could not be sent, kept in the SharedPreferences file named by tag so
 * that they survive a restart. Each entry is "ids\nnombres\ntipo" under a key that keeps the
 * order in which they failed.
 */
public class Stack {

    private static final String SEPARATOR = "\n";
    private static int count = 0;

    SharedPreferences pref;
    String prefix;

    public Stack(Context context, String idColegio, String idRuta, String tag) {
        pref = context.getSharedPreferences(tag, Context.MODE_PRIVATE);
        prefix = idColegio + "/" + idRuta + "/";
    }

    public void push(String ids, String nombres, String tipo) {
        String key = prefix + String.format("%013d%04d", System.currentTimeMillis(), count++ % 10000);
        pref.edit().putString(key, ids + SEPARATOR + nombres + SEPARATOR + tipo).apply();
    }

    /**
     * The pending pushes of this route, oldest first: key to {ids, nombres, tipo}.
     */
    public Map<String, String[]> getPending() {
        Map<String, String[]> pending = new TreeMap<>();
        for (Map.Entry<String, ?> entry : pref.getAll().entrySet()) {
            if (entry.getKey().startsWith(prefix)) {
                pending.put(entry.getKey(), entry.getValue().toString().split(SEPARATOR, 3));
            }
        }
        return pending;
    }

    public void remove(String key) {
        pref.edit().remove(key).apply();
    }
}
