// Stand-in for the unavailable Firebase Realtime Database client, written for this app:
// the stored tree and the conversions between it and Java values.
// A stored node is a String, Boolean, Long, Double, or a map (child key to non-null node)
// sorted by key that is never changed once built; an empty map is never stored.
package com.google.firebase.database;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps the database tree as key-sorted maps that are copied rather than changed, and converts
 * between that tree and Java values. setAt rebuilds each map on the path from the written node up
 * to a new root. toNode turns records, lists and maps into nodes by reflection over public fields
 * and getters. toPlain and toType read nodes back, turning a map whose integer keys are mostly
 * dense into a list.
 */
final class Nodes {

    /** Key order: keys that are 32-bit integers first, by number, then the others as strings. */
    static final Comparator<String> KEYS = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            boolean aInt = a.matches("0|-?[1-9]\\d{0,8}");
            boolean bInt = b.matches("0|-?[1-9]\\d{0,8}");
            if (aInt && bInt) return Integer.compare(Integer.parseInt(a), Integer.parseInt(b));
            if (aInt != bInt) return aInt ? -1 : 1;
            return a.compareTo(b);
        }
    };

    private Nodes() {
    }

    static String[] split(String path) {
        List<String> segments = new ArrayList<>();
        for (String segment : path.split("/")) {
            if (!segment.isEmpty()) segments.add(segment);
        }
        return segments.toArray(new String[0]);
    }

    static Object valueAt(Object node, String path) {
        for (String segment : split(path)) {
            node = node instanceof Map ? ((Map<?, ?>) node).get(segment) : null;
        }
        return node;
    }

    /** Returns a copy of node with value put at segments[from..] (null deletes; empty parents go). */
    static Object setAt(Object node, String[] segments, int from, Object value) {
        if (from == segments.length) return value;
        Map<String, Object> copy = new TreeMap<>(KEYS);
        if (node instanceof Map) copy.putAll(asMap(node));
        Object child = setAt(copy.get(segments[from]), segments, from + 1, value);
        if (child == null) copy.remove(segments[from]);
        else copy.put(segments[from], child);
        return copy.isEmpty() ? null : copy;
    }

    /** Firebase's order of values: null, false, true, numbers, strings, then objects. */
    static int compareValues(Object a, Object b) {
        int byType = Integer.compare(rank(a), rank(b));
        if (byType != 0) return byType;
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return (Boolean) value ? 2 : 1;
        if (value instanceof Number) return 3;
        if (value instanceof String) return 4;
        return 5;
    }

    /** Java value (record, List, Map, String, Boolean, number) to a stored node; null for nothing. */
    static Object toNode(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean
                || value instanceof Long || value instanceof Double) {
            return value;
        }
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        }
        if (value instanceof Float) return ((Float) value).doubleValue();
        Map<String, Object> node = new TreeMap<>(KEYS);
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putNode(node, (String) entry.getKey(), entry.getValue());
            }
        } else if (value instanceof List) {
            int index = 0;
            for (Object element : (List<?>) value) {
                putNode(node, String.valueOf(index++), element);
            }
        } else {
            // An array also ends up here and, having no public fields or getters, is stored as
            // nothing, which deletes the path; Firebase instead rejects arrays and asks for a
            // List.
            Class<?> type = value.getClass();
            Set<String> excluded = new HashSet<>();
            for (Field field : type.getFields()) {
                if (field.isAnnotationPresent(Exclude.class)) excluded.add(field.getName());
            }
            for (Method method : type.getMethods()) {
                String property = getterProperty(method);
                if (property != null && method.isAnnotationPresent(Exclude.class)) excluded.add(property);
            }
            try {
                for (Field field : type.getFields()) {
                    int modifiers = field.getModifiers();
                    if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
                            && !excluded.contains(field.getName())) {
                        putNode(node, field.getName(), field.get(value));
                    }
                }
                for (Method method : type.getMethods()) {
                    String property = getterProperty(method);
                    if (property != null && !excluded.contains(property)) {
                        method.setAccessible(true);
                        putNode(node, property, method.invoke(value));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new RuntimeException("Could not store " + type.getName(), e);
            }
        }
        return node.isEmpty() ? null : node;
    }

    private static void putNode(Map<String, Object> node, String key, Object value) {
        Object child = toNode(value);
        if (child != null) node.put(key, child);
    }

    private static String getterProperty(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class || method.getReturnType() == void.class) {
            return null;
        }
        String name = method.getName();
        Class<?> returned = method.getReturnType();
        if (name.startsWith("get") && name.length() > 3) return decapitalize(name.substring(3));
        if (name.startsWith("is") && name.length() > 2 && (returned == boolean.class || returned == Boolean.class)) {
            return decapitalize(name.substring(2));
        }
        return null;
    }

    private static String decapitalize(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    /** Stored node to plain Java: HashMap, ArrayList (for keys "0".."n"), String, Boolean, Long, Double. */
    static Object toPlain(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> map = asMap(node);
        int max = -1;
        for (String key : map.keySet()) {
            int index = listIndex(key);
            if (index < 0) {
                max = Integer.MAX_VALUE;
                break;
            }
            max = Math.max(max, index);
        }
        if (max < 2 * map.size()) {
            List<Object> list = new ArrayList<>(Collections.nCopies(max + 1, null));
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                list.set(listIndex(entry.getKey()), toPlain(entry.getValue()));
            }
            return list;
        }
        Map<String, Object> plain = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            plain.put(entry.getKey(), toPlain(entry.getValue()));
        }
        return plain;
    }

    private static int listIndex(String key) {
        return key.matches("0|[1-9]\\d{0,8}") ? Integer.parseInt(key) : -1;
    }

    /** Stored node to a value of the given type: records, Map/List with their generic types, leaves. */
    @SuppressWarnings("unchecked")
    static Object toType(Object node, Type type) {
        if (node == null) return null;
        Class<?> raw = type instanceof ParameterizedType ? (Class<?>) ((ParameterizedType) type).getRawType()
                : type instanceof Class ? (Class<?>) type : Object.class;
        if (raw == Object.class) return toPlain(node);
        if (raw.isPrimitive() || Number.class.isAssignableFrom(raw) || raw == Boolean.class || raw == String.class) {
            return toLeaf(node, raw);
        }
        if (!(node instanceof Map)) {
            throw new IllegalArgumentException("Can't convert " + node.getClass().getName() + " to " + raw.getName());
        }
        Map<String, Object> map = asMap(node);
        Type[] arguments = type instanceof ParameterizedType
                ? ((ParameterizedType) type).getActualTypeArguments() : null;
        if (Map.class.isAssignableFrom(raw)) {
            Map<String, Object> result = raw.isInterface() ? new HashMap<String, Object>() : (Map<String, Object>) create(raw);
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                result.put(entry.getKey(), toType(entry.getValue(), arguments == null ? Object.class : arguments[1]));
            }
            return result;
        }
        if (List.class.isAssignableFrom(raw)) {
            List<Object> result = raw.isInterface() ? new ArrayList<Object>() : (List<Object>) create(raw);
            for (Object element : map.values()) {
                result.add(toType(element, arguments == null ? Object.class : arguments[0]));
            }
            return result;
        }
        Object record = create(raw);
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            setProperty(record, entry.getKey(), entry.getValue());
        }
        return record;
    }

    private static Object toLeaf(Object node, Class<?> type) {
        if (node instanceof Number) {
            Number number = (Number) node;
            // A long outside the int range wraps silently here, where Firebase throws for a number
            // outside the 32-bit range.
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == float.class || type == Float.class) return number.floatValue();
        }
        if (type == boolean.class ? node instanceof Boolean : type.isInstance(node)) return node;
        throw new IllegalArgumentException("Can't convert " + node.getClass().getName() + " to " + type.getName());
    }

    /** Sets a record's property through its public setter, else its public field; unknown ones are skipped. */
    private static void setProperty(Object record, String property, Object node) {
        String setter = "set" + Character.toUpperCase(property.charAt(0)) + property.substring(1);
        try {
            for (Method method : record.getClass().getMethods()) {
                if (method.getName().equals(setter) && method.getParameterTypes().length == 1
                        && !Modifier.isStatic(method.getModifiers()) && !method.isAnnotationPresent(Exclude.class)) {
                    method.setAccessible(true);
                    method.invoke(record, toType(node, method.getGenericParameterTypes()[0]));
                    return;
                }
            }
            Field field = record.getClass().getField(property);
            int modifiers = field.getModifiers();
            if (!Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.isAnnotationPresent(Exclude.class)) {
                field.set(record, toType(node, field.getGenericType()));
            }
        } catch (NoSuchFieldException e) {
            // Stored values without a setter or field are left out, as in Firebase.
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Could not set " + property + " of " + record.getClass().getName(), e);
        }
    }

    private static Object create(Class<?> type) {
        try {
            Constructor<?> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(type.getName() + " needs a constructor without arguments", e);
        }
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object node) {
        return (Map<String, Object>) node;
    }
}
