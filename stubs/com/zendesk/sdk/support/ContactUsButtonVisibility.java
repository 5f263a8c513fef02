// Stand-in for the Zendesk SDK (not served here): where the support screens offer "contact us".
package com.zendesk.sdk.support;

public enum ContactUsButtonVisibility {
    OFF,
    ARTICLE_LIST_ONLY,
    ARTICLE_LIST_AND_ARTICLE
}
