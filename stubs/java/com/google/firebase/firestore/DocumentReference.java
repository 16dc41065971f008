// Stand-in for Cloud Firestore's DocumentReference: set with merge, update and get on the
// in-memory store of the FirebaseFirestore stand-in. Writes apply at once; results come back
// as completed Tasks, whose listeners run on the main thread.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    // SetOptions.merge() is the only option: fields not in data are kept.
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        synchronized (FirebaseFirestore.DOCUMENTS) {
            Map<String, Object> document = FirebaseFirestore.DOCUMENTS.get(path);
            if (document == null) {
                document = new HashMap<>();
                FirebaseFirestore.DOCUMENTS.put(path, document);
            }
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                write(document, entry.getKey(), entry.getValue());
            }
        }
        return Tasks.forResult(null);
    }

    // Like the real one, fails when the document does not exist.
    public Task<Void> update(String field, Object value) {
        synchronized (FirebaseFirestore.DOCUMENTS) {
            Map<String, Object> document = FirebaseFirestore.DOCUMENTS.get(path);
            if (document == null) {
                return Tasks.forException(new Exception("NOT_FOUND: No document to update: " + path));
            }
            write(document, field, value);
        }
        return Tasks.forResult(null);
    }

    @SuppressWarnings("unchecked")
    public Task<DocumentSnapshot> get() {
        Map<String, Object> copy = null;
        synchronized (FirebaseFirestore.DOCUMENTS) {
            Map<String, Object> document = FirebaseFirestore.DOCUMENTS.get(path);
            if (document != null) {
                copy = (Map<String, Object>) copyValue(document);
            }
        }
        return Tasks.forResult(new DocumentSnapshot(copy));
    }

    private static void write(Map<String, Object> document, String field, Object value) {
        if (value instanceof FieldValue) {
            document.put(field, ((FieldValue) value).applyTo(document.get(field)));
        } else {
            document.put(field, copyValue(value));
        }
    }

    // Stored as Firestore gives values back: whole numbers as Long, others as Double, lists as
    // ArrayList, maps as HashMap; always a copy.
    static Object copyValue(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) {
            return ((Float) value).doubleValue();
        }
        if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object element : (List<?>) value) {
                list.add(copyValue(element));
            }
            return list;
        }
        if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put(String.valueOf(entry.getKey()), copyValue(entry.getValue()));
            }
            return map;
        }
        return value;
    }
}
