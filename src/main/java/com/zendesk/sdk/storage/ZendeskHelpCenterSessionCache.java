/*
 * Keeps the last help center search in memory for the session. Setting a search also arms the
 * unique-result-click flag, which stays set until unsetUniqueSearchResultClick.
 */
package com.zendesk.sdk.storage;

import com.zendesk.sdk.model.helpcenter.LastSearch;

/*package*/ class ZendeskHelpCenterSessionCache implements HelpCenterSessionCache {

    private LastSearch lastSearch = null;
    private boolean uniqueSearchResultClick = true;

    @Override
    public LastSearch getLastSearch() {
        // An empty search stands in for none, so callers need no null check.
        return (lastSearch == null) ? new LastSearch("", 0) : lastSearch;
    }

    @Override
    public void setLastSearch(String query, int resultCount) {
        lastSearch = new LastSearch(query, resultCount);
        uniqueSearchResultClick = true;
    }

    @Override
    public boolean isUniqueSearchResultClick() {
        return uniqueSearchResultClick;
    }

    @Override
    public void unsetUniqueSearchResultClick() {
        uniqueSearchResultClick = false;
    }
}
