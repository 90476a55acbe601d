// Stand-in for the Firebase Realtime Database library, written for this app (in-memory, in-process).
// getValue(Class) fills a model as Firebase does: no-arg constructor, then for each key a public setter
// of that property name (setName -> "name"), else a field of that exact name that is public or belongs
// to a property with a getter/setter (names compared ignoring case); unknown keys are skipped.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public DataSnapshot child(String path) {
        Object v = value;
        for (String key : Query.segments(path)) v = FirebaseDatabase.children(v).get(key);
        return new DataSnapshot(ref.child(path), v);
    }

    public boolean exists() {
        return value != null;
    }

    // In key order, or in query order for a query's snapshot.
    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> list = new ArrayList<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.children(value).entrySet()) {
            list.add(new DataSnapshot(ref.child(e.getKey()), e.getValue()));
        }
        return list;
    }

    public long getChildrenCount() {
        return FirebaseDatabase.children(value).size();
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    // HashMap for objects, Long for whole numbers, Double, String or Boolean; null if no data.
    public Object getValue() {
        return plain(value);
    }

    public <T> T getValue(Class<T> valueType) {
        @SuppressWarnings("unchecked")
        T result = (T) convert(value, valueType);
        return result;
    }

    /**
     * Maps always come back as HashMap here, even when their keys are the integers 0, 1, 2 and so
     * on; Firebase returns such array-like data as a List.
     */
    private static Object plain(Object v) {
        if (!(v instanceof Map)) return v;
        Map<String, Object> map = new HashMap<>();
        for (Map.Entry<String, Object> e : FirebaseDatabase.children(v).entrySet()) map.put(e.getKey(), plain(e.getValue()));
        return map;
    }

    private static Object convert(Object v, Class<?> type) {
        if (v == null) return null;
        if (type == Object.class || (Map.class.isAssignableFrom(type) && v instanceof Map)) return plain(v);
        if (type == String.class && v instanceof String) return v;
        if ((type == Boolean.class || type == boolean.class) && v instanceof Boolean) return v;
        if ((type == Double.class || type == double.class) && v instanceof Number) return ((Number) v).doubleValue();
        if ((type == Long.class || type == long.class) && v instanceof Long) return v;
        if ((type == Integer.class || type == int.class) && v instanceof Long
                && (Long) v >= Integer.MIN_VALUE && (Long) v <= Integer.MAX_VALUE) return ((Long) v).intValue();
        // A List or an enum target type ends in the exception below, since only maps, strings,
        // booleans and numbers are converted here; Firebase fills a List from array-like data and
        // an enum from its name string.
        if (v instanceof Map && !type.isPrimitive() && !type.getName().startsWith("java.")) return toBean(FirebaseDatabase.children(v), type);
        throw new RuntimeException("Failed to convert value of type " + v.getClass().getName() + " to " + type.getName());
    }

    private static Object toBean(Map<String, Object> data, Class<?> type) {
        try {
            Constructor<?> ctor = type.getDeclaredConstructor();
            ctor.setAccessible(true);
            Object bean = ctor.newInstance();
            for (Map.Entry<String, Object> e : data.entrySet()) {
                Method setter = setter(type, e.getKey());
                if (setter != null) {
                    setter.invoke(bean, convert(e.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                Field field = field(type, e.getKey());
                if (field != null) field.set(bean, convert(e.getValue(), field.getType()));
            }
            return bean;
        } catch (ReflectiveOperationException ex) {
            throw new RuntimeException("Class " + type.getName() + " can't be filled from the data", ex);
        }
    }

    private static Method setter(Class<?> type, String key) {
        for (Method m : type.getMethods()) {
            if (m.getName().startsWith("set") && m.getParameterTypes().length == 1 && !Modifier.isStatic(m.getModifiers())
                    && propertyName(m.getName().substring(3)).equals(key)) return m;
        }
        return null;
    }

    private static Field field(Class<?> type, String key) {
        for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                int mod = f.getModifiers();
                if (!f.getName().equals(key) || Modifier.isStatic(mod) || Modifier.isTransient(mod)) continue;
                if (!Modifier.isPublic(mod) && !hasAccessor(type, key)) return null;
                f.setAccessible(true);
                return f;
            }
        }
        return null;
    }

    private static boolean hasAccessor(Class<?> type, String key) {
        for (Method m : type.getMethods()) {
            String n = m.getName();
            if (Modifier.isStatic(m.getModifiers()) || n.equals("getClass")) continue;
            String property = null;
            if (n.startsWith("get") && n.length() > 3 && m.getParameterTypes().length == 0) property = n.substring(3);
            else if (n.startsWith("is") && n.length() > 2 && m.getParameterTypes().length == 0) property = n.substring(2);
            else if (n.startsWith("set") && n.length() > 3 && m.getParameterTypes().length == 1) property = n.substring(3);
            if (property != null && propertyName(property).equalsIgnoreCase(key)) return true;
        }
        return false;
    }

    // "Name" -> "name", "URLPath" -> "urlpath": leading capitals lowered.
    private static String propertyName(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length && Character.isUpperCase(chars[i]); i++) chars[i] = Character.toLowerCase(chars[i]);
        return new String(chars);
    }
}
