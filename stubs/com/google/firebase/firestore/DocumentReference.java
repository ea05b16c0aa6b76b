/* Stand-in for Cloud Firestore's document (see FirebaseFirestore). */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore store;
    private final String path;

    DocumentReference(FirebaseFirestore store, String path) {
        this.store = store;
        this.path = path;
    }

    public CollectionReference collection(String id) { return new CollectionReference(store, path + "/" + id); }

    /** Replaces the whole document with these fields. */
    public Task<Void> set(Map<String, Object> data) {
        // This Task, like the one from get below, is already complete when returned, unlike
        // Firestore, where both finish asynchronously.
        store.write(path, data);
        return Tasks.forResult(null);
    }

    public Task<DocumentSnapshot> get() { return Tasks.forResult(store.read(path)); }
}
