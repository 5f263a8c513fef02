/*
 * Declares user-scoped storage of article votes keyed by article id, clearable through the
 * UserStorage contract it extends.
 */
package com.zendesk.sdk.storage;

import com.zendesk.sdk.model.helpcenter.ArticleVote;

public interface ArticleVoteStorage extends SdkStorage.UserStorage {

    public void storeArticleVote(final Long articleId, final ArticleVote articleVote);

    public ArticleVote getStoredArticleVote(final Long articleId);

    public void removeStoredArticleVote(final Long articleId);
}
