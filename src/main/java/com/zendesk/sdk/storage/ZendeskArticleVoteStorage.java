/*
 * Persists article votes in a private SharedPreferences file, one JSON entry per article id.
 * A stored entry that fails to parse is deleted on read. Clearing user data wipes the file.
 */
package com.zendesk.sdk.storage;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.zendesk.sdk.model.helpcenter.ArticleVote;
import com.zendesk.util.StringUtils;

/*package*/ class ZendeskArticleVoteStorage implements ArticleVoteStorage {

    private static final String PREFS_NAME = "zendesk-article-votes";

    private final SharedPreferences storage;
    private final Gson gson;

    /*package*/ ZendeskArticleVoteStorage(Context context, Gson gson) {
        // A null context leaves storage null, and every method then stores nothing and reads null.
        storage = (context == null) ? null : context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        this.gson = gson;
    }

    @Override
    public void clearUserData() {
        if (storage != null) {
            storage.edit().clear().apply();
        }
    }

    @Override
    public String getCacheKey() {
        // The preferences file name doubles as the cache key.
        return PREFS_NAME;
    }

    @Override
    public void storeArticleVote(final Long articleId, final ArticleVote articleVote) {
        if ((storage != null) && (articleId != null) && (articleVote != null)) {
            // Keyed by the id's decimal string, e.g. 42 becomes "42"; a later vote for the same
            // article overwrites the earlier one, and apply saves to disk in the background.
            storage.edit().putString(String.valueOf(articleId), gson.toJson(articleVote)).apply();
        }
    }

    @Override
    public ArticleVote getStoredArticleVote(final Long articleId) {
        if ((storage == null) || (articleId == null)) {
            return null;
        }
        String json = storage.getString(String.valueOf(articleId), null);
        // A missing key and an empty string both read as no vote.
        if (!StringUtils.hasLength(json)) {
            return null;
        }
        try {
            return gson.fromJson(json, ArticleVote.class);
        } catch (JsonSyntaxException e) {
            // Deleting the entry means the next read returns null at once instead of failing to
            // parse again.
            removeStoredArticleVote(articleId);
            return null;
        }
    }

    @Override
    public void removeStoredArticleVote(final Long articleId) {
        // A null id or missing storage makes this a no-op.
        if ((storage != null) && (articleId != null)) {
            storage.edit().remove(String.valueOf(articleId)).apply();
        }
    }
}
