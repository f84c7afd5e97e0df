package com.d6.lib.event;

import com.d6.lib.ads.AdConfigCache;

/**
 * Bus event: a sponsored banner in the drawer was clicked.
 */
public class SponsoredBannerClickEvent {
    private final AdConfigCache.Banner banner;

    public SponsoredBannerClickEvent(AdConfigCache.Banner banner) {
        this.banner = banner;
    }

    public AdConfigCache.Banner getBanner() {
        return banner;
    }
}
