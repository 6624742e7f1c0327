// Stand-in for the unavailable Firebase Realtime Database client, written for this app:
// an unchanging copy of the value at a reference, or of a query's children in query order.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object node;

    DataSnapshot(DatabaseReference ref, Object node) {
        this.ref = ref;
        this.node = node;
    }

    /** Plain Java: Map<String, Object>, List<Object> (children "0".."n"), String, Boolean, Long, Double; or null. */
    public Object getValue() {
        return Nodes.toPlain(node);
    }

    /** The value mapped onto a record class through its setters and public fields; or null. */
    @SuppressWarnings("unchecked")
    public <T> T getValue(Class<T> valueType) {
        // A failed conversion throws IllegalArgumentException or RuntimeException here, where
        // Firebase throws DatabaseException.
        return (T) Nodes.toType(node, valueType);
    }

    @SuppressWarnings("unchecked")
    public <T> T getValue(GenericTypeIndicator<T> typeIndicator) {
        return (T) Nodes.toType(node, typeIndicator.getType());
    }

    public boolean exists() {
        return node != null;
    }

    public long getChildrenCount() {
        return node instanceof Map ? Nodes.asMap(node).size() : 0;
    }

    /** Children in query order for a query's snapshot, in key order otherwise. */
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (node instanceof Map) {
            for (Map.Entry<String, Object> entry : Nodes.asMap(node).entrySet()) {
                children.add(new DataSnapshot(ref.child(entry.getKey()), entry.getValue()));
            }
        }
        return children;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }
}
