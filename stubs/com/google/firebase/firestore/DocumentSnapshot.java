/* Stand-in for Cloud Firestore's document read (see FirebaseFirestore); a missing document has no fields. */
package com.google.firebase.firestore;

import java.util.Map;

public class DocumentSnapshot {
    private final String id;
    private final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public String getId() { return id; }

    Object get(String field) { return data == null ? null : data.get(field); }

    /**
     * A field that isn't a String gives null here, unlike Firestore, which throws.
     */
    public String getString(String field) { return get(field) instanceof String ? (String) get(field) : null; }

    public Long getLong(String field) { return get(field) instanceof Number ? ((Number) get(field)).longValue() : null; }
}
