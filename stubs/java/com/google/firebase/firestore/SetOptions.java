// Stand-in for Cloud Firestore's SetOptions: only merge(), which the app uses.
package com.google.firebase.firestore;

public final class SetOptions {
    private SetOptions() {
    }

    public static SetOptions merge() {
        return new SetOptions();
    }
}
