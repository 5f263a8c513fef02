// Stand-in for Google Mobile Ads (com.google.android.gms:play-services-ads, old API), not served here:
// an ad request.
package com.google.android.gms.ads;

import java.util.HashSet;
import java.util.Set;

/**
 * addTestDevice ignores its ID here, while the library records it so that device gets test ads.
 */
public final class AdRequest {
    public static final int ERROR_CODE_INTERNAL_ERROR = 0;
    public static final int ERROR_CODE_INVALID_REQUEST = 1;
    public static final int ERROR_CODE_NETWORK_ERROR = 2;
    public static final int ERROR_CODE_NO_FILL = 3;
    public static final String DEVICE_ID_EMULATOR = "B3EEABB8EE11C2BE770B684D95219ECB";

    private final Set<String> keywords;

    private AdRequest(Builder builder) {
        this.keywords = new HashSet<>(builder.keywords);
    }

    public Set<String> getKeywords() {
        return keywords;
    }

    public static final class Builder {
        private final Set<String> keywords = new HashSet<>();

        public Builder addKeyword(String keyword) {
            keywords.add(keyword);
            return this;
        }

        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
