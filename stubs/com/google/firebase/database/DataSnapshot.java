/* Stand-in for the Firebase Realtime Database snapshot (see FirebaseDatabase): a copy of one node. */
package com.google.firebase.database;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    /** A HashMap for a node with children, the stored value otherwise, null where nothing is. */
    public Object getValue() {
        return value;
    }
}
