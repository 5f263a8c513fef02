// Stand-in for the Zendesk SDK's model (not served here): a vote on a Help Center article.
package com.zendesk.sdk.model.helpcenter;

import java.util.Date;

public class ArticleVote {
    private Long id;
    private Long itemId;
    private int value;
    private Date createdAt;

    public ArticleVote() {
    }

    public ArticleVote(Long id, Long itemId, int value) {
        this.id = id;
        this.itemId = itemId;
        this.value = value;
        this.createdAt = new Date();
    }

    public Long getId() {
        return id;
    }

    public Long getItemId() {
        return itemId;
    }

    public int getValue() {
        return value;
    }

    public Date getCreatedAt() {
        return createdAt == null ? null : new Date(createdAt.getTime());
    }
}
