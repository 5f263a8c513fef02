/*
 * Declares user-scoped storage of request ids, per-request comment counts with a read marker, and
 * a request-updates snapshot with its timestamp; UserStorage adds clearing and a cache key.
 */
package com.zendesk.sdk.storage;

import com.zendesk.sdk.model.request.RequestUpdates;

import java.util.List;

public interface RequestStorage extends SdkStorage.UserStorage {

    void storeRequestId(String requestId);
    List<String> getStoredRequestIds();

    Integer getCommentCount(String requestId);
    void setCommentCount(String requestId, int count);
    void markRequestAsRead(String requestId);
    void setRequestUpdates(final RequestUpdates requestUpdates);
    RequestUpdates getRequestUpdates();
    boolean hasStoredRequestUpdates();
    long getRequestUpdatesTimestamp();
}
