package unnamed;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keys with one or more values each, in insertion order; used for request query parameters.
 */
public final class MultiValueMap<K, V> {
    private final LinkedHashMap<K, List<V>> map = new LinkedHashMap<>();

    public static <K, V> MultiValueMap<K, V> create() {
        return new MultiValueMap<>();
    }

    public MultiValueMap<K, V> put(K key, V value) {
        List<V> values = map.get(key);
        if (values == null) {
            values = new ArrayList<>();
            map.put(key, values);
        }
        values.add(value);
        return this;
    }

    public List<V> get(K key) {
        return map.get(key);
    }

    public Map<K, List<V>> asMap() {
        return map;
    }
}
