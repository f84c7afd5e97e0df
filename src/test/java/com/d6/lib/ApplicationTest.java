/*
 * Robolectric tests of D6CommunicatorApplication itself. They check what start-up sets up before
 * any screen is launched, and how getString and hasString answer under different languages and
 * loaded settings. They also check how loading client or global settings switches the
 * single-school flag, and what createRequest logs. Each test gets a fresh Phone, which also clears
 * the app's static state afterwards.
 */
package com.d6.lib;

import com.d6.lib.ads.AdImpressionLogger;
import com.d6.lib.models.Settings;
import com.d6.lib.models.UserFeed;
import com.d6.lib.utils.SharedPreferencesManager;
import com.facebook.drawee.backends.pipeline.Fresco;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Locale;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class ApplicationTest {
    @Rule
    public Phone phone = new Phone();

    @Test
    public void startSetsUpDatabaseFrescoAdLoggerAndBootLanguage() {
        // Start-up alone, before launch, opens the database but stores no settings.
        assertEquals(0, phone.db().getSettingsDao().count());
        assertNotNull(Fresco.getImagePipeline());
        assertNotNull(AdImpressionLogger.getInstance(null));
        // Applying the start-up language treats choice 1 as French and rewrites the default
        // Locale.
        SharedPreferencesManager.getInstance(phone.app()).setLanguageChoice(1);
        phone.app().getStartupLanguage();
        assertEquals("fr", Locale.getDefault().getLanguage());
    }

    @Test
    public void getStringTakesTheCurrentLanguageThenAnotherAndHasStringAgrees() {
        D6CommunicatorApplication app = phone.launch().app();
        // Strings come from the loaded settings, so global settings are loaded before any lookup.
        app.loadGlobalSettings();
        app.setLanguage("fr");
        assertEquals("Annonces", app.getString("tab_news"));
        app.setLanguage("en");
        assertEquals("Notices", app.getString("tab_news"));
        assertTrue(app.hasString("tab_news"));
        // Global settings hold no tab_calendar; the string appears only once client 1's settings
        // are loaded.
        assertNull(app.getString("tab_calendar"));
        assertFalse(app.hasString("tab_calendar"));
        app.loadClientSettings(1);
        assertEquals("Agenda", app.getString("tab_calendar"));
        assertTrue(app.hasString("tab_calendar"));
    }

    @Test
    public void settingsLoadAndSingleSchool() {
        D6CommunicatorApplication app = phone.app();
        // Before launch, no settings are loaded and the app does not count as single-school.
        assertFalse(app.isSingleSchool());
        assertNull(app.getApplicationSettings());
        phone.launch();
        app.loadClientSettings(2);
        assertTrue(app.isSingleSchool());
        assertEquals("Hillside Academy", app.getApplicationSettings().getAppName());
        // An unknown client id leaves the previously loaded settings, identifier 2, in place.
        app.loadClientSettings(99);
        assertEquals(2, app.getApplicationSettings().getIdentifier());
        app.loadGlobalSettings();
        assertFalse(app.isSingleSchool());
        // Global settings are stored under key 0; with that row gone, loading them leaves no
        // settings at all.
        phone.db().getSettingsDao().deleteByKey(0L);
        app.loadGlobalSettings();
        assertNull(app.getApplicationSettings());
    }

    @Test
    public void createRequestNamesTheSchoolOrEveryActiveFeed() {
        // feeds come back in key order, so a 0 id is last only after negative ones
        for (long id : new long[]{-12, -7, 0, 5}) {
            UserFeed feed = new UserFeed(id);
            feed.setActive(id != 5);
            phone.db().getUserFeedDao().insert(feed);
        }
        // With 0, the logged list holds the active feeds -12 and -7, while the active feed 0 and
        // the inactive feed 5 are left out.
        assertNotNull(phone.app().createRequest(0));
        // A nonzero id names that school alone, logged as "Advert List: 9".
        phone.app().createRequest(9);
        assertNotNull(phone.app().createBrandingPartnerRequest(9));
        // Entries come back in the order they were logged, so the first belongs to
        // createRequest(0) and the second to createRequest(9).
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Application");
        assertEquals("Advert List: -12,-7", logs.get(0).msg);
        assertEquals("Advert List: 9", logs.get(1).msg);
    }
}
