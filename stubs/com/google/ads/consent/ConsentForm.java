// Stand-in for Google's EU Consent SDK (not served here). The form is a web page from the consent server,
// which this host cannot reach: loading ends in onConsentFormError and nothing is shown.
package com.google.ads.consent;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;

/**
 * The personalized, non-personalized and ad-free options and the context have no effect here,
 * whereas the SDK's form offers the chosen options to the user.
 */
public class ConsentForm {
    private final ConsentFormListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private ConsentForm(Builder builder) {
        this.listener = builder.listener;
    }

    public void load() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) listener.onConsentFormError("Could not load the consent form.");
            }
        });
    }

    public void show() {
    }

    public boolean isShowing() {
        return false;
    }

    public static class Builder {
        private ConsentFormListener listener;
        private boolean personalizedAdsOption;
        private boolean nonPersonalizedAdsOption;
        private boolean adFreeOption;

        public Builder(Context context, URL privacyPolicyUrl) {
            if (privacyPolicyUrl == null) throw new IllegalArgumentException("Must provide valid app privacy policy url to create a ConsentForm");
        }

        public Builder withListener(ConsentFormListener listener) {
            this.listener = listener;
            return this;
        }

        public Builder withPersonalizedAdsOption() {
            personalizedAdsOption = true;
            return this;
        }

        public Builder withNonPersonalizedAdsOption() {
            nonPersonalizedAdsOption = true;
            return this;
        }

        public Builder withAdFreeOption() {
            adFreeOption = true;
            return this;
        }

        public ConsentForm build() {
            return new ConsentForm(this);
        }
    }
}
