// Stand-in for Cloud Firestore's FieldValue: serverTimestamp, increment, arrayUnion and
// arrayRemove, applied for real to the stored value when written.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public final class FieldValue {
    private static final int SERVER_TIMESTAMP = 0;
    private static final int INCREMENT = 1;
    private static final int ARRAY_UNION = 2;
    private static final int ARRAY_REMOVE = 3;

    private final int kind;
    private final long amount;
    private final List<Object> elements;

    private FieldValue(int kind, long amount, List<Object> elements) {
        this.kind = kind;
        this.amount = amount;
        this.elements = elements;
    }

    public static FieldValue serverTimestamp() {
        return new FieldValue(SERVER_TIMESTAMP, 0, null);
    }

    public static FieldValue increment(long l) {
        return new FieldValue(INCREMENT, l, null);
    }

    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue(ARRAY_UNION, 0, Arrays.asList(elements));
    }

    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue(ARRAY_REMOVE, 0, Arrays.asList(elements));
    }

    // The new field value, given the stored one (null when the field is absent).
    Object applyTo(Object current) {
        switch (kind) {
            case SERVER_TIMESTAMP:
                // The time comes from this device's clock when the write is applied in this stub,
                // unlike Firestore, where the server sets it.
                return new Date();
            case INCREMENT:
                if (current instanceof Double) {
                    return (Double) current + amount;
                }
                if (current instanceof Long) {
                    return (Long) current + amount;
                }
                return amount;
            default:
                List<Object> list = new ArrayList<>();
                if (current instanceof List) {
                    list.addAll((List<?>) current);
                }
                for (Object element : elements) {
                    Object value = DocumentReference.copyValue(element);
                    if (kind == ARRAY_REMOVE) {
                        list.removeAll(Collections.singleton(value));
                    } else if (!list.contains(value)) {
                        list.add(value);
                    }
                }
                return list;
        }
    }
}
