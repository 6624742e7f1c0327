// Stand-in for the unavailable Firebase Realtime Database client, written for this app:
// a read of one path, optionally ordered by a child's value and bounded by startAt/endAt.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Each builder call returns a new Query on the same path; view reads that path from an in-memory
 * root, sorts children by the ordering child's value and then key, and keeps those within the
 * bounds.
 */
public class Query {
    final String path;
    private final String orderBy;
    private final Object start;
    private final Object end;

    Query(String path, String orderBy, Object start, Object end) {
        this.path = path;
        this.orderBy = orderBy;
        this.start = start;
        this.end = end;
    }

    public Query orderByChild(String key) {
        // Repeating orderByChild just replaces the key here; Firebase throws
        // IllegalArgumentException.
        return new Query(path, key, start, end);
    }

    public Query startAt(String value) {
        return new Query(path, orderBy, value, end);
    }

    public Query endAt(String value) {
        return new Query(path, orderBy, start, value);
    }

    /** Accepted; everything is already in memory. */
    public void keepSynced(boolean keepSynced) {
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().addListener(this, listener, true);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.getInstance().addListener(this, listener, false);
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.getInstance().removeListener(path, listener);
    }

    /** The value this query shows: the node at its path, or its children in order within the bounds. */
    Object view(Object root) {
        Object node = Nodes.valueAt(root, path);
        if (orderBy == null || !(node instanceof Map)) return node;
        List<Map.Entry<String, Object>> children = new ArrayList<>(Nodes.asMap(node).entrySet());
        Collections.sort(children, new Comparator<Map.Entry<String, Object>>() {
            @Override
            public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                int byValue = Nodes.compareValues(Nodes.valueAt(a.getValue(), orderBy), Nodes.valueAt(b.getValue(), orderBy));
                return byValue != 0 ? byValue : Nodes.KEYS.compare(a.getKey(), b.getKey());
            }
        });
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            Object value = Nodes.valueAt(child.getValue(), orderBy);
            if ((start == null || Nodes.compareValues(value, start) >= 0)
                    && (end == null || Nodes.compareValues(value, end) <= 0)) {
                result.put(child.getKey(), child.getValue());
            }
        }
        return result.isEmpty() ? null : result;
    }
}
