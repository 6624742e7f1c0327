// Stand-in for the unavailable Firebase Realtime Database client, written for this app:
// receives the value at a reference or query, on the main looper.
package com.google.firebase.database;

public interface ValueEventListener {
    void onDataChange(DataSnapshot dataSnapshot);

    void onCancelled(DatabaseError databaseError);
}
