/*
 * Abstract base for filterable list screens; adds nothing to BaseItemFragment.
 */
package unnamed;

public abstract class BaseFilterFragment extends BaseItemFragment {
}
