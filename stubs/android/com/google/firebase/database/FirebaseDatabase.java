/*
 * Stand-in for the Firebase Realtime Database client (com.google.firebase.database), which is not
 * served here: one in-memory JSON tree for the process, with live listeners. Listeners run on the
 * main looper, first for what the tree holds, then for each change. Writes made while offline
 * apply at once and confirm when the database goes online again. At start it loads the JSON file
 * named by the system property firebase.data, if any.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {

    static final String CONNECTED = ".info/connected";

    private static FirebaseDatabase instance;

    private final Map<String, Object> root = new LinkedHashMap<>();
    private final List<Query.Registration> registrations = new ArrayList<>();
    private final List<Runnable> unconfirmedWrites = new ArrayList<>();
    private final Handler mainThread = new Handler(Looper.getMainLooper());
    /**
     * Starts true, so a .info/connected listener hears true at once; the real client reports false
     * until it has reached the server.
     */
    private boolean connected = true;
    private long lastPushTime;
    private int pushesInSameMillisecond;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            instance.load(System.getProperty("firebase.data"));
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, join("", path));
    }

    public void goOffline() {
        setConnected(false);
    }

    public void goOnline() {
        setConnected(true);
    }

    private void load(String file) {
        if (file == null || file.isEmpty()) return;
        try {
            String json = new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
            root.putAll(asMap(toTree(fromJson(new JSONObject(json)))));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("firebase.data: " + file, e);
        }
    }

    private static Object fromJson(Object json) throws JSONException {
        if (json instanceof JSONObject) {
            JSONObject object = (JSONObject) json;
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, fromJson(object.get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            JSONArray array = (JSONArray) json;
            Map<String, Object> map = new LinkedHashMap<>();
            // JSON arrays become maps keyed "0", "1" and so on; the real client may hand such
            // nodes back as a List.
            for (int i = 0; i < array.length(); i++) map.put(String.valueOf(i), fromJson(array.get(i)));
            return map;
        }
        return json == JSONObject.NULL ? null : json;
    }

    // ----------------------------------------------------------------------------- the tree

    static String join(String path, String child) {
        // Unlike the real client, which throws for keys containing '.', '#', '$', '[' or ']', any
        // segment is accepted here; empty segments from doubled or leading slashes are dropped.
        StringBuilder result = new StringBuilder(path);
        for (String segment : child.split("/")) {
            if (segment.isEmpty()) continue;
            if (result.length() > 0) result.append('/');
            result.append(segment);
        }
        return result.toString();
    }

    /** Whole numbers become Long, other numbers Double, maps ordered copies; empty maps are null. */
    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            if (value instanceof Double || value instanceof Float) {
                boolean whole = number == Math.rint(number) && Math.abs(number) < 9.0e15;
                return whole ? (Object) (long) number : (Object) number;
            }
            return ((Number) value).longValue();
        }
        if (value instanceof Map) {
            List<String> keys = new ArrayList<>();
            for (Object key : ((Map<?, ?>) value).keySet()) keys.add(String.valueOf(key));
            keys.sort(Query::compareKeys);
            Map<String, Object> map = new LinkedHashMap<>();
            for (String key : keys) {
                Object child = toTree(((Map<?, ?>) value).get(key));
                if (child != null) map.put(key, child);
            }
            return map.isEmpty() ? null : map;
        }
        // Unlike the real client, which also takes Lists and serializes bean objects by their
        // fields, any other type, a List included, is refused here.
        throw new IllegalArgumentException("Unsupported value in the database: " + value.getClass());
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : new LinkedHashMap<>();
    }

    synchronized Object read(String path) {
        if (path.equals(CONNECTED)) return connected;
        Object node = root;
        for (String segment : path.split("/")) {
            if (segment.isEmpty()) continue;
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(segment);
        }
        return toTree(node);
    }

    private void put(String path, Object value) {
        if (path.isEmpty()) {
            root.clear();
            root.putAll(asMap(value));
            return;
        }
        String[] segments = path.split("/");
        List<Map<String, Object>> parents = new ArrayList<>();
        Map<String, Object> node = root;
        for (int i = 0; i < segments.length - 1; i++) {
            parents.add(node);
            Object next = node.get(segments[i]);
            if (!(next instanceof Map)) {
                if (value == null) return;
                next = new LinkedHashMap<String, Object>();
                node.put(segments[i], next);
            }
            node = asMap(next);
        }
        String last = segments[segments.length - 1];
        if (value != null) {
            node.put(last, value);
            return;
        }
        node.remove(last);
        for (int i = segments.length - 2; i >= 0 && node.isEmpty(); i--) {
            node = parents.get(i);
            node.remove(segments[i]);
        }
    }

    synchronized String nextPushKey() {
        long now = System.currentTimeMillis();
        pushesInSameMillisecond = now == lastPushTime ? pushesInSameMillisecond + 1 : 0;
        lastPushTime = now;
        String time = Long.toString(now, 36);
        String count = Integer.toString(pushesInSameMillisecond, 36);
        // Keys here are 14 characters: the base 36 time padded to nine digits, then the count
        // within that millisecond padded to four, for example "0000" for the first push. There is
        // no random part, unlike the client's 20-character push IDs.
        return "-" + "000000000".substring(time.length()) + time + "0000".substring(count.length()) + count;
    }

    // ----------------------------------------------------------------------------- writes and events

    /** Applies each path's value, tells the listeners what changed, then confirms the write. */
    synchronized void write(Map<String, Object> values, DatabaseReference ref,
                            DatabaseReference.CompletionListener completion) {
        List<Query.Registration> affected = new ArrayList<>();
        List<Object> before = new ArrayList<>();
        for (Query.Registration registration : registrations) {
            for (String path : values.keySet()) {
                if (overlaps(registration.query.path, path)) {
                    affected.add(registration);
                    before.add(registration.query.view());
                    break;
                }
            }
        }
        for (Map.Entry<String, Object> entry : values.entrySet()) put(entry.getKey(), toTree(entry.getValue()));
        for (int i = 0; i < affected.size(); i++) dispatch(affected.get(i), before.get(i));
        if (completion == null) return;
        Runnable confirm = () -> completion.onComplete(null, ref);
        if (connected) mainThread.post(confirm);
        else unconfirmedWrites.add(confirm);
    }

    private static boolean overlaps(String a, String b) {
        return a.isEmpty() || b.isEmpty() || a.equals(b) || a.startsWith(b + "/") || b.startsWith(a + "/");
    }

    private synchronized void setConnected(boolean online) {
        if (online == connected) return;
        List<Query.Registration> affected = new ArrayList<>();
        for (Query.Registration registration : registrations) {
            if (registration.query.path.equals(CONNECTED)) affected.add(registration);
        }
        connected = online;
        for (Query.Registration registration : affected) dispatch(registration, !online);
        if (online) {
            for (Runnable confirm : unconfirmedWrites) mainThread.post(confirm);
            unconfirmedWrites.clear();
        }
    }

    synchronized void register(Query.Registration registration) {
        registrations.add(registration);
        dispatch(registration, null);
    }

    synchronized void unregister(Object listener) {
        for (Iterator<Query.Registration> it = registrations.iterator(); it.hasNext(); ) {
            Query.Registration registration = it.next();
            if (registration.listener == listener) {
                registration.active = false;
                it.remove();
            }
        }
    }

    /** Posts the events that turn what a listener saw before into what its query holds now. */
    private void dispatch(Query.Registration registration, Object before) {
        Object after = registration.query.view();
        String key = registration.query.getKeyOfPath();
        if (registration.listener instanceof ValueEventListener) {
            if (registration.seen && Objects.equals(before, after)) return;
            registration.seen = true;
            if (registration.single) registrations.remove(registration);
            DataSnapshot snapshot = new DataSnapshot(key, after);
            post(registration, () -> ((ValueEventListener) registration.listener).onDataChange(snapshot));
            return;
        }
        ChildEventListener listener = (ChildEventListener) registration.listener;
        Map<String, Object> old = asMap(before);
        Map<String, Object> now = asMap(after);
        for (Map.Entry<String, Object> child : now.entrySet()) {
            DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
            if (!old.containsKey(child.getKey())) {
                // previousChildName is always null here and onChildMoved is never sent; the real
                // client passes the key of the preceding sibling.
                post(registration, () -> listener.onChildAdded(snapshot, null));
            } else if (!Objects.equals(old.get(child.getKey()), child.getValue())) {
                post(registration, () -> listener.onChildChanged(snapshot, null));
            }
        }
        for (Map.Entry<String, Object> child : old.entrySet()) {
            if (now.containsKey(child.getKey())) continue;
            DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
            post(registration, () -> listener.onChildRemoved(snapshot));
        }
    }

    private void post(Query.Registration registration, Runnable event) {
        mainThread.post(() -> {
            if (registration.active) event.run();
            if (registration.single) registration.active = false;
        });
    }
}
