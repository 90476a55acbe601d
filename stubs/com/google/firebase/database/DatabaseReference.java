// Stand-in for the Firebase Realtime Database library, written for this app (in-memory, in-process).
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.Collections;
import java.util.Map;

public class DatabaseReference extends Query {

    public interface CompletionListener {
        void onComplete(DatabaseError databaseError, DatabaseReference databaseReference);
    }

    DatabaseReference(String[] path) {
        super(path, null, false, null, 0);
    }

    public DatabaseReference child(String pathString) {
        String[] rel = segments(pathString);
        String[] full = new String[path.length + rel.length];
        System.arraycopy(path, 0, full, 0, path.length);
        System.arraycopy(rel, 0, full, path.length, rel.length);
        return new DatabaseReference(full);
    }

    // A new child location under a time-ordered unique key; nothing is written.
    public DatabaseReference push() {
        return child(FirebaseDatabase.pushId());
    }

    public String getKey() {
        return path.length == 0 ? null : path[path.length - 1];
    }

    // null removes the data here.
    public Task<Void> setValue(Object value) {
        return write(Collections.singletonMap("", value));
    }

    // Keys may be paths ("a/b/c") relative to this location; all are written as one change.
    public Task<Void> updateChildren(Map<String, Object> update) {
        return write(update);
    }

    public void updateChildren(Map<String, Object> update, final CompletionListener listener) {
        FirebaseDatabase.write(path, update, new Runnable() {
            @Override
            public void run() {
                listener.onComplete(null, DatabaseReference.this);
            }
        });
    }

    private Task<Void> write(Map<String, Object> update) {
        final TaskCompletionSource<Void> done = new TaskCompletionSource<>();
        FirebaseDatabase.write(path, update, new Runnable() {
            @Override
            public void run() {
                done.setResult(null);
            }
        });
        return done.getTask();
    }
}
