// Stand-in for Cloud Firestore (a server, not reachable here): an in-memory document store kept
// for the life of the process, keyed by "collection/document".
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;

public class FirebaseFirestore {
    // "collection/document" -> fields. Guarded by itself.
    static final Map<String, Map<String, Object>> DOCUMENTS = new HashMap<>();

    private static FirebaseFirestore instance;

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(collectionPath);
    }
}
