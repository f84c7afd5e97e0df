package com.d6.lib.ads;

/**
 * One showing of a banner on a platform ("m" for mobile).
 */
public class BannerImpression {
    private final AdConfigCache.Banner banner;
    private final String platform;

    public BannerImpression(AdConfigCache.Banner banner, String platform) {
        this.banner = banner;
        this.platform = platform;
    }

    public AdConfigCache.Banner getBanner() {
        return banner;
    }

    public String getPlatform() {
        return platform;
    }
}
