// Stand-in for Cloud Firestore (not served here): special field values.
package com.google.firebase.firestore;

public abstract class FieldValue {
    static final FieldValue DELETE = new FieldValue() { };
    static final FieldValue SERVER_TIMESTAMP = new FieldValue() { };

    public static FieldValue delete() {
        return DELETE;
    }

    public static FieldValue serverTimestamp() {
        return SERVER_TIMESTAMP;
    }
}
