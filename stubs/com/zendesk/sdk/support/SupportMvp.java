// Stand-in for the Zendesk SDK's support screen contract (not served here).
package com.zendesk.sdk.support;

public interface SupportMvp {
    interface ContentUpdateListener {
        void onContentUpdated(boolean hasContent);
    }

    interface Presenter extends ContentUpdateListener {
    }
}
