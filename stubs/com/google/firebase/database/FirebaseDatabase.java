// Stand-in for the unavailable Firebase Realtime Database client, written for this app:
// one in-memory database per process. It holds the tree, makes push keys and keeps the value
// listeners, which are called on the main looper when they are added and whenever the value
// they watch changes.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class FirebaseDatabase {
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();

    private final List<Registration> registrations = new ArrayList<>();
    private final Random random = new Random();
    private final int[] pushSuffix = new int[12];
    private long lastPushTime = -1;
    private Object root;

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        Object lastValue;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    private FirebaseDatabase() {
    }

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference("");
    }

    /** Accepted; the data lives in memory for the life of the process. */
    public void setPersistenceEnabled(boolean enabled) {
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** Keys of 8 characters of time and 12 of a counter that starts at random each millisecond. */
    synchronized String pushKey() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now != lastPushTime) {
            for (int i = 0; i < pushSuffix.length; i++) pushSuffix[i] = random.nextInt(64);
        } else {
            int i = pushSuffix.length - 1;
            while (i >= 0 && pushSuffix[i] == 63) pushSuffix[i--] = 0;
            if (i >= 0) pushSuffix[i]++;
            else now++;
        }
        lastPushTime = now;
        char[] key = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) key[i] = PUSH_CHARS.charAt((int) (now % 64));
        for (int i = 0; i < pushSuffix.length; i++) key[8 + i] = PUSH_CHARS.charAt(pushSuffix[i]);
        return new String(key);
    }

    /** Writes every path's node (null deletes) and then tells the listeners whose value changed. */
    synchronized void write(Map<String, Object> nodesByPath) {
        for (Map.Entry<String, Object> entry : nodesByPath.entrySet()) {
            root = Nodes.setAt(root, Nodes.split(entry.getKey()), 0, entry.getValue());
        }
        for (Registration registration : registrations) {
            Object value = registration.query.view(root);
            if (value == null ? registration.lastValue != null : !value.equals(registration.lastValue)) {
                registration.lastValue = value;
                deliver(registration, value);
            }
        }
    }

    synchronized void addListener(Query query, ValueEventListener listener, boolean keep) {
        Registration registration = new Registration(query, listener);
        registration.lastValue = query.view(root);
        if (keep) registrations.add(registration);
        deliver(registration, registration.lastValue);
    }

    /** Removes the listener from every query at that path, the plain reference's included. */
    synchronized void removeListener(String path, ValueEventListener listener) {
        for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
            Registration registration = it.next();
            if (registration.listener == listener && registration.query.path.equals(path)) {
                registration.active = false;
                it.remove();
            }
        }
    }

    private void deliver(final Registration registration, Object value) {
        final DataSnapshot snapshot = new DataSnapshot(new DatabaseReference(registration.query.path), value);
        post(new Runnable() {
            @Override
            public void run() {
                if (registration.active) registration.listener.onDataChange(snapshot);
            }
        });
    }
}
