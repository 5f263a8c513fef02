/*
 * Session cache for the last help center search query with its result count, plus a
 * unique-result-click flag.
 */
package com.zendesk.sdk.storage;

import com.zendesk.sdk.model.helpcenter.LastSearch;

public interface HelpCenterSessionCache {

    public LastSearch getLastSearch();

    public void setLastSearch(String query, int resultCount);

    public boolean isUniqueSearchResultClick();

    public void unsetUniqueSearchResultClick();
}
