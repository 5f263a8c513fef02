// Stand-in for Cloud Firestore (not served here): the in-process documents, keyed by path, and the
// snapshot listeners on them.
package com.google.firebase.firestore;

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
import java.util.TreeMap;

class LocalStore {
    static final Gson GSON = new Gson();

    private final TreeMap<String, Map<String, Object>> documents = new TreeMap<>();
    private final List<Listening> listeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    static String normalize(String path) {
        StringBuilder sb = new StringBuilder();
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            if (sb.length() > 0) sb.append('/');
            sb.append(part);
        }
        return sb.toString();
    }

    static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? "" : path.substring(0, slash);
    }

    static String idOf(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    synchronized Map<String, Object> get(String docPath) {
        Map<String, Object> data = documents.get(docPath);
        return data == null ? null : new LinkedHashMap<>(data);
    }

    /** The documents directly in a collection, in id order. */
    synchronized Map<String, Map<String, Object>> list(String collectionPath) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Map<String, Object>> e : documents.tailMap(collectionPath + "/").entrySet()) {
            if (!e.getKey().startsWith(collectionPath + "/")) break;
            if (parentOf(e.getKey()).equals(collectionPath)) out.put(e.getKey(), new LinkedHashMap<>(e.getValue()));
        }
        return out;
    }

    void set(String docPath, Map<String, Object> data, boolean merge) {
        synchronized (this) {
            Map<String, Object> existing = documents.get(docPath);
            Map<String, Object> next = merge && existing != null ? new LinkedHashMap<>(existing) : new LinkedHashMap<String, Object>();
            for (Map.Entry<String, Object> e : data.entrySet()) {
                Object v = e.getValue();
                // With merge, a map value replaces the whole field, while the SDK merges nested
                // maps field by field; SERVER_TIMESTAMP becomes the device's current Date rather
                // than the server's time.
                if (v == FieldValue.DELETE) next.remove(e.getKey());
                else next.put(e.getKey(), v == FieldValue.SERVER_TIMESTAMP ? new java.util.Date() : v);
            }
            documents.put(docPath, next);
        }
        changed(parentOf(docPath));
    }

    void delete(String docPath) {
        synchronized (this) {
            documents.remove(docPath);
        }
        changed(parentOf(docPath));
    }

    /** Turns a bean or map into document fields (as the real SDK maps public fields and getters). */
    @SuppressWarnings("unchecked")
    static Map<String, Object> toData(Object value) {
        if (value instanceof Map) {
            Map<String, Object> out = new LinkedHashMap<>();
            // Map values are kept as given, so beans inside a map stay objects, while the SDK
            // converts them to nested fields.
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) out.put(String.valueOf(e.getKey()), e.getValue());
            return out;
        }
        Object converted = fromJson(GSON.toJsonTree(value));
        return converted instanceof Map ? (Map<String, Object>) converted : new LinkedHashMap<String, Object>();
    }

    static Object fromJson(JsonElement e) {
        if (e == null || e.isJsonNull()) return null;
        if (e.isJsonPrimitive()) {
            JsonPrimitive p = e.getAsJsonPrimitive();
            if (p.isBoolean()) return p.getAsBoolean();
            if (p.isString()) return p.getAsString();
            double d = p.getAsDouble();
            // A whole number becomes a Long even from a double field, while the SDK keeps the
            // field's own type.
            return d == Math.rint(d) && !Double.isInfinite(d) ? (Object) (long) d : (Object) d;
        }
        if (e.isJsonArray()) {
            List<Object> out = new ArrayList<>();
            for (JsonElement item : (JsonArray) e) out.add(fromJson(item));
            return out;
        }
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> entry : ((JsonObject) e).entrySet()) out.put(entry.getKey(), fromJson(entry.getValue()));
        return out;
    }

    void post(Runnable r) {
        handler.post(r);
    }

    synchronized void listen(Listening l) {
        listeners.add(l);
    }

    synchronized void stop(Listening l) {
        listeners.remove(l);
    }

    private void changed(String collectionPath) {
        final List<Listening> toCall = new ArrayList<>();
        synchronized (this) {
            for (Listening l : listeners) {
                if (l.path.equals(collectionPath) || collectionPath.startsWith(l.path + "/") || l.path.startsWith(collectionPath + "/")) toCall.add(l);
            }
        }
        for (final Listening l : toCall) {
            post(new Runnable() {
                @Override
                public void run() {
                    l.deliver();
                }
            });
        }
    }

    /** A snapshot listener; it is told the changes since its last delivery. */
    abstract static class Listening implements ListenerRegistration {
        final LocalStore store;
        final String path;

        Listening(LocalStore store, String path) {
            this.store = store;
            this.path = path;
        }

        abstract void deliver();

        @Override
        public void remove() {
            store.stop(this);
        }
    }

}
