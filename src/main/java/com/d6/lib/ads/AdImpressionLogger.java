/*
 * A singleton that fires a GET to a banner's log URL through the app's Volley queue. The query
 * carries the client, banner and banner-client ids, the user id cached for that client, the
 * platform code and a random int. Both listeners are null, so responses and errors are ignored.
 */
package com.d6.lib.ads;

import android.content.Context;

import com.android.volley.toolbox.StringRequest;
import com.d6.lib.D6CommunicatorApplication;

import java.util.Random;

/**
 * Reports banner impressions to each banner's log URL. Created with the application's context;
 * later calls may pass null.
 */
public class AdImpressionLogger {
    private static AdImpressionLogger instance;
    private final D6CommunicatorApplication application;

    private AdImpressionLogger(Context context) {
        // Only the context given on the first getInstance call is used; later arguments are
        // ignored.
        application = (D6CommunicatorApplication) context.getApplicationContext();
    }

    public static synchronized AdImpressionLogger getInstance(Context context) {
        if (instance == null) {
            instance = new AdImpressionLogger(context);
        }
        return instance;
    }

    public void logImpression(BannerImpression impression) {
        AdConfigCache.Banner banner = impression.getBanner();
        // When AdConfigCache has no user for the client, the formatter writes the text null for
        // userId; the random r can be negative.
        String url = String.format(banner.getAdLogUrl() + "?clientId=%d&userId=%d&bannerId=%d&bannerClientId=%d&type=i&pf=%s&r=%d",
                banner.getClientId(), AdConfigCache.getInstance().getUserIdForClientId(banner.getClientId()),
                banner.getBannerId(), banner.getBannerClientId(), impression.getPlatform(), new Random().nextInt());
        application.getRequestQueue().add(new StringRequest(url, null, null));
    }
}
