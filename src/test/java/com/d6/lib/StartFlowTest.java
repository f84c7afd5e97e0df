/*
 * Drives the app's start-up, login, feed following and upload-result handling through the Phone
 * rule, then checks the activity on top, the rows in the app's DAOs, the server state and the
 * stored preferences. Several tests launch twice: the first start fills settings and feeds, the
 * test edits those rows, and the second start sees that chosen state. The helpers edit the global
 * settings row with key 0 and type credentials into the login screen.
 */
package com.d6.lib;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.TextView;

import com.d6.lib.activities.AutoRegisterActivity;
import com.d6.lib.activities.FeedActivity;
import com.d6.lib.activities.LoginActivity;
import com.d6.lib.activities.MainActivity;
import com.d6.lib.daos.DaoMaster;
import com.d6.lib.daos.DaoSession;
import com.d6.lib.models.Feed;
import com.d6.lib.models.Settings;
import com.d6.lib.models.UserFeed;
import com.d6.lib.services.DataService;
import com.d6.lib.utils.SharedPreferencesManager;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartFlowTest {
    /**
     * JUnit builds a new test instance, and so a new Phone, for each test method.
     */
    @Rule
    public Phone phone = new Phone();

    /**
     * Points the global settings identifier at one feed id so that the next launch treats the app
     * as a single-school app. Every caller launches first, so row 0 exists to load.
     */
    private void makeSingleSchool(long feedId) {
        Settings global = phone.db().getSettingsDao().load(0L);
        global.setIdentifier(feedId);
        phone.db().getSettingsDao().update(global);
    }

    /**
     * The tests treat "secret" as the accepted password and "wrong" as a rejected one.
     */
    private void logIn(String password) {
        phone.type(R.id.edit_user_name, "parent").type(R.id.edit_password, password).click(R.id.button_login);
    }

    @Test
    public void startStoresTheServersSettingsThenLetsTheUserChooseFeeds() {
        // This is a first start with an empty database, so 4 settings rows, 3 feeds and 3 string
        // rows must come from the server.
        phone.launch();
        assertTrue(phone.top() instanceof FeedActivity);
        assertEquals(4, phone.db().getSettingsDao().count());
        assertEquals(3, phone.db().getFeedDao().count());
        assertEquals(3, phone.db().getStringsDao().count());
    }

    @Test
    public void startWithCachedSettingsMovesOnAndKeepsThemWhenUpToDate() {
        phone.launch();
        Settings global = phone.db().getSettingsDao().load(0L);
        global.setColor("#000000");
        phone.db().getSettingsDao().update(global);
        // This start finds cached settings, and the edited colour must survive it.
        phone.launch();
        assertTrue(phone.top() instanceof FeedActivity);
        assertEquals("#000000", phone.db().getSettingsDao().load(0L).getColor());
    }

    @Test
    public void failedStartTellsTheUserAndOkClearsSettingsAndFeeds() {
        // Settings row 5 and feed 5 are inserted before the failed start, which shows that OK also
        // clears data this start never fetched.
        phone.stopServer();
        phone.db().getSettingsDao().insert(new Settings(5L, 5, 1, "", "", "", "en", "", false, false, null));
        phone.db().getFeedDao().insert(new Feed(5L, "Old", "", false));
        phone.launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("There was a problem connecting to the server.", shadowOf(dialog).getMessage().toString());
        // Neutral is the dialog's OK button; run lets queued work finish before the test checks
        // that no activity remains and both tables are empty.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        phone.run();
        assertNull(phone.top());
        assertEquals(0, phone.db().getSettingsDao().count() + phone.db().getFeedDao().count());
    }

    @Test
    public void pushRegistrationStoresTheIdAndSendsItWithTheFeeds() throws Exception {
        phone.launch().tapRow(R.id.list_feed_choices, 0);
        SharedPreferencesManager preferences = SharedPreferencesManager.getInstance(phone.app());
        String first = preferences.getRegistrationId();
        // Clearing the id makes the next launch register again, and register returns a new random
        // id on each call, so the two ids differ.
        preferences.setRegistrationId("");
        phone.launch();
        String pushId = preferences.getRegistrationId();
        assertNotEquals(first, pushId);
        // User feed 1 is the one followed from row 0, and its uuid keys the server's record, which
        // must hold the new push id.
        String uuid = phone.db().getUserFeedDao().load(1L).getUuid();
        assertEquals(pushId, phone.serverState().getJSONObject("registrations").getJSONObject(uuid).getString("pushId"));
    }

    @Test
    public void firstStartOverAnOlderInstallRegistersItsFeeds() throws Exception {
        // Opens the "d6school" database before any launch to plant a user feed left by an older
        // install. The launch must then register feed 2 under uuid old-install, fetch its 2 items
        // and clear the first-time flag.
        DaoSession old = new DaoMaster(new DaoMaster.DevOpenHelper(phone.app(), "d6school", null).getWritableDatabase()).newSession();
        old.getUserFeedDao().insert(new UserFeed(2L, "old-install", 4L, true, true));
        phone.launch();
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals(2, phone.serverState().getJSONObject("registrations").getJSONObject("old-install").getInt("feed"));
        assertEquals(2, phone.db().getFeedItemDao().count());
        assertFalse(SharedPreferencesManager.getInstance(phone.app()).isFirstTime());
    }

    @Test
    public void singleSchoolAppRegistersItsOpenSchool() {
        phone.launch();
        makeSingleSchool(1);
        phone.launch();
        assertTrue(phone.top() instanceof MainActivity);
        assertTrue(phone.db().getUserFeedDao().load(1L).getSynced());
        assertEquals(6, phone.db().getFeedItemDao().count());
    }

    @Test
    public void singleSecureSchoolLogsInFirstAndBackingOutEnds() throws Exception {
        phone.launch();
        // Only feed 3 remains, so the single-school id points at a feed that asks for a login.
        phone.db().getFeedDao().deleteByKeyInTx(1L, 2L);
        makeSingleSchool(3);
        phone.launch();
        assertTrue(phone.top() instanceof LoginActivity);
        // Backing out of login must end the flow without auto-registration or any stored user
        // feed.
        phone.top().finish();
        phone.run();
        assertFalse(phone.top() instanceof AutoRegisterActivity);
        assertEquals(0, phone.db().getUserFeedDao().count());
        phone.launch();
        // A later launch with the right password must log in once on the server and fetch that
        // school's 1 item.
        logIn("secret");
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals(1, phone.serverState().getJSONObject("logins").length());
        assertEquals(1, phone.db().getFeedItemDao().count());
    }

    @Test
    public void refusedAutoRegistrationEnds() {
        phone.launch();
        phone.db().getFeedDao().deleteByKeyInTx(1L, 2L);
        // Feed 3 is rewritten with a false final flag, and as the only school it must then be
        // refused auto-registration.
        phone.db().getFeedDao().update(new Feed(3L, "St Anne's High", "", false));
        makeSingleSchool(3);
        phone.launch();
        assertFalse(phone.top() instanceof AutoRegisterActivity);
        assertEquals(0, phone.db().getUserFeedDao().count());
    }

    @Test
    public void loginTellsAnEmptyOrWrongEntryAndStoresTheUser() {
        // Row 2 leads to the login screen; an empty entry and a wrong password each show their own
        // message.
        phone.launch().tapRow(R.id.list_feed_choices, 2);
        phone.click(R.id.button_login);
        assertEquals("Enter your user name and password.", phone.<TextView>view(R.id.text_message).getText().toString());
        logIn("wrong");
        assertEquals("Wrong user name or password.", phone.<TextView>view(R.id.text_message).getText().toString());
        logIn("secret");
        assertTrue(phone.top() instanceof MainActivity);
        // After a successful login, the name and email returned for the user are kept in
        // preferences.
        assertEquals("Pat Parent", SharedPreferencesManager.getInstance(phone.app()).getUserName());
        assertEquals("pat@example.org", SharedPreferencesManager.getInstance(phone.app()).getUserEmail());
    }

    @Test
    public void followingRegistersAndUnfollowingDeregisters() throws Exception {
        phone.launch().tapRow(R.id.list_feed_choices, 0);
        assertTrue(phone.top() instanceof MainActivity);
        assertEquals(6, phone.db().getFeedItemDao().count());
        phone.click(R.id.button_user_feed);
        // The picker opened from the main screen shows the followed feed checked. Tapping it again
        // unfollows, which must remove the user feed, its items and the server registration.
        assertTrue(phone.<ListView>view(R.id.list_feed_choices).isItemChecked(0));
        phone.tapRow(R.id.list_feed_choices, 0);
        assertTrue(phone.top() instanceof FeedActivity);
        assertEquals(0, phone.db().getUserFeedDao().count() + phone.db().getFeedItemDao().count());
        assertEquals(0, phone.serverState().getJSONObject("registrations").length());
    }

    @Test
    public void imageUploadResultsShowToasts() {
        phone.launch().tapRow(R.id.list_feed_choices, 0);
        // Each result goes out as a local DATA_INTENT broadcast; run lets the receiver act before
        // the latest toast text is compared.
        for (String result : new String[]{DataService.SUCCESS, DataService.FAILED}) {
            LocalBroadcastManager.getInstance(phone.app()).sendBroadcast(new Intent("DATA_INTENT")
                    .putExtra(DataService.KIND, DataService.IMAGE_UPLOAD).putExtra(DataService.RESULT, result));
            phone.run();
            assertEquals(phone.app().getString(result.equals(DataService.SUCCESS) ? R.string.image_upload_success : R.string.image_upload_fail),
                    ShadowToast.getTextOfLatestToast());
        }
    }
}
