/*
 * Holds one row of server settings: app name, link, colour, default language and landing screen,
 * ad and client switches, and an optional logo image. DataService.storeSettings builds each row
 * from the server's JSON, with the logo already Base64-decoded to raw bytes, and inserts or
 * replaces it by id. getLogoDrawable turns those bytes back into an image for display.
 */
package com.d6.lib.models;

import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

/**
 * Settings sent by the server, mapped to table SETTINGS (greenDAO skips generating this class).
 * id 0 is the app's global row, any other id the row of that feed; identifier is the feed the
 * settings show, 0 for all followed feeds.
 */
public class Settings {

    /**
     * Primary key; loadSettings loads row 0L as the global row to read the version it last stored.
     */
    private Long id;
    private long identifier;
    /**
     * Taken from the answer's top-level "version", so every row stored from one answer carries the
     * same value; optLong gives 0 when the answer lacks it.
     */
    private long version;
    private String appName;
    private String appUrl;
    private String color;
    private String defaultLang;
    private String defaultLandingScreen;
    private boolean adsEnabled;
    private boolean clientsEnabled;
    /**
     * Decoded image file bytes, or null when the server row had no "logo" key.
     */
    private byte[] logo;

    public Settings(Long id, long identifier, long version, String appName, String appUrl, String color,
                    String defaultLang, String defaultLandingScreen, boolean adsEnabled,
                    boolean clientsEnabled, byte[] logo) {
        this.id = id;
        this.identifier = identifier;
        this.version = version;
        this.appName = appName;
        this.appUrl = appUrl;
        this.color = color;
        this.defaultLang = defaultLang;
        this.defaultLandingScreen = defaultLandingScreen;
        this.adsEnabled = adsEnabled;
        this.clientsEnabled = clientsEnabled;
        this.logo = logo;
    }

    /**
     * The logo the server sent, or null when it sent none.
     */
    public Drawable getLogoDrawable(Resources resources) {
        if (logo == null) {
            return null;
        }
        // Decodes the whole array on each call, and each call returns a new drawable object.
        return new BitmapDrawable(resources, BitmapFactory.decodeByteArray(logo, 0, logo.length));
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public long getIdentifier() { return identifier; }
    public void setIdentifier(long identifier) { this.identifier = identifier; }
    public long getVersion() { return version; }
    public void setVersion(long version) { this.version = version; }
    public String getAppName() { return appName; }
    public void setAppName(String appName) { this.appName = appName; }
    public String getAppUrl() { return appUrl; }
    public void setAppUrl(String appUrl) { this.appUrl = appUrl; }
    public String getColor() { return color; }
    public void setColor(String color) { this.color = color; }
    public String getDefaultLang() { return defaultLang; }
    public void setDefaultLang(String defaultLang) { this.defaultLang = defaultLang; }
    public String getDefaultLandingScreen() { return defaultLandingScreen; }
    public void setDefaultLandingScreen(String defaultLandingScreen) { this.defaultLandingScreen = defaultLandingScreen; }
    public boolean getAdsEnabled() { return adsEnabled; }
    public void setAdsEnabled(boolean adsEnabled) { this.adsEnabled = adsEnabled; }
    public boolean getClientsEnabled() { return clientsEnabled; }
    public void setClientsEnabled(boolean clientsEnabled) { this.clientsEnabled = clientsEnabled; }
    public byte[] getLogo() { return logo; }
    public void setLogo(byte[] logo) { this.logo = logo; }
}
