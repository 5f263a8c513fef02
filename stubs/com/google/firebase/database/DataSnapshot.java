// Stand-in for Firebase Realtime Database (not served here): what a read saw at one place in the tree.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DataSnapshot {
    private final DatabaseReference ref;
    private final Object value;

    DataSnapshot(DatabaseReference ref, Object value) {
        this.ref = ref;
        this.value = value;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    public boolean exists() {
        return value != null;
    }

    public Object getValue() {
        return LocalTree.copy(value);
    }

    public <T> T getValue(Class<T> valueType) {
        if (value == null) return null;
        if (valueType.isInstance(value)) return valueType.cast(value);
        try {
            return LocalTree.GSON.fromJson(LocalTree.GSON.toJsonTree(value), valueType);
        } catch (RuntimeException e) {
            throw new DatabaseException("Failed to convert value of type " + value.getClass().getName() + " to " + valueType.getName(), e);
        }
    }

    public DataSnapshot child(String path) {
        DatabaseReference childRef = ref.child(path);
        Object node = value;
        for (String part : LocalTree.normalize(path).split("/")) {
            if (part.isEmpty()) continue;
            node = node instanceof Map ? ((Map<?, ?>) node).get(part) : null;
        }
        return new DataSnapshot(childRef, node);
    }

    public boolean hasChild(String path) {
        return child(path).exists();
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        List<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                children.add(new DataSnapshot(ref.child(String.valueOf(e.getKey())), e.getValue()));
            }
        }
        return children;
    }

    @Override
    public String toString() {
        return "DataSnapshot { key = " + getKey() + ", value = " + value + " }";
    }
}
