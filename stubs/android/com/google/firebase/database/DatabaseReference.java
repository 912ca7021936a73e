/*
 * Stand-in for Firebase's DatabaseReference (see FirebaseDatabase): a location in the in-memory
 * tree that can be written to.
 */
package com.google.firebase.database;

import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError error, DatabaseReference ref);
    }

    DatabaseReference(FirebaseDatabase database, String path) {
        super(database, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(database, FirebaseDatabase.join(path, pathString));
    }

    /** A child under a new key; keys made later sort after it. */
    public DatabaseReference push() {
        return child(database.nextPushKey());
    }

    public String getKey() {
        return getKeyOfPath();
    }

    public void setValue(Object value) {
        setValue(value, null);
    }

    public void setValue(Object value, CompletionListener listener) {
        Map<String, Object> values = new LinkedHashMap<>();
        values.put(path, value);
        database.write(values, this, listener);
    }

    public void updateChildren(Map<String, Object> children) {
        updateChildren(children, null);
    }

    public void updateChildren(Map<String, Object> children, CompletionListener listener) {
        Map<String, Object> values = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children.entrySet()) {
            values.put(FirebaseDatabase.join(path, child.getKey()), child.getValue());
        }
        database.write(values, this, listener);
    }

    /** The whole tree is in memory, so every path is kept in sync already. */
    public void keepSynced(boolean keepSynced) {
    }
}
