// Stand-in for the Firebase Realtime Database library, written for this app (in-memory, in-process).
// One tree for the whole process. Tests: FirebaseDatabase.reset() empties it and drops every listener.
// Writes change the tree at once; listener callbacks and task completion are posted to the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final Object LOCK = new Object();
    private static final String PUSH_CHARS = "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";

    // Integer keys first (numerically), then the others as strings.
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Long x = intKey(a), y = intKey(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null) return -1;
            if (y != null) return 1;
            return a.compareTo(b);
        }
    };

    // Tree nodes: TreeMap (KEY_ORDER, never changed once built), String, Long, Double, Boolean; null = no data.
    private static Object root;
    private static final List<Registration> registrations = new ArrayList<>();
    private static long lastPushTime;
    private static long pushCounter;

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(new String[0]);
    }

    /** For tests: empties the whole tree and removes all listeners. */
    public static void reset() {
        synchronized (LOCK) {
            root = null;
            for (Registration r : registrations) r.active = false;
            registrations.clear();
        }
    }

    static final class Registration {
        final Query query;
        final Object listener;
        Object last;
        volatile boolean active = true;

        Registration(Query query, Object listener) {
            this.query = query;
            this.listener = listener;
        }
    }

    static void listen(Query query, Object listener) {
        synchronized (LOCK) {
            Registration r = new Registration(query, listener);
            registrations.add(r);
            deliver(r, null, query.evaluate(), true);
        }
    }

    static void listenOnce(final Query query, final ValueEventListener listener) {
        final Object value;
        synchronized (LOCK) {
            value = query.evaluate();
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onDataChange(new DataSnapshot(query.ref(), value));
            }
        });
    }

    static void unlisten(Query query, Object listener) {
        synchronized (LOCK) {
            for (int i = registrations.size() - 1; i >= 0; i--) {
                Registration r = registrations.get(i);
                if (r.listener == listener && Arrays.equals(r.query.path, query.path)) {
                    r.active = false;
                    registrations.remove(i);
                }
            }
        }
    }

    // Applies every (relative path -> value) of the update under base as one write, then raises events.
    static void write(String[] base, Map<String, Object> update, Runnable done) {
        synchronized (LOCK) {
            long now = System.currentTimeMillis();
            // Keys are stored as given, with no check; Firebase rejects a key containing ".", "#",
            // "$", "[" or "]".
            for (Map.Entry<String, Object> e : update.entrySet()) {
                String[] rel = Query.segments(e.getKey());
                String[] path = new String[base.length + rel.length];
                System.arraycopy(base, 0, path, 0, base.length);
                System.arraycopy(rel, 0, path, base.length, rel.length);
                root = put(root, path, 0, normalize(e.getValue(), now));
            }
            for (Registration r : new ArrayList<>(registrations)) {
                Object value = r.query.evaluate();
                if (!Objects.equals(value, r.last)) deliver(r, r.last, value, false);
            }
        }
        // The completion is posted once the local tree has changed, after this write's listener
        // events; Firebase completes a write only once the server has confirmed it.
        if (done != null) post(done);
    }

    static Object get(String[] path) {
        synchronized (LOCK) {
            Object node = root;
            for (String key : path) node = children(node).get(key);
            return node;
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.<String, Object>emptyMap();
    }

    // Unique ids that sort by creation time: 8 chars of milliseconds, 12 of a counter within the millisecond.
    static synchronized String pushId() {
        long now = System.currentTimeMillis();
        if (now <= lastPushTime) {
            now = lastPushTime;
            pushCounter++;
        } else {
            lastPushTime = now;
            pushCounter = 0;
        }
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--, now /= 64) id[i] = PUSH_CHARS.charAt((int) (now % 64));
        // The last 12 characters count up from "-" within one millisecond, so the first id of a
        // millisecond ends in twelve "-" characters; Firebase fills them with random characters
        // and increments those, so ids made by two devices in the same millisecond still differ.
        long c = pushCounter;
        for (int i = 19; i >= 8; i--, c /= 64) id[i] = PUSH_CHARS.charAt((int) (c % 64));
        return new String(id);
    }

    private static Object put(Object node, String[] path, int i, Object value) {
        if (i == path.length) return value;
        TreeMap<String, Object> copy = new TreeMap<>(KEY_ORDER);
        copy.putAll(children(node));
        Object child = put(copy.get(path[i]), path, i + 1, value);
        if (child == null) copy.remove(path[i]);
        else copy.put(path[i], child);
        return copy.isEmpty() ? null : copy;
    }

    private static Object normalize(Object value, long now) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Map) {
            // The timestamp placeholder becomes this device's clock reading at the time of the
            // write; Firebase fills it with the server's time.
            if (ServerValue.TIMESTAMP.equals(value)) return now;
            TreeMap<String, Object> map = new TreeMap<>(KEY_ORDER);
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = normalize(e.getValue(), now);
                if (v != null) map.put(String.valueOf(e.getKey()), v);
            }
            return map.isEmpty() ? null : map;
        }
        if (value instanceof Double || value instanceof Float) {
            double d = ((Number) value).doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0e18 ? (Object) (long) d : (Object) d;
        }
        if (value instanceof Number) return ((Number) value).longValue();
        // Lists and model objects reach this line and throw; Firebase accepts both, storing a list
        // under integer keys and a model under its property names.
        throw new IllegalArgumentException("Unsupported value type: " + value.getClass().getName());
    }

    private static Long intKey(String key) {
        if (!key.matches("0|-?[1-9][0-9]{0,9}")) return null;
        long n = Long.parseLong(key);
        return n >= Integer.MIN_VALUE && n <= Integer.MAX_VALUE ? n : null;
    }

    // Works out the callbacks from the previous result to the new one and posts them in one go.
    private static void deliver(final Registration r, Object before, final Object after, boolean first) {
        r.last = after;
        final DatabaseReference ref = r.query.ref();
        final List<Runnable> events = new ArrayList<>();
        if (r.listener instanceof ValueEventListener) {
            final ValueEventListener l = (ValueEventListener) r.listener;
            events.add(new Runnable() {
                @Override
                public void run() {
                    l.onDataChange(new DataSnapshot(ref, after));
                }
            });
        } else {
            childEvents((ChildEventListener) r.listener, ref, first ? null : before, after, events);
        }
        if (events.isEmpty()) return;
        post(new Runnable() {
            @Override
            public void run() {
                for (Runnable event : events) {
                    if (r.active) event.run();
                }
            }
        });
    }

    // Order as Firebase raises them: removed, added, moved, changed.
    private static void childEvents(final ChildEventListener l, final DatabaseReference ref, Object before, Object after, List<Runnable> events) {
        final Map<String, Object> old = children(before);
        final Map<String, Object> now = children(after);
        List<String> oldCommon = new ArrayList<>();
        for (String key : old.keySet()) if (now.containsKey(key)) oldCommon.add(key);
        List<String> newCommon = new ArrayList<>();
        for (String key : now.keySet()) if (old.containsKey(key)) newCommon.add(key);

        List<Runnable> added = new ArrayList<>(), moved = new ArrayList<>(), changed = new ArrayList<>();
        for (final Map.Entry<String, Object> e : old.entrySet()) {
            if (now.containsKey(e.getKey())) continue;
            events.add(new Runnable() {
                @Override
                public void run() {
                    l.onChildRemoved(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
                }
            });
        }
        String prev = null;
        for (Map.Entry<String, Object> e : now.entrySet()) {
            final String p = prev;
            final DataSnapshot snap = new DataSnapshot(ref.child(e.getKey()), e.getValue());
            if (!old.containsKey(e.getKey())) {
                added.add(new Runnable() {
                    @Override
                    public void run() {
                        l.onChildAdded(snap, p);
                    }
                });
            } else if (!e.getValue().equals(old.get(e.getKey()))) {
                int i = oldCommon.indexOf(e.getKey()), j = newCommon.indexOf(e.getKey());
                if (!Objects.equals(i > 0 ? oldCommon.get(i - 1) : null, j > 0 ? newCommon.get(j - 1) : null)) {
                    moved.add(new Runnable() {
                        @Override
                        public void run() {
                            l.onChildMoved(snap, p);
                        }
                    });
                }
                changed.add(new Runnable() {
                    @Override
                    public void run() {
                        l.onChildChanged(snap, p);
                    }
                });
            }
            prev = e.getKey();
        }
        events.addAll(added);
        events.addAll(moved);
        events.addAll(changed);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }
}
