/*
 * Interface for entries that expose a primitive long id; the item wrappers also build their hash
 * codes from it.
 */
package unnamed;

public interface Identifiable {
    long getId();
}
