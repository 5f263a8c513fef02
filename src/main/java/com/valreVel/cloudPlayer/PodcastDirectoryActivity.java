/*
 * Shows a podcast list fragment filtered either by a search query or by a category, both taken
 * from the launching intent. A query, when present, takes priority and becomes the title.
 * Otherwise the category's title resource is used. The fragment is added only on first creation.
 */
package com.valreVel.cloudPlayer;

import android.os.Bundle;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.FragmentTransaction;

import unnamed.PodcastListFragment;
import unnamed.PodcastProviderUtil;
import unnamed.SubscribeActivity;

public class PodcastDirectoryActivity extends SubscribeActivity implements SearchView.OnQueryTextListener {

    private PodcastProviderUtil.CategoryInfo category = null;
    private String searchQuery = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reads the "SearchQuery" intent extra once and caches it in searchQuery.
        String query = getSearchQuery();
        if (query != null) {
            toolbar.setTitleTextAppearance(this, R.style.TextAppearance_AppCompat_Medium);
            setTitle(query);
        }

        // On recreation the fragment manager restores the existing fragment, so adding one here
        // would duplicate it.
        if (savedInstanceState == null) {
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

            PodcastListFragment fragment = new PodcastListFragment();
            if (query != null) {
                // searchQuery was just filled by getSearchQuery above, so it equals query here.
                fragment.setFilter(searchQuery);
            } else {
                PodcastProviderUtil.CategoryInfo category = getCategory();
                fragment.setCategoryId(category.genreId);
            }

            ft.add(R.id.fragment_container, fragment, "DirectoryFragment");
            ft.commit();
        }
    }

    @Override
    public int getTitleResId() {
        if (getSearchQuery() == null) {
            PodcastProviderUtil.CategoryInfo category = getCategory();
            return category.titleRes;
        }
        // 0 in search mode, where the title comes from the query instead.
        return 0;
    }

    @Override
    public boolean shouldCloseOnBack() {
        // In search mode the activity finishes itself and tells the caller not to close.
        if (getSearchQuery() != null) {
            finish();
            return false;
        }
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        boolean handled = super.onQueryTextChange(newText);
        // Null text is stored as an empty string, so getSearchQuery won't fall back to the intent
        // extra again.
        searchQuery = newText == null ? "" : newText;
        setTitle(newText);
        return handled;
    }

    private String getSearchQuery() {
        if (searchQuery == null) {
            searchQuery = getIntent().getStringExtra("SearchQuery");
        }
        return searchQuery;
    }

    /**
     * Throws when the CategoryId extra is missing (-1) or matches no known genreId; the match is
     * cached after the first lookup.
     */
    private PodcastProviderUtil.CategoryInfo getCategory() {
        if (category == null) {
            int categoryId = getIntent().getIntExtra("CategoryId", -1);
            if (categoryId == -1) {
                throw new IllegalStateException("invalid category");
            }
            for (PodcastProviderUtil.CategoryInfo c : PodcastProviderUtil.getCategories()) {
                if (c.genreId == categoryId) {
                    category = c;
                    break;
                }
            }
            if (category == null) {
                throw new IllegalStateException("null category");
            }
        }
        return category;
    }

}
