// Stand-in for the unavailable Firebase Realtime Database client, written for this app.
// The in-process database refuses no read or write, so no error is ever made.
package com.google.firebase.database;

/**
 * Unlike Firebase's, this has no getCode, getMessage or toException.
 */
public class DatabaseError {
    private DatabaseError() {
    }
}
