package com.d6.lib.event;

/**
 * Bus event: sponsored banners are in AdConfigCache.
 */
public class SponsoredAdsLoadedEvent {
}
