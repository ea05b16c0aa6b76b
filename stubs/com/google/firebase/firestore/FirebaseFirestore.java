/*
 * Stand-in for Cloud Firestore, which no registry here serves: an in-memory store of documents by
 * path, with the collections, documents, ordered and limited queries, set and get that the app
 * calls. Results come as completed Tasks of play-services-tasks.
 */
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();
    /** Each document's fields under its full path, such as users/{uid}/playback/s7e3. */
    final Map<String, Map<String, Object>> documents = new TreeMap<>();

    public static FirebaseFirestore getInstance() { return INSTANCE; }

    public CollectionReference collection(String path) { return new CollectionReference(this, path); }

    synchronized void write(String path, Map<String, Object> data) { documents.put(path, new HashMap<>(data)); }

    synchronized DocumentSnapshot read(String path) {
        Map<String, Object> data = documents.get(path);
        return new DocumentSnapshot(path.substring(path.lastIndexOf('/') + 1), data == null ? null : new HashMap<>(data));
    }
}
