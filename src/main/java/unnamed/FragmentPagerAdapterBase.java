/*
 * Supplies fragments as ViewPager pages, keeping each one in the FragmentManager under a tag built
 * from the container id and the item id. instantiateItem reuses a fragment found by that tag or
 * adds a new one from getItem, and destroyItem only detaches it, so a page coming back gets the
 * same instance. All adds, attaches and detaches between startUpdate and finishUpdate go into one
 * lazily opened transaction, which finishUpdate commits at once. setPrimaryItem tracks the current
 * page so only it has its menu and user-visible hint turned on.
 */
package unnamed;

import android.os.Build;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.PagerAdapter;

public abstract class FragmentPagerAdapterBase extends PagerAdapter {
    private final FragmentManager fragmentManager;
    private FragmentTransaction currentTransaction = null;
    private Fragment currentPrimary = null;

    private final static boolean isApi24OrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;

    public FragmentPagerAdapterBase(FragmentManager fm) {
        this.fragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    /**
     * Defaults to the position; override when pages move so each tag stays with its content.
     */
    public long getItemId(int position) {
        return (long)position;
    }

    @Override
    public void startUpdate(ViewGroup container) {
        // The container id is part of every fragment tag, so a pager with no id is rejected.
        if (container.getId() == -1) {
            throw new IllegalStateException("ViewPager with adapter " + this + " requires a view id");
        }
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (this.currentTransaction == null) {
            this.currentTransaction = this.fragmentManager.beginTransaction();
        }

        long itemId = getItemId(position);

        // Example: container id 5 and item id 2 give the tag "android:switcher:5:2".
        String name = makeFragmentName(container.getId(), itemId);
        Fragment fragment = this.fragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            this.currentTransaction.attach(fragment);
        } else {
            fragment = getItem(position);
            this.currentTransaction.add(container.getId(), fragment, makeFragmentName(container.getId(), itemId));
        }

        // Only the primary page keeps its menu and visible hint on.
        if (fragment != this.currentPrimary) {
            fragment.setMenuVisibility(false);
            fragment.setUserVisibleHint(false);
        }

        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;
        if (this.currentTransaction == null) {
            this.currentTransaction = this.fragmentManager.beginTransaction();
        }

        // Detach keeps the fragment in the manager but tears down its view, so reattaching later
        // restores it.
        this.currentTransaction.detach(fragment);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment)object;
        if (fragment != this.currentPrimary) {
            if (this.currentPrimary != null) {
                this.currentPrimary.setMenuVisibility(false);
                this.currentPrimary.setUserVisibleHint(false);
            }

            if (fragment != null) {
                fragment.setMenuVisibility(true);
                fragment.setUserVisibleHint(true);
            }

            this.currentPrimary = fragment;
        }

    }

    @Override
    public void finishUpdate(ViewGroup container) {
        // API 24 and later commit synchronously; older versions commit and then run pending
        // transactions, so either way pages are in place when this returns. Both forms allow state
        // loss.
        if (this.currentTransaction != null) {
            if(isApi24OrLater)
                this.currentTransaction.commitNowAllowingStateLoss();
            else
                this.currentTransaction.commitAllowingStateLoss();
            this.currentTransaction = null;
            if(!isApi24OrLater) {
                this.fragmentManager.executePendingTransactions();
            }
        }

    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // A page's view is the fragment's root view.
        return ((Fragment)object).getView() == view;
    }

    /**
     * Nothing is saved here; fragments the manager brings back are found again by their tag.
     */
    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    private static String makeFragmentName(int viewId, long id) {
        return "android:switcher:" + viewId + ':' + id;
    }
}
