/*
 * Robolectric tests of MainActivity after a feed has been followed. They cover the tab strip with
 * its labels and unread badges, the per-tab lists, search, pull-to-refresh and mark-all. They also
 * cover the drawer's feed filter and buttons, keeping the current tab across recreation, and
 * applying a new language. All actions go through Phone, and results are read from the pager, the
 * tab views and each tab fragment's list.
 */
package com.d6.lib;

import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.SearchView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.d6.lib.activities.FeedActivity;
import com.d6.lib.activities.MainActivity;
import com.d6.lib.activities.ProfileActivity;
import com.d6.lib.activities.SettingsActivity;
import com.d6.lib.models.FeedItem;
import com.d6.lib.models.UserFeed;
import com.d6.lib.utils.SharedPreferencesManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    @Rule
    public Phone phone = new Phone();

    /**
     * Launches the app and taps the given rows of the feed chooser. For follow(0, 1) it taps row
     * 0, clicks button_user_feed, which opens FeedActivity, then taps row 1 on that screen's list.
     */
    private MainActivity follow(int... rows) {
        phone.launch();
        for (int row : rows) {
            phone.tapRow(R.id.list_feed_choices, row);
            if (row != rows[rows.length - 1]) {
                phone.click(R.id.button_user_feed);
            }
        }
        return phone.top();
    }

    /**
     * Reads the list inside the fragment that the main pager adapter holds for a tab, from
     * whichever main screen is on top.
     */
    private ListView list(int tab) {
        return (ListView) phone.<MainActivity>top().getMainPagerAdapter().getFragment(tab).getView().findViewById(android.R.id.list);
    }

    private void selectTab(int tab) {
        phone.<ViewPager>view(R.id.view_pager).setCurrentItem(tab);
        phone.run();
    }

    /**
     * The strip's first child holds one view per tab; in each, child 0 is the label and child 1
     * the unread badge.
     */
    private ViewGroup tab(int tab) {
        return (ViewGroup) ((ViewGroup) phone.<ViewGroup>view(R.id.tabs).getChildAt(0)).getChildAt(tab);
    }

    @Test
    public void tabsListEachKindWithUnreadCountsFromTheLandingTab() {
        MainActivity main = follow(0);
        // Following a feed lands on tab 1, the news tab, not on tab 0.
        assertEquals(1, phone.<ViewPager>view(R.id.view_pager).getCurrentItem());
        assertEquals("News", main.getSupportActionBar().getTitle());
        assertEquals(0xFF2E7D32, ((ColorDrawable) phone.view(R.id.tabs).getBackground()).getColor());
        // Tab 0's badge reads 6, matching the six items its list holds later in this test.
        assertEquals("6", ((TextView) tab(0).getChildAt(1)).getText().toString());
        assertEquals("Agenda", ((TextView) tab(2).getChildAt(0)).getText().toString());
        assertEquals("Sports day", ((FeedItem) list(1).getItemAtPosition(0)).getTitle());
        selectTab(3);
        // Selecting tab 3 clears its unread count, so its badge is hidden and the adapter reports
        // 0.
        assertEquals(View.GONE, tab(3).getChildAt(1).getVisibility());
        assertEquals(0, main.getMainPagerAdapter().getUnreadCount(3));
        assertEquals(1, list(3).getCount());
        assertEquals("homework", ((FeedItem) list(3).getItemAtPosition(0)).getType());
        selectTab(0);
        assertEquals(6, list(0).getCount());
        assertEquals("Class photos", ((FeedItem) list(0).getItemAtPosition(1)).getTitle());
    }

    @Test
    public void searchFiltersTheCurrentTabAndFollowsATabChange() {
        MainActivity main = follow(0);
        // The search view is a private field of MainActivity, so it is read by reflection.
        SearchView search = ReflectionHelpers.getField(main, "searchView");
        search.setQuery("term", false);
        // The query applies to the tab on screen: tab 1 has no match, and after switching, tab 0
        // is filtered too, down to one item.
        assertEquals(0, list(1).getCount());
        selectTab(0);
        assertEquals(1, list(0).getCount());
        assertEquals("Term dates", ((FeedItem) list(0).getItemAtPosition(0)).getTitle());
    }

    @Test
    public void pullToRefreshLoadsNewContentIntoTheLists() {
        MainActivity main = follow(0);
        // Deleting item 101 and resetting the feed's serial to 0 should make the refresh fetch it
        // again.
        phone.db().getFeedItemDao().deleteByKey(101L);
        UserFeed userFeed = phone.db().getUserFeedDao().load(1L);
        userFeed.setSerial(0L);
        phone.db().getUserFeedDao().update(userFeed);
        // Clears the session's cached entities, so the checks below read what the refresh wrote to
        // the tables.
        phone.db().clear();
        // Calls the refresh listener directly, as a pull gesture would.
        main.getRefreshListener().onRefresh();
        phone.run();
        assertNotNull(phone.db().getFeedItemDao().load(101L));
        assertEquals(1, list(1).getCount());
    }

    @Test
    public void markAllMarksEveryItemRead() {
        MainActivity main = follow(0);
        shadowOf(main).clickMenuItem(R.id.action_mark_all);
        phone.run();
        // Mark-all ends with a new main screen on top.
        assertNotSame(main, phone.top());
        for (FeedItem item : phone.db().getFeedItemDao().loadAll()) {
            assertTrue(item.getRead());
        }
    }

    @Test
    public void drawerFeedShowsThatFeedAloneAndHomeAllAgain() {
        // Follows the first two feeds, then picks the second drawer row to show feed 2 only.
        follow(0, 1);
        phone.tapRow(R.id.feeds, 1);
        assertEquals(1, list(3).getCount());
        assertEquals(2, ((FeedItem) list(3).getItemAtPosition(0)).getUserFeedId());
        // While one feed is shown, the advert is hidden and the choice is stored as the selected
        // feed id.
        assertEquals(View.GONE, phone.view(R.id.advert).getVisibility());
        assertEquals(2, SharedPreferencesManager.getInstance(phone.app()).getSelectedFeedId());
        // Home shows all feeds again: tab 0 then lists 8 items and the advert returns.
        phone.click(R.id.button_home);
        selectTab(0);
        assertEquals(8, list(0).getCount());
        assertEquals(View.VISIBLE, phone.view(R.id.advert).getVisibility());
    }

    @Test
    public void drawerButtonsOpenFeedsSettingsLinkAndAccount() {
        MainActivity main = follow(0);
        phone.click(R.id.button_user_feed);
        assertTrue(phone.top() instanceof FeedActivity);
        phone.top().finish();
        // run() after finish lets Phone destroy FeedActivity and resume the main screen before the
        // next click.
        phone.run().click(R.id.button_d6_link);
        assertEquals("http://greenfield.example.org/", phone.opened.get(0));
        phone.click(R.id.account_button);
        assertTrue(phone.top() instanceof ProfileActivity);
        phone.top().finish();
        phone.run().click(R.id.button_settings);
        assertTrue(phone.top() instanceof SettingsActivity);
        // Picks language choice 1 in the spinner; saving stores it and brings up a new main
        // screen.
        phone.<android.widget.Spinner>view(R.id.spinner_language).setSelection(1);
        phone.click(R.id.button_save);
        assertEquals(1, SharedPreferencesManager.getInstance(phone.app()).getLanguageChoice());
        assertTrue(phone.top() instanceof MainActivity);
        assertNotSame(main, phone.top());
    }

    @Test
    public void theTabSurvivesASavedAndRestoredState() {
        follow(0);
        selectTab(4);
        // Recreation saves and restores the activity's state, so the pager must come back on tab
        // 4.
        phone.controller().recreate();
        phone.run();
        assertEquals(4, phone.<ViewPager>view(R.id.view_pager).getCurrentItem());
    }

    @Test
    public void refreshAppliesTheChosenLanguage() {
        MainActivity main = follow(0);
        SharedPreferencesManager.getInstance(phone.app()).setLanguageChoice(1);
        // refresh applies the stored choice to both the default Locale and the app's resource
        // configuration, and replaces the main screen.
        main.refresh();
        phone.run();
        assertEquals("fr", Locale.getDefault().getLanguage());
        assertEquals("fr", phone.app().getResources().getConfiguration().locale.getLanguage());
        assertNotSame(main, phone.top());
    }
}
