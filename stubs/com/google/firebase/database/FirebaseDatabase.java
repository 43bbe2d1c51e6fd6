/*
 * Stand-in for the Firebase Realtime Database (not served by the Maven registry): one in-memory
 * tree per process, with only the members the app calls. Paths split on "/"; value listeners get
 * the current value when added and again after each change at, under or above their node, on the
 * main thread.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private final HashMap<String, Object> root = new HashMap<>();
    private final List<Registration> registrations = new ArrayList<>();

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, split(path));
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) {
                segments.add(segment);
            }
        }
        return segments;
    }

    synchronized Object read(List<String> path) {
        Object node = root;
        for (String segment : path) {
            if (!(node instanceof Map)) {
                return null;
            }
            node = ((Map<?, ?>) node).get(segment);
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    void write(List<String> path, Object value) {
        List<Registration> listeners;
        List<Object> before = new ArrayList<>();
        synchronized (this) {
            listeners = new ArrayList<>(registrations);
            for (Registration registration : listeners) {
                before.add(read(registration.path));
            }
            if (path.isEmpty()) {
                root.clear();
                if (value instanceof Map) {
                    root.putAll((Map<String, Object>) copy(value));
                }
            } else {
                List<Map<String, Object>> parents = new ArrayList<>();
                Map<String, Object> node = root;
                for (String segment : path.subList(0, path.size() - 1)) {
                    parents.add(node);
                    Object child = node.get(segment);
                    if (!(child instanceof Map)) {
                        child = new HashMap<String, Object>();
                        node.put(segment, child);
                    }
                    node = (Map<String, Object>) child;
                }
                String last = path.get(path.size() - 1);
                if (value == null) {
                    node.remove(last);
                    // A node left without children is gone, as in the real database.
                    for (int i = parents.size() - 1; i >= 0 && node.isEmpty(); i--) {
                        parents.get(i).remove(path.get(i));
                        node = parents.get(i);
                    }
                } else {
                    node.put(last, copy(value));
                }
            }
        }
        for (int i = 0; i < listeners.size(); i++) {
            Registration registration = listeners.get(i);
            Object after = read(registration.path);
            if (!Objects.equals(before.get(i), after)) {
                deliver(registration, after);
            }
        }
    }

    void add(List<String> path, ValueEventListener listener) {
        Registration registration = new Registration(path, listener);
        synchronized (this) {
            registrations.add(registration);
        }
        deliver(registration, read(path));
    }

    synchronized void remove(List<String> path, ValueEventListener listener) {
        registrations.removeIf(r -> r.listener == listener && r.path.equals(path));
    }

    private void deliver(Registration registration, Object value) {
        new Handler(Looper.getMainLooper()).post(() -> {
            boolean registered;
            synchronized (this) {
                registered = registrations.contains(registration);
            }
            if (registered) {
                registration.listener.onDataChange(new DataSnapshot(value));
            }
        });
    }

    /** Maps are copied deeply into HashMaps, so a snapshot never changes under its reader. */
    private static Object copy(Object value) {
        if (!(value instanceof Map)) {
            return value;
        }
        HashMap<String, Object> map = new HashMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
            map.put(String.valueOf(entry.getKey()), copy(entry.getValue()));
        }
        return map;
    }

    private static final class Registration {
        final List<String> path;
        final ValueEventListener listener;

        Registration(List<String> path, ValueEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }
}
