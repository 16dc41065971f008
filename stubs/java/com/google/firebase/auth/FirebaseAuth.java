// Stand-in for Firebase Auth (not served here): holds the local account that the FirebaseUI
// stand-in signs in; getCurrentUser() gives it until signOut().
package com.google.firebase.auth;

public class FirebaseAuth {
    private static FirebaseAuth instance;
    private volatile FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public void signOut() {
        currentUser = null;
    }

    // Stand-in only: called by the FirebaseUI sign-in contract stand-in.
    public void signInLocalAccount(FirebaseUser user) {
        currentUser = user;
    }
}
