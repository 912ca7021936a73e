/*
 * Stand-in for Firebase's DataSnapshot (see FirebaseDatabase): a copy of a node. Maps come back as
 * HashMaps, whole numbers as Long, other numbers as Double.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final String key;
    private final Object value;

    DataSnapshot(String key, Object value) {
        this.key = key;
        this.value = value;
    }

    public Object getValue() {
        return FirebaseDatabase.toTree(value);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> type) {
        Object copy = getValue();
        if (copy instanceof Number) {
            Number number = (Number) copy;
            if (type == Long.class) return (T) Long.valueOf(number.longValue());
            if (type == Integer.class) return (T) Integer.valueOf(number.intValue());
            if (type == Double.class) return (T) Double.valueOf(number.doubleValue());
        }
        // Only numbers are converted before the cast; unlike Firebase, which fills a bean class
        // from the node's fields, any other class that doesn't match the node throws
        // ClassCastException here.
        return type.cast(copy);
    }

    public String getKey() {
        return key;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        for (Map.Entry<String, Object> child : FirebaseDatabase.asMap(value).entrySet()) {
            children.add(new DataSnapshot(child.getKey(), child.getValue()));
        }
        return children;
    }

    public long getChildrenCount() {
        return FirebaseDatabase.asMap(value).size();
    }
}
