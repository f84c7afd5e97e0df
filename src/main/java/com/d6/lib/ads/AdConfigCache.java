/*
 * A process-wide singleton filled from server answers by putBanners and read by the drawer
 * adapter, the impression logger and getRandomBanner. Banners are kept per type, and each put
 * replaces that type's list. Client-to-user id pairs from every answer build up in one map shared
 * by all types. Every method locks the instance. The lists handed out are the stored lists
 * themselves.
 */
package com.d6.lib.ads;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * The sponsored banners the server sent, by type ("mobile", "grey_block"), and the user id each
 * ad client knows this device by.
 */
public class AdConfigCache {
    private static AdConfigCache instance;
    private final HashMap<String, List<Banner>> banners = new HashMap<>();
    private final HashMap<Long, Long> userIds = new HashMap<>();

    public static synchronized AdConfigCache getInstance() {
        if (instance == null) {
            instance = new AdConfigCache();
        }
        return instance;
    }

    /** Stores the server's answer for banners of a type. */
    public synchronized void putBanners(String type, JSONObject answer) throws JSONException {
        // The list is built in full before it replaces the stored one, so a JSONException keeps
        // the type's earlier banners, though user ids read before the failure stay stored.
        List<Banner> list = new ArrayList<>();
        JSONArray array = answer.getJSONArray("banners");
        for (int i = 0; i < array.length(); i++) {
            list.add(new Banner(array.getJSONObject(i)));
        }
        JSONArray users = answer.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            // A later answer with the same clientId overwrites the earlier userId.
            userIds.put(users.getJSONObject(i).getLong("clientId"), users.getJSONObject(i).getLong("userId"));
        }
        banners.put(type, list);
    }

    public synchronized List<Banner> getBanners(String type) {
        List<Banner> list = banners.get(type);
        // An unknown type gets a new empty list that is not stored, so adding to it does not
        // change the cache.
        return list == null ? new ArrayList<Banner>() : list;
    }

    /** A random "mobile" banner, or null when there is none. */
    public synchronized Banner getRandomBanner() {
        List<Banner> list = getBanners("mobile");
        // nextInt(size) picks a uniform index from 0 to size - 1; with three banners it is 0, 1 or
        // 2.
        return list.isEmpty() ? null : list.get(new Random().nextInt(list.size()));
    }

    public synchronized Long getUserIdForClientId(Long clientId) {
        // Null when no answer listed a user for this client.
        return userIds.get(clientId);
    }

    public static class Banner {
        private final Long clientId;
        private final long bannerId, bannerClientId;
        private final int width, height;
        private final String fileName, adUrl, adLogUrl;

        /**
         * Every key is required; a missing one throws JSONException and fails the whole putBanners
         * call.
         */
        Banner(JSONObject banner) throws JSONException {
            clientId = banner.getLong("clientId");
            bannerId = banner.getLong("bannerId");
            bannerClientId = banner.getLong("bannerClientId");
            width = banner.getInt("width");
            height = banner.getInt("height");
            fileName = banner.getString("fileName");
            adUrl = banner.getString("adUrl");
            adLogUrl = banner.getString("adLogUrl");
        }

        public Long getClientId() { return clientId; }
        public long getBannerId() { return bannerId; }
        public long getBannerClientId() { return bannerClientId; }
        public int getWidth() { return width; }
        public int getHeight() { return height; }
        public String getFileName() { return fileName; }
        public String getAdUrl() { return adUrl; }
        public String getAdLogUrl() { return adLogUrl; }
    }
}
