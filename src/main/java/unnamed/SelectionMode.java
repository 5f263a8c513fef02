/*
 * Selection modes: none, a single item, or all items.
 */
package unnamed;

public enum SelectionMode {
    NONE,
    ONE,
    ALL
}
