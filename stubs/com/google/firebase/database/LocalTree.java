// Stand-in for Firebase Realtime Database (not served here): the in-process JSON tree behind the
// references, with its listeners. Values are kept as Map / List / String / Long / Double / Boolean.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class LocalTree {
    static final Gson GSON = new Gson();

    private final Map<String, Object> root = new LinkedHashMap<>();
    private final List<Query.Registration> registrations = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    static String normalize(String path) {
        if (path == null) return "";
        StringBuilder sb = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(part);
        }
        return sb.toString();
    }

    static String join(String parent, String child) {
        String c = normalize(child);
        if (parent.isEmpty()) return c;
        if (c.isEmpty()) return parent;
        return parent + "/" + c;
    }

    synchronized Object get(String path) {
        // In this stub this path always reads true, while the SDK reports the live connection
        // state.
        if (path.equals(".info/connected")) return Boolean.TRUE;
        Object node = root;
        if (path.isEmpty()) return root.isEmpty() ? null : copy(root);
        for (String part : path.split("/")) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(part);
            if (node == null) return null;
        }
        return copy(node);
    }

    @SuppressWarnings("unchecked")
    synchronized void set(String path, Object value) {
        Object converted = toTree(value);
        if (path.isEmpty()) {
            root.clear();
            if (converted instanceof Map) root.putAll((Map<String, Object>) converted);
        } else {
            String[] parts = path.split("/");
            Map<String, Object> node = root;
            for (int i = 0; i < parts.length - 1; i++) {
                Object next = node.get(parts[i]);
                if (!(next instanceof Map)) {
                    if (converted == null) return;
                    next = new LinkedHashMap<String, Object>();
                    node.put(parts[i], next);
                }
                node = (Map<String, Object>) next;
            }
            if (converted == null) node.remove(parts[parts.length - 1]);
            else node.put(parts[parts.length - 1], converted);
            prune(root);
        }
        changed(path);
    }

    @SuppressWarnings("unchecked")
    private static boolean prune(Map<String, Object> node) {
        Iterator<Map.Entry<String, Object>> it = node.entrySet().iterator();
        while (it.hasNext()) {
            Object v = it.next().getValue();
            if (v instanceof Map && prune((Map<String, Object>) v)) it.remove();
        }
        return node.isEmpty();
    }

    /** Converts what the app writes (maps, lists, beans, ServerValue.TIMESTAMP) into tree values. */
    static Object toTree(Object value) {
        if (value == null) return null;
        // The device clock at write time is stored, while the SDK fills in the server's time.
        if (value instanceof Map && ServerValue.TIMESTAMP.equals(value)) return System.currentTimeMillis();
        if (value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            Number n = (Number) value;
            if (value instanceof Double || value instanceof Float) {
                double d = n.doubleValue();
                return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
            }
            return n.longValue();
        }
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                Object v = toTree(e.getValue());
                if (v != null) out.put(String.valueOf(e.getKey()), v);
            }
            return out.isEmpty() ? null : out;
        }
        if (value instanceof Iterable) {
            Map<String, Object> out = new LinkedHashMap<>();
            int i = 0;
            for (Object o : (Iterable<?>) value) {
                Object v = toTree(o);
                if (v != null) out.put(String.valueOf(i), v);
                i++;
            }
            return out.isEmpty() ? null : out;
        }
        // Beans are serialized with Gson, which reads fields, private ones included, while the SDK
        // maps public fields and getters and honours its own annotations.
        return fromJson(GSON.toJsonTree(value));
    }

    static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isString()) return p.getAsString();
            return toTree(p.getAsNumber().doubleValue());
        }
        Map<String, Object> out = new LinkedHashMap<>();
        if (e.isJsonArray()) {
            JsonArray a = e.getAsJsonArray();
            for (int i = 0; i < a.size(); i++) {
                Object v = fromJson(a.get(i));
                if (v != null) out.put(String.valueOf(i), v);
            }
        } else {
            for (Map.Entry<String, JsonElement> entry : ((JsonObject) e).entrySet()) {
                Object v = fromJson(entry.getValue());
                if (v != null) out.put(entry.getKey(), v);
            }
        }
        return out.isEmpty() ? null : out;
    }

    @SuppressWarnings("unchecked")
    static Object copy(Object node) {
        if (!(node instanceof Map)) return node;
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) node).entrySet()) out.put(e.getKey(), copy(e.getValue()));
        return out;
    }

    void post(Runnable r) {
        handler.post(r);
    }

    synchronized void register(Query.Registration registration) {
        registrations.add(registration);
    }

    synchronized void unregister(Object listener) {
        // The listener is removed from every place it was added, not only from the query it is
        // called on as in the SDK.
        Iterator<Query.Registration> it = registrations.iterator();
        while (it.hasNext()) {
            if (it.next().listener == listener) it.remove();
        }
    }

    private void changed(String path) {
        final List<Query.Registration> toCall;
        synchronized (this) {
            toCall = new ArrayList<>();
            for (Query.Registration r : registrations) {
                String p = r.query.path;
                if (p.isEmpty() || path.isEmpty() || path.equals(p) || path.startsWith(p + "/") || p.startsWith(path + "/")) {
                    toCall.add(r);
                }
            }
        }
        for (final Query.Registration r : toCall) {
            post(new Runnable() {
                @Override
                public void run() {
                    r.deliver();
                }
            });
        }
    }
}
