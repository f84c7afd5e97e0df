/*
 * Holds the process-wide components: onCreate opens the DAO session, applies the stored boot
 * language to the default locale, and starts the data cache, ad impression logger and Fresco. The
 * Volley request queue and image loader are built lazily on first use and then reused. Settings
 * rows are loaded by identifier, with 0 as the global row, and getString and createRequest query
 * the settings and user feeds through the same session, so setupDatabase must run before them. It
 * also keeps a loading flag and the language used to choose among localized strings.
 */
package com.d6.lib;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.d6.lib.ads.AdImpressionLogger;
import com.d6.lib.daos.DaoMaster;
import com.d6.lib.daos.DaoSession;
import com.d6.lib.daos.StringsDao;
import com.d6.lib.daos.UserFeedDao;
import com.d6.lib.models.Settings;
import com.d6.lib.models.Strings;
import com.d6.lib.models.UserFeed;
import com.d6.lib.services.DataCache;
import com.d6.lib.utils.Lang;
import com.d6.lib.utils.SharedPreferencesManager;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class D6CommunicatorApplication extends Application {

    // Local components
    private RequestQueue mRequestQueue;
    private DataCache dataCache;
    private DaoSession daoSession;
    private ImageLoader mImageLoader;

    private long selectedSchool=0;
    private boolean loading;
    private Settings settings;
    private HashMap<String, String> strings;
    private String language;

    @Override
    public void onCreate(){

        super.onCreate();
        loading = true;
        // Runs first because getDaoSession, settings loading, getString and createRequest all
        // dereference daoSession.
        this.setupDatabase();
        //Setup the default locale as soon as we can - this should set the language to what the user has selected when booting.
        this.getStartupLanguage();
        strings = new HashMap<>();
        dataCache = DataCache.getInstance(this);

        AdImpressionLogger.getInstance(getApplicationContext());
        // Initialize the Fresco framework
        Fresco.initialize(this);
    }


    private void setupDatabase() {

        // Opens or creates the named database for writing; the one session built from it is what
        // getDaoSession hands out.
        DaoMaster.DevOpenHelper helper = new DaoMaster.DevOpenHelper(this, "d6communicator-liv", null);
        SQLiteDatabase db = helper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(db);
        daoSession = daoMaster.newSession();
    }

    public DaoSession getDaoSession() {

        return daoSession;
    }

    public RequestQueue getRequestQueue(){
        // Built once and reused, so every caller shares the same queue.
        if (mRequestQueue == null) {
            mRequestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return mRequestQueue;
    }

    public ImageLoader getImageLoader(){
        if (mImageLoader == null) {
            // Goes through getRequestQueue so the loader shares the one queue, creating it if
            // nothing has asked for it yet.
            mRequestQueue = getRequestQueue();


            ImageLoader.ImageCache imageCache = new ImageLoader.ImageCache() {
                // With sizeOf not overridden, the capacity 30 counts entries, so at most 30
                // bitmaps are kept by URL and the least recently used is evicted.
                private final LruCache<String, Bitmap>
                        cache = new LruCache<String, Bitmap>(30);

                @Override
                public Bitmap getBitmap(String url) {
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            };

            mImageLoader = new ImageLoader(mRequestQueue, imageCache);
        }
        return mImageLoader;
    }

    public void loadGlobalSettings(){
        // Unlike loadClientSettings, this assigns even a null result, so a missing row 0 clears
        // the current settings.
        settings = this.getDaoSession().getSettingsDao().load(0L);
    }

    public void loadClientSettings(long clientId){
        // Only a found row replaces the current settings, so an unknown client id keeps what was
        // loaded before.
        Settings temp = this.getDaoSession().getSettingsDao().load(clientId);
        if(temp != null){
            settings = temp;
        }
    }

    public Settings getApplicationSettings(){
        // Falls back to row 0; if that row is missing too, settings stays null and null is
        // returned.
        if(settings == null){
            this.loadClientSettings(0L);
        }
        return settings;
    }

    public boolean isSingleSchool(){
        // Loads the settings first when nothing has; without any stored settings it is false.
        return (getApplicationSettings() != null && settings.getIdentifier() != 0L);
    }

    public PublisherAdRequest createRequest(long schoolId){
        String schoolRef = String.valueOf(schoolId);

        // Zero selects all active user feeds instead of one school; with none active, or all with
        // identifier 0, SchoolRef is sent as an empty string.
        if(schoolId == 0L){
            schoolRef = "";
            //Iterate through the active school feeds and add all school ids.
            List<UserFeed> feeds = this.daoSession.getUserFeedDao().queryBuilder().where(UserFeedDao.Properties.Active.eq(true)).list();

            for(int x=0;x<feeds.size();x++){
                if(feeds.get(x).getIdentifier() != 0L){
                    // The comma goes before every id but the first one added, so 12, 7, 0 gives
                    // "12,7".
                    if(schoolRef.length() > 0){
                        schoolRef += ",";
                    }
                    schoolRef += feeds.get(x).getIdentifier();
                }
            }
        }

        Log.i("Application","Advert List: "+schoolRef);


        Bundle bundle = new Bundle();
        // SchoolRef is always a string here, either one id or the comma list, whereas
        // createBrandingPartnerRequest puts it as a long.
        bundle.putString("SchoolRef",schoolRef);
        PublisherAdRequest.Builder request = new PublisherAdRequest.Builder()
                .addNetworkExtras(new AdMobExtras(bundle));

        return request.build();
    }

    public PublisherAdRequest createBrandingPartnerRequest(long schoolId){
        Bundle bundle = new Bundle();
        // SchoolRef goes in as a long, and the request is marked with banner set to sponsor.
        bundle.putLong("SchoolRef",schoolId);
        bundle.putString("banner","sponsor");
        PublisherAdRequest.Builder request = new PublisherAdRequest.Builder()
                .addNetworkExtras(new AdMobExtras(bundle));

        return request.build();
    }

    /**
     * Reads settings.getIdentifier() without loading settings, so settings must already be set by
     * getApplicationSettings or a load method before the first lookup.
     */
    public String getString(String key){
        // The "en" default is stored in the field, so it stays until setLanguage is called.
        if(language == null){
            language = "en";
        }

        //Query the strings for that key in the current settings feed.
        List<Strings> strings = daoSession.getStringsDao().queryBuilder()
                .where(StringsDao.Properties.Key.eq(key))
                .where(StringsDao.Properties.FeedId.eq(settings.getIdentifier()))
                .list();

        if(strings.size() > 0){
            //Prefer the string in the current language, otherwise fall back to the first one.
            for (Strings string : strings) {
                if (string.getLanguage().equals(language)) {
                    return string.getValue();
                }
            }

            // With rows in fr and de and language en, the value of whichever row the query
            // returned first is used.
            return strings.get(0).getValue();
        }

        // Null means no row exists for the key in the current settings feed; hasString relies on
        // this.
        return null;
    }

    public boolean hasString(String key){
        // True exactly when getString finds the key for the current settings feed.
        return getString(key) != null;
    }

    public void setLanguage(String lang){
        this.language = lang;
    }

    public void getStartupLanguage() {
        Context context = this.getApplicationContext();
        SharedPreferencesManager manager = SharedPreferencesManager.getInstance(context);

        // The stored boot language id is turned into a language code by Lang.encodeLang before
        // building the Locale.
        int langId = manager.getBootLanguage();
        String lang = Lang.encodeLang(langId);

        Locale locale = new Locale(lang);
        // Compares only the language part, so a change of region alone does not trigger an update;
        // otherwise both the default locale and the resources configuration are switched.
        if (!Locale.getDefault().getLanguage().equals(locale.getLanguage())) {
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
        }
    }

    /**
     * Set true in onCreate and changed only through setLoading.
     */
    public boolean isLoading() {
        return loading;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }
}
