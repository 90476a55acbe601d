// Stand-in for the Firebase Realtime Database library, written for this app (in-memory, in-process).
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Query {

    final String[] path;
    private final String orderBy;
    private final boolean filtered;
    private final Object equalValue;
    private final int limitLast;

    Query(String[] path, String orderBy, boolean filtered, Object equalValue, int limitLast) {
        this.path = path;
        this.orderBy = orderBy;
        this.filtered = filtered;
        this.equalValue = equalValue;
        this.limitLast = limitLast;
    }

    /**
     * A second orderBy call just replaces the first one here, while Firebase throws
     * IllegalArgumentException when a query already has an ordering.
     */
    public Query orderByChild(String childPath) {
        return new Query(path, childPath, filtered, equalValue, limitLast);
    }

    /**
     * A repeated equalTo, or one after other range filters, just replaces the filter here, while
     * Firebase rejects a query whose start or end is already set.
     */
    public Query equalTo(String value) {
        return new Query(path, orderBy, true, value, limitLast);
    }

    public Query equalTo(boolean value) {
        return new Query(path, orderBy, true, value, limitLast);
    }

    /**
     * A limit of zero or less is accepted here, and evaluate then applies no limit, whereas
     * Firebase throws IllegalArgumentException for a limit that is not positive.
     */
    public Query limitToLast(int limit) {
        return new Query(path, orderBy, filtered, equalValue, limit);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.listenOnce(this, listener);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.listen(this, listener);
        return listener;
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.listen(this, listener);
        return listener;
    }

    // Removes the listener from every query at this location.
    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unlisten(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.unlisten(this, listener);
    }

    public void keepSynced(boolean keepSynced) {
        // Everything is local already.
    }

    DatabaseReference ref() {
        return new DatabaseReference(path);
    }

    // The data at this location; for a query, the matching children in query order (null if none).
    Object evaluate() {
        Object node = FirebaseDatabase.get(path);
        if (orderBy == null && !filtered && limitLast == 0) return node;
        List<Map.Entry<String, Object>> list = new ArrayList<>(FirebaseDatabase.children(node).entrySet());
        if (filtered) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (compareValues(sortValue(list.get(i)), equalValue) != 0) list.remove(i);
            }
        }
        if (orderBy != null) {
            // Stable sort: ties stay in key order.
            Collections.sort(list, new Comparator<Map.Entry<String, Object>>() {
                @Override
                public int compare(Map.Entry<String, Object> a, Map.Entry<String, Object> b) {
                    return compareValues(sortValue(a), sortValue(b));
                }
            });
        }
        if (limitLast > 0 && list.size() > limitLast) list = list.subList(list.size() - limitLast, list.size());
        if (list.isEmpty()) return null;
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : list) result.put(e.getKey(), e.getValue());
        return result;
    }

    private Object sortValue(Map.Entry<String, Object> child) {
        if (orderBy == null) return child.getKey();
        Object v = child.getValue();
        for (String key : segments(orderBy)) v = FirebaseDatabase.children(v).get(key);
        return v;
    }

    // Firebase's value order: null, false, true, numbers, strings, objects.
    private static int compareValues(Object a, Object b) {
        int ra = rank(a), rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (ra == 3) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (ra == 4) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return (Boolean) v ? 2 : 1;
        if (v instanceof Number) return 3;
        if (v instanceof String) return 4;
        return 5;
    }

    static String[] segments(String path) {
        List<String> parts = new ArrayList<>();
        for (String s : path.split("/")) {
            if (!s.isEmpty()) parts.add(s);
        }
        return parts.toArray(new String[0]);
    }
}
