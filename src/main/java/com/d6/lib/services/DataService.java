/*
 * Runs each server task on IntentService's worker thread, one intent at a time: the intent's
 * action picks the task and a FEEDS extra carries the UserFeed list for feed tasks. Every request
 * goes through call, which joins the server_url resource with a path, POSTs a JSON body when given
 * one and returns the parsed answer or null. Answers are written through the application's
 * greenDAO session; settings, registration, deregistration and content end with a result
 * broadcast, while content and ads also post event-bus events.
 */
package com.d6.lib.services;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;
import android.util.Log;

import com.d6.lib.D6CommunicatorApplication;
import com.d6.lib.R;
import com.d6.lib.ads.AdConfigCache;
import com.d6.lib.daos.DaoSession;
import com.d6.lib.daos.FeedItemDao;
import com.d6.lib.event.ContentLoadedEvent;
import com.d6.lib.event.FeedSettingsLoadedEvent;
import com.d6.lib.event.SponsoredAdsLoadedEvent;
import com.d6.lib.models.Feed;
import com.d6.lib.models.FeedItem;
import com.d6.lib.models.Homework;
import com.d6.lib.models.HomeworkText;
import com.d6.lib.models.Settings;
import com.d6.lib.models.Strings;
import com.d6.lib.models.UserFeed;
import com.d6.lib.utils.D6Util;
import com.d6.lib.utils.SharedPreferencesManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.Scanner;

/**
 * Talks to the school server: settings, feed registration, content, the push id and sponsored
 * banners. Each result goes out as a local "DATA_INTENT" broadcast, with KIND and RESULT extras.
 */
public class DataService extends IntentService {
    /**
     * Extra keys of the result broadcast, read back by DataServiceBroadcastReceiver.
     */
    public static final String KIND = "kind", RESULT = "result";
    /**
     * Result kinds; all but IMAGE_UPLOAD are also intent actions that onHandleIntent dispatches
     * on.
     */
    public static final String SETTINGS = "settings", REGISTRATION = "registration",
            DEREGISTRATION = "deregistration", CONTENT = "content", IMAGE_UPLOAD = "imageUpload";
    /**
     * RESULT values; PARTIAL is sent only for registration, UP_TO_DATE only for settings.
     */
    public static final String SUCCESS = "success", UP_TO_DATE = "upToDate", PARTIAL = "partial", FAILED = "failed";
    /**
     * Package-private actions and extras shared with DataServiceHelper; the USER and ADS tasks
     * send no result broadcast.
     */
    static final String USER = "user", ADS = "ads", FEEDS = "feeds", AD_TYPE = "adType";

    /**
     * Raised at the start of loadContent and lowered before ContentLoadedEvent is posted, so that
     * event's subscribers see it false.
     */
    public static boolean isDownloadingContent = false;

    private DaoSession daoSession;

    public DataService() {
        super("DataService");
    }

    @Override
    @SuppressWarnings("unchecked")
    protected void onHandleIntent(Intent intent) {
        // Fetched for each intent; every task below writes through this one session.
        daoSession = ((D6CommunicatorApplication) getApplication()).getDaoSession();
        // Null for the SETTINGS and ADS actions, which carry no feed list.
        ArrayList<UserFeed> feeds = (ArrayList<UserFeed>) intent.getSerializableExtra(FEEDS);
        // An intent without an action makes this switch throw NullPointerException; unknown
        // actions do nothing.
        switch (intent.getAction()) {
            case SETTINGS:
                loadSettings();
                break;
            case REGISTRATION:
                register(feeds);
                break;
            case DEREGISTRATION:
                deregister(feeds);
                break;
            case CONTENT:
                loadContent(feeds);
                break;
            case USER:
                updateUser(feeds);
                break;
            case ADS:
                loadAds(intent.getStringExtra(AD_TYPE));
                break;
        }
    }

    private void loadSettings() {
        // Row 0 is the global settings row; with none stored, a first run asks with version -1.
        Settings global = daoSession.getSettingsDao().load(0L);
        JSONObject answer = call("settings?version=" + (global == null ? -1 : global.getVersion()), null);
        String result = FAILED;
        try {
            // optBoolean gives false when the key is missing, so any answer without upToDate set
            // to true gets stored.
            if (answer != null && answer.optBoolean("upToDate")) {
                result = UP_TO_DATE;
            } else if (answer != null) {
                storeSettings(answer);
                result = SUCCESS;
            }
        } catch (JSONException e) {
            Log.e("DataService", "settings", e);
        }
        broadcast(SETTINGS, result);
    }

    private void storeSettings(JSONObject answer) throws JSONException {
        // getJSONArray throws when "settings" is missing, which callers treat as failure; "feeds"
        // and "strings" are optional.
        JSONArray rows = answer.getJSONArray("settings");
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            daoSession.getSettingsDao().insertOrReplace(new Settings(row.getLong("id"), row.getLong("identifier"),
                    answer.optLong("version"), row.getString("appName"), row.getString("appUrl"), row.getString("color"),
                    row.getString("defaultLang"), row.getString("defaultLandingScreen"), row.getBoolean("adsEnabled"),
                    row.getBoolean("clientsEnabled"), row.has("logo") ? Base64.decode(row.getString("logo"), Base64.DEFAULT) : null));
        }
        // When present, this list replaces every stored Feed; when absent, the stored feeds are
        // left as they are.
        JSONArray feeds = answer.optJSONArray("feeds");
        if (feeds != null) {
            daoSession.getFeedDao().deleteAll();
            for (int i = 0; i < feeds.length(); i++) {
                JSONObject feed = feeds.getJSONObject(i);
                daoSession.getFeedDao().insert(new Feed(feed.getLong("identifier"), feed.getString("title"),
                        feed.getString("imageURL"), feed.getBoolean("secure")));
            }
        }
        JSONArray strings = answer.optJSONArray("strings");
        if (strings != null) {
            // Same whole-table replacement for localized strings; each gets a generated key
            // because null is passed as its id.
            daoSession.getStringsDao().deleteAll();
            for (int i = 0; i < strings.length(); i++) {
                JSONObject string = strings.getJSONObject(i);
                daoSession.getStringsDao().insert(new Strings(null, string.getString("key"), string.getLong("feedId"),
                        string.getString("language"), string.getString("value")));
            }
        }
    }

    private void register(ArrayList<UserFeed> feeds) {
        // Counts feeds the server accepted; each accepted one is stored with its serial and marked
        // synced.
        int registered = 0;
        for (UserFeed userFeed : feeds) {
            JSONObject answer = call("register", json("uuid", userFeed.getUuid(), "feed", userFeed.getIdentifier(), "pushId", pushId()));
            if (answer != null) {
                // optLong gives 0 when the answer has no serial, so the first content request for
                // this feed sends serial 0.
                userFeed.setSerial(answer.optLong("serial"));
                userFeed.setSynced(true);
                daoSession.getUserFeedDao().insertOrReplace(userFeed);
                registered++;
            }
        }
        // Example: 3 feeds with 2 accepted gives PARTIAL, 0 accepted gives FAILED; an empty list
        // gives SUCCESS since 0 equals 0.
        broadcast(REGISTRATION, registered == feeds.size() ? SUCCESS : registered > 0 ? PARTIAL : FAILED);
    }

    private void deregister(ArrayList<UserFeed> feeds) {
        int deregistered = 0;
        for (UserFeed userFeed : feeds) {
            // Local data is removed only after the server confirms, so a failed call keeps the
            // feed and its items.
            if (call("deregister", json("uuid", userFeed.getUuid(), "feed", userFeed.getIdentifier())) != null) {
                daoSession.getUserFeedDao().deleteByKey(userFeed.getIdentifier());
                // One SQL delete of the feed's items; entities already loaded stay in the
                // session's identity scope.
                daoSession.getFeedItemDao().queryBuilder().where(FeedItemDao.Properties.UserFeedId.eq(userFeed.getIdentifier()))
                        .buildDelete().executeDeleteWithoutDetachingEntities();
                deregistered++;
            }
        }
        // Unlike register, a single failure reports FAILED, e.g. 1 of 2 removed.
        broadcast(DEREGISTRATION, deregistered == feeds.size() ? SUCCESS : FAILED);
    }

    private void loadContent(ArrayList<UserFeed> feeds) {
        isDownloadingContent = true;
        boolean loaded = true;
        for (UserFeed requested : feeds) {
            // the stored UserFeed holds the serial of the last content it received
            UserFeed userFeed = daoSession.getUserFeedDao().load(requested.getIdentifier());
            // Feeds with no stored row are skipped and do not change the result.
            if (userFeed == null) {
                continue;
            }
            // Both requests are made before anything is stored, so if either answer is missing,
            // neither is stored.
            JSONObject content = call("content?uuid=" + userFeed.getUuid() + "&feed=" + userFeed.getIdentifier()
                    + "&serial=" + userFeed.getSerial(), null);
            JSONObject settings = call("settings?feed=" + userFeed.getIdentifier(), null);
            try {
                if (content == null || settings == null) {
                    // Turning a missing answer into JSONException sends it down the same failure
                    // path as a malformed one.
                    throw new JSONException("no answer from the server");
                }
                storeContent(userFeed, content);
                storeSettings(settings);
            } catch (JSONException e) {
                Log.e("DataService", "content of feed " + userFeed.getIdentifier(), e);
                // One failing feed marks the whole run FAILED, but the loop goes on with the other
                // feeds.
                loaded = false;
            }
        }
        // Both events are posted even when every feed failed or the list was empty.
        D6Util.getInstance().getEventBus().post(new FeedSettingsLoadedEvent());
        isDownloadingContent = false;
        D6Util.getInstance().getEventBus().post(new ContentLoadedEvent());
        broadcast(CONTENT, loaded ? SUCCESS : FAILED);
    }

    private void storeContent(UserFeed userFeed, JSONObject content) throws JSONException {
        JSONArray items = content.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            long identifier = item.getLong("identifier");
            // "date" is read as epoch milliseconds, which is what Date(long) takes.
            Date date = new Date(item.getLong("date"));
            daoSession.getFeedItemDao().insertOrReplace(new FeedItem(identifier, userFeed.getIdentifier(),
                    item.getString("type"), item.getString("title"), item.getString("body"), date, false));
            // Homework items also get a Homework row under the same identifier, which
            // HomeworkFragment loads by the FeedItem's identifier.
            if (item.getString("type").equals("homework")) {
                daoSession.getHomeworkDao().insertOrReplace(new Homework(identifier, item.getString("title"),
                        item.getString("body"), date, item.optString("url")));
                JSONArray texts = item.optJSONArray("texts");
                for (int j = 0; texts != null && j < texts.length(); j++) {
                    JSONObject text = texts.getJSONObject(j);
                    // A null key lets greenDAO assign one; Homework.getTexts later reads these
                    // rows by the item's identifier.
                    daoSession.getHomeworkTextDao().insert(new HomeworkText(null, identifier, text.getString("language"),
                            text.getString("title"), text.getString("body")));
                }
            }
        }
        // The serial is saved only after every item is stored, so a failure midway keeps the old
        // serial for the next run.
        userFeed.setSerial(content.getLong("serial"));
        daoSession.getUserFeedDao().update(userFeed);
    }

    private void updateUser(ArrayList<UserFeed> feeds) {
        JSONArray list = new JSONArray();
        for (UserFeed userFeed : feeds) {
            list.put(json("uuid", userFeed.getUuid(), "feed", userFeed.getIdentifier()));
        }
        // Sends the push id with every listed feed in one POST; the answer is ignored and no
        // broadcast follows.
        call("user", json("pushId", pushId(), "feeds", list));
    }

    private void loadAds(String type) {
        JSONObject answer = call("ads?type=" + type + "&device=" + pushId(), null);
        // A null answer ends the task with no event and no broadcast.
        if (answer == null) {
            return;
        }
        try {
            AdConfigCache.getInstance().putBanners(type, answer);
            // Posted only when putBanners returned without throwing.
            D6Util.getInstance().getEventBus().post(new SponsoredAdsLoadedEvent());
        } catch (JSONException e) {
            Log.e("DataService", "ads " + type, e);
        }
    }

    private String pushId() {
        return SharedPreferencesManager.getInstance(this).getRegistrationId();
    }

    private void broadcast(String kind, String result) {
        // A local broadcast, so only receivers registered with LocalBroadcastManager in this
        // process get it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("DATA_INTENT").putExtra(KIND, kind).putExtra(RESULT, result));
    }

    /**
     * Arguments alternate key and value: json("a", 1, "b", 2) gives {"a":1,"b":2}; an odd count
     * throws ArrayIndexOutOfBoundsException at the last key.
     */
    private static JSONObject json(Object... pairs) {
        JSONObject object = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) {
                object.put((String) pairs[i], pairs[i + 1]);
            }
        } catch (JSONException e) {
            // put throws JSONException for a null key or a non-finite number; it is rethrown
            // unchecked so callers need no try.
            throw new IllegalArgumentException(e);
        }
        return object;
    }

    /**
     * Sends a request to the school server, a POST when there is a body; the answer, or null when
     * the server can't be reached or refuses.
     */
    private JSONObject call(String path, JSONObject body) {
        try {
            // path is appended as is, e.g. "settings?version=3" right after the server_url string.
            HttpURLConnection connection = (HttpURLConnection) new URL(getString(R.string.server_url) + path).openConnection();
            if (body != null) {
                // Setting doOutput makes HttpURLConnection send a POST; without a body the request
                // stays a GET.
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
            }
            // Any status but 200 counts as failure, including other 2xx codes.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token.
            Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
            return new JSONObject(scanner.next());
        } catch (IOException | JSONException e) {
            Log.e("DataService", path, e);
            return null;
        }
    }
}
