// Stand-in for the unavailable Firebase Auth client, written for this app: the signed-in user.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;
    private final String email;
    private final String displayName;
    private final boolean anonymous;

    FirebaseUser(String uid, String email, String displayName, boolean anonymous) {
        this.uid = uid;
        this.email = email;
        this.displayName = displayName;
        this.anonymous = anonymous;
    }

    public String getUid() {
        return uid;
    }

    /** Null for an anonymous user. */
    public String getEmail() {
        return email;
    }

    /** The e-mail's part before '@'; null for an anonymous user. */
    public String getDisplayName() {
        // Firebase leaves the display name null until a profile update sets it.
        return displayName;
    }

    public boolean isAnonymous() {
        return anonymous;
    }
}
