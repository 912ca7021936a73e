/*
 * Stand-in for Firebase's Query (see FirebaseDatabase): a path of the in-memory tree, optionally
 * ordered by one child and limited to a range of its numeric values.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * orderByChild, startAt and endAt each return a new Query that copies the other settings; the
 * listener methods only pass the database a Registration, marked single for one-time listeners,
 * and view filters and sorts the node read at the path.
 */
public class Query {

    final FirebaseDatabase database;
    final String path;
    private final String orderBy;
    private final Double start;
    private final Double end;

    Query(FirebaseDatabase database, String path) {
        this(database, path, null, null, null);
    }

    private Query(FirebaseDatabase database, String path, String orderBy, Double start, Double end) {
        this.database = database;
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
    }

    public Query orderByChild(String child) {
        return new Query(database, path, child, start, end);
    }

    public Query startAt(double value) {
        return new Query(database, path, orderBy, value, end);
    }

    public Query endAt(double value) {
        return new Query(database, path, orderBy, start, value);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.register(new Registration(this, listener, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        database.register(new Registration(this, listener, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        database.register(new Registration(this, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.unregister(listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        database.unregister(listener);
    }

    String getKeyOfPath() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** The node at the path; with orderByChild, only the children in range, in that child's order. */
    Object view() {
        Object node = database.read(path);
        // Without orderByChild this stub ignores startAt and endAt, whereas Firebase applies them
        // to priority order.
        if (orderBy == null || !(node instanceof Map)) return node;
        List<Map.Entry<String, Object>> children = new ArrayList<>();
        for (Map.Entry<String, Object> child : FirebaseDatabase.asMap(node).entrySet()) {
            Object value = FirebaseDatabase.asMap(child.getValue()).get(orderBy);
            if (start == null && end == null) {
                children.add(child);
            } else if (value instanceof Number) {
                double number = ((Number) value).doubleValue();
                if ((start == null || number >= start) && (end == null || number <= end)) children.add(child);
            }
        }
        children.sort((a, b) -> {
            int order = compareValues(FirebaseDatabase.asMap(a.getValue()).get(orderBy),
                    FirebaseDatabase.asMap(b.getValue()).get(orderBy));
            return order != 0 ? order : compareKeys(a.getKey(), b.getKey());
        });
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) result.put(child.getKey(), child.getValue());
        return result.isEmpty() ? null : result;
    }

    /** Keys that are whole numbers come first, in numeric order; the others follow as text. */
    static int compareKeys(String a, String b) {
        Long x = asWholeNumber(a);
        Long y = asWholeNumber(b);
        if (x != null && y != null) return Long.compare(x, y);
        if (x != null || y != null) return x != null ? -1 : 1;
        return a.compareTo(b);
    }

    private static Long asWholeNumber(String key) {
        try {
            return Long.valueOf(Integer.parseInt(key));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Missing values first, then booleans, numbers, text and maps. */
    private static int compareValues(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) return rank;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }

    /** One listener on one query; single ones hear once. */
    static final class Registration {
        final Query query;
        final Object listener;
        final boolean single;
        boolean active = true;
        boolean seen;

        Registration(Query query, Object listener, boolean single) {
            this.query = query;
            this.listener = listener;
            this.single = single;
        }
    }
}
