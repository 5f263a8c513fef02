/*
 * Holds the settings for the support screens: which category, section and label filters to apply,
 * where the contact-us button appears, an optional feedback configuration, and several layout and
 * menu flags. Instances are made through the nested Builder, which starts from defaults and is set
 * up by chained with* calls before build() hands its fields to the private constructor. The class
 * can also be written to and rebuilt from an Android Parcel, so writeToParcel and the Parcel
 * constructor must handle the same values in the same order.
 */
package com.zendesk.sdk.support;

import android.os.Parcel;
import android.os.Parcelable;

import com.zendesk.sdk.feedback.ZendeskFeedbackConfiguration;
import com.zendesk.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SupportUiConfig implements Parcelable {
    private static final String LOG_TAG = "SupportUiConfig";

    private List<Long> categoryIds;

    private List<Long> sectionIds;

    private String[] labelNames;

    private ContactUsButtonVisibility contactUsButtonVisibility;

    private ZendeskFeedbackConfiguration feedbackConfiguration;

    private boolean addListPaddingBottom;

    private boolean collapseCategories;

    private boolean showConversationsMenuButton;

    private boolean articleVotingEnabled;

    /**
     * Rebuilds a config by reading values in exactly the order writeToParcel wrote them: category
     * list, section list, label array, visibility, feedback configuration, then the flag array.
     * Reordering either side would put values into the wrong fields.
     */
    protected SupportUiConfig(Parcel in) {
        this.categoryIds = new ArrayList<>();
        in.readList(categoryIds, null);

        this.sectionIds = new ArrayList<>();
        in.readList(sectionIds, null);

        this.labelNames = in.createStringArray();

        try {
            // If the serialized object is not a ContactUsButtonVisibility, the cast fails and the
            // builder's default ARTICLE_LIST_AND_ARTICLE is used instead.
            this.contactUsButtonVisibility = (ContactUsButtonVisibility) in.readSerializable();
        } catch (ClassCastException e) {
            this.contactUsButtonVisibility = ContactUsButtonVisibility.ARTICLE_LIST_AND_ARTICLE;
        }

        this.feedbackConfiguration = (ZendeskFeedbackConfiguration) in.readSerializable();

        // Index 0 is addListPaddingBottom, 1 is collapseCategories, 2 is
        // showConversationsMenuButton and 3 is articleVotingEnabled, matching the array built in
        // writeToParcel.
        boolean[] booleanFlags = in.createBooleanArray();
        // Cases fall through so shorter arrays still fill the leading flags
        switch (booleanFlags.length) {
            // For example, a two-element array {true, false} skips cases 4 and 3 and sets
            // collapseCategories to false and addListPaddingBottom to true.
            // showConversationsMenuButton and articleVotingEnabled keep Java's default of false.
            // Any length not listed, including zero, leaves all four flags false.
            case 4:
                this.articleVotingEnabled = booleanFlags[3];
            case 3:
                this.showConversationsMenuButton = booleanFlags[2];
            case 2:
                this.collapseCategories = booleanFlags[1];
            case 1:
                this.addListPaddingBottom = booleanFlags[0];
        }
    }

    /**
     * Takes the builder's values by reference. The lists and label array were already copied when
     * the matching with* method was called.
     */
    private SupportUiConfig(Builder builder) {
        this.categoryIds = builder.categoryIds;
        this.sectionIds = builder.sectionIds;
        this.labelNames = builder.labelNames;
        this.contactUsButtonVisibility = builder.contactUsButtonVisibility;
        this.feedbackConfiguration = builder.feedbackConfiguration;
        this.addListPaddingBottom = builder.addListPaddingBottom;
        this.collapseCategories = builder.collapseCategories;
        this.showConversationsMenuButton = builder.showConversationsMenuButton;
        this.articleVotingEnabled = builder.articleVotingEnabled;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeList(this.categoryIds);
        dest.writeList(this.sectionIds);
        dest.writeStringArray(this.labelNames);
        dest.writeSerializable(this.contactUsButtonVisibility);
        dest.writeSerializable(this.feedbackConfiguration);
        // The four booleans go out as one array so the reading side can tell, from its length,
        // how many flags are present.
        dest.writeBooleanArray(new boolean[]{this.addListPaddingBottom, this.collapseCategories, this.showConversationsMenuButton, this.articleVotingEnabled});
    }

    public static final Parcelable.Creator<SupportUiConfig> CREATOR = new Parcelable.Creator<SupportUiConfig>() {
        @Override
        public SupportUiConfig createFromParcel(Parcel in) {
            return new SupportUiConfig(in);
        }

        @Override
        public SupportUiConfig[] newArray(int size) {
            return new SupportUiConfig[size];
        }
    };

    public List<Long> getCategoryIds() {
        return this.categoryIds;
    }

    /**
     * Returns the stored array itself, so changes made by the caller affect this config.
     */
    public String[] getLabelNames() {
        return this.labelNames;
    }

    public List<Long> getSectionIds() {
        return this.sectionIds;
    }

    public ContactUsButtonVisibility getContactUsButtonVisibility() {
        return this.contactUsButtonVisibility;
    }

    public ZendeskFeedbackConfiguration getFeedbackConfiguration() {
        return this.feedbackConfiguration;
    }

    public boolean isAddListPaddingBottom() {
        return this.addListPaddingBottom;
    }

    public boolean isCollapseCategories() {
        return this.collapseCategories;
    }

    public boolean isShowConversationsMenuButton() {
        return this.showConversationsMenuButton;
    }

    public boolean isArticleVotingEnabled() {
        return articleVotingEnabled;
    }

    /**
     * Defaults: empty category and section lists, an empty label array, the contact-us button on
     * both list and article, list bottom padding on, conversations menu button on, article voting
     * on, and categories expanded. The feedback configuration stays null unless it is set.
     */
    static class Builder {
        private List<Long> categoryIds = Collections.emptyList();

        private List<Long> sectionIds = Collections.emptyList();

        private String[] labelNames = new String[]{};

        private ContactUsButtonVisibility contactUsButtonVisibility = ContactUsButtonVisibility.ARTICLE_LIST_AND_ARTICLE;

        private ZendeskFeedbackConfiguration feedbackConfiguration;

        private boolean addListPaddingBottom = true;

        private boolean collapseCategories;

        private boolean showConversationsMenuButton = true;

        private boolean articleVotingEnabled = true;

        Builder() {
        }

        SupportUiConfig build() {
            return new SupportUiConfig(this);
        }

        Builder withCategoryIds(List<Long> categoryIds) {
            // Stores a copy rather than the caller's list, so later changes to that list do not
            // reach the built config.
            this.categoryIds = CollectionUtils.copyOf(categoryIds);
            return this;
        }

        Builder withSectionIds(List<Long> sectionIds) {
            this.sectionIds = CollectionUtils.copyOf(sectionIds);
            return this;
        }

        Builder withLabelNames(String[] labelNames) {
            // A null argument is ignored, so the earlier value (the empty array by default) is
            // kept.
            if (labelNames != null) {
                // The clone keeps later changes to the caller's array out of the builder.
                this.labelNames = labelNames.clone();
            }
            return this;
        }

        Builder withContactUsButtonVisibility(ContactUsButtonVisibility contactUsButtonVisibility) {
            this.contactUsButtonVisibility = contactUsButtonVisibility;
            return this;
        }

        Builder withFeedbackConfiguration(ZendeskFeedbackConfiguration zendeskFeedbackConfiguration) {
            this.feedbackConfiguration = zendeskFeedbackConfiguration;
            return this;
        }

        Builder withAddListPaddingBottom(boolean addListPaddingBottom) {
            this.addListPaddingBottom = addListPaddingBottom;
            return this;
        }

        Builder withCollapseCategories(boolean collapseCategories) {
            this.collapseCategories = collapseCategories;
            return this;
        }

        Builder withShowConversationsMenuButton(boolean showConversationsMenuButton) {
            this.showConversationsMenuButton = showConversationsMenuButton;
            return this;
        }

        Builder withArticleVotingEnabled(boolean articleVotingEnabled) {
            this.articleVotingEnabled = articleVotingEnabled;
            return this;
        }
    }
}
