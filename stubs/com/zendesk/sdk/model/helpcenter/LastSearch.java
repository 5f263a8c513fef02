// Stand-in for the Zendesk SDK's model (not served here): the last Help Center search.
package com.zendesk.sdk.model.helpcenter;

public class LastSearch {
    private final String query;
    private final int resultCount;

    public LastSearch(String query, int resultCount) {
        this.query = query;
        this.resultCount = resultCount;
    }

    public String getQuery() {
        return query;
    }

    public int getResultCount() {
        return resultCount;
    }
}
