/* Stand-in for the Firebase Realtime Database reference (see FirebaseDatabase). */
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.List;

public class DatabaseReference {
    private final FirebaseDatabase database;
    private final List<String> path;

    DatabaseReference(FirebaseDatabase database, List<String> path) {
        this.database = database;
        this.path = path;
    }

    public DatabaseReference child(String childPath) {
        List<String> childSegments = new ArrayList<>(path);
        childSegments.addAll(FirebaseDatabase.split(childPath));
        return new DatabaseReference(database, childSegments);
    }

    /** Stores a String, a Map of children, or removes the node for null. */
    public Task<Void> setValue(Object value) {
        database.write(path, value);
        return Tasks.forResult(null);
    }

    public Task<DataSnapshot> get() {
        return Tasks.forResult(new DataSnapshot(database.read(path)));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.add(path, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.remove(path, listener);
    }
}
