/* Stand-in for Cloud Firestore's query (see FirebaseFirestore): the documents directly in one collection, ordered and limited. */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class Query {
    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore store;
    final String path;
    private final String orderField;
    private final Direction direction;
    private final long limit;

    Query(FirebaseFirestore store, String path, String orderField, Direction direction, long limit) {
        this.store = store;
        this.path = path;
        this.orderField = orderField;
        this.direction = direction;
        this.limit = limit;
    }

    public Query orderBy(String field, Direction direction) { return new Query(store, path, field, direction, limit); }

    public Query limit(long limit) { return new Query(store, path, orderField, direction, limit); }

    /** As in Firestore, ordering by a field leaves out the documents that lack it. */
    public Task<QuerySnapshot> get(Source source) {
        // The source argument is ignored and the store always answers, unlike Firestore, where
        // SERVER fails if the server can't be reached.
        List<DocumentSnapshot> found = new ArrayList<>();
        synchronized (store) {
            for (Map.Entry<String, Map<String, Object>> document : store.documents.entrySet()) {
                String key = document.getKey();
                boolean inCollection = key.startsWith(path + "/") && key.indexOf('/', path.length() + 1) < 0;
                if (inCollection && (orderField == null || document.getValue().get(orderField) != null))
                    found.add(store.read(document.getKey()));
            }
        }
        if (orderField != null) {
            Comparator<DocumentSnapshot> order = (a, b) -> compare(a.get(orderField), b.get(orderField));
            found.sort(direction == Direction.DESCENDING ? order.reversed() : order);
        }
        return Tasks.forResult(new QuerySnapshot(found.subList(0, (int) Math.min(limit, found.size()))));
    }

    /**
     * Values of different types are compared as strings here, unlike Firestore, which orders by
     * type first.
     */
    private static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        return String.valueOf(a).compareTo(String.valueOf(b));
    }
}
