// Stand-in for the unavailable Firebase Realtime Database client, written for this app:
// a path in the in-process database, with its writes.
package com.google.firebase.database;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    DatabaseReference(String path) {
        super(path, null, null, null);
    }

    /** A child at a relative path, which may have several '/'-separated segments. */
    public DatabaseReference child(String pathString) {
        // Firebase throws on '.', '#', '$', '[' or ']' in a path, but this does not check for
        // them.
        String relative = join(Nodes.split(pathString));
        return new DatabaseReference(path.isEmpty() ? relative : path + "/" + relative);
    }

    /** A new child with a unique key; keys made later sort after earlier ones. */
    public DatabaseReference push() {
        return child(FirebaseDatabase.getInstance().pushKey());
    }

    /** The last segment of the path; null at the root. */
    public String getKey() {
        return path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1);
    }

    /** Stores a record, List, Map, String, Boolean or number here; null deletes. */
    public void setValue(Object value) {
        // Returns nothing where Firebase returns a Task, and the write is done before the call
        // returns.
        FirebaseDatabase.getInstance().write(Collections.singletonMap(path, Nodes.toNode(value)));
    }

    public void removeValue() {
        setValue(null);
    }

    /** Writes each value at its relative path (null deletes), leaving the other children as they are. */
    public void updateChildren(Map<String, Object> update) {
        Map<String, Object> nodesByPath = new LinkedHashMap<>();
        for (Map.Entry<String, Object> entry : update.entrySet()) {
            nodesByPath.put(child(entry.getKey()).path, Nodes.toNode(entry.getValue()));
        }
        FirebaseDatabase.getInstance().write(nodesByPath);
    }

    public void updateChildren(Map<String, Object> update, final CompletionListener listener) {
        updateChildren(update);
        FirebaseDatabase.post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }

    private static String join(String[] segments) {
        StringBuilder joined = new StringBuilder();
        for (String segment : segments) {
            if (joined.length() > 0) joined.append('/');
            joined.append(segment);
        }
        return joined.toString();
    }
}
