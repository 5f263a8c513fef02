/*
 * Marker subclass: BaseItemFragment always lays instances of it out as a linear list.
 */
package unnamed;

public abstract class ItemListFragment extends BaseItemFragment {
}
