// Stand-in for the unavailable Firebase Auth client, written for this app: a plain sign-in with
// no server. Sign-ins complete at once; the same e-mail gets the same uid within one process.
package com.google.firebase.auth;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private final Map<String, String> uidsByEmail = new HashMap<>();
    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    /** Null until someone signs in, and again after signOut. */
    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** A new anonymous user with a random uid; a user already signed in anonymously stays. */
    public synchronized void signInAnonymously() {
        if (currentUser == null || !currentUser.isAnonymous()) {
            currentUser = new FirebaseUser(newUid(), null, null, true);
        }
    }

    /** The password is not checked. */
    public synchronized void signInWithEmailAndPassword(String email, String password) {
        String uid = uidsByEmail.get(email);
        // An unknown e-mail gets a new account here, where Firebase fails the sign-in instead.
        if (uid == null) {
            uid = newUid();
            uidsByEmail.put(email, uid);
        }
        int at = email.indexOf('@');
        currentUser = new FirebaseUser(uid, email, at < 0 ? email : email.substring(0, at), false);
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    private static String newUid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 28);
    }
}
