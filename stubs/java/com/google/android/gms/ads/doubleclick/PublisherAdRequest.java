package com.google.android.gms.ads.doubleclick;

import com.google.android.gms.ads.mediation.admob.AdMobExtras;

/**
 * Stand-in for the Google Mobile Ads SDK's PublisherAdRequest (not served here): an ad request
 * with its network extras.
 */
public class PublisherAdRequest {
    private final AdMobExtras extras;

    private PublisherAdRequest(AdMobExtras extras) {
        this.extras = extras;
    }

    public static class Builder {
        private AdMobExtras extras;

        public Builder addNetworkExtras(AdMobExtras extras) {
            this.extras = extras;
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(extras);
        }
    }
}
