/*
 * Holds seven FeedItemListFragment tabs in a fixed order. Parallel arrays give each tab its string
 * key, fallback resource and unread count. Unread counts come from querying each tab type's unread
 * items under the current add-on SQL, at construction and whenever setAddOn replaces that filter.
 * The fragments read the same add-on through getAddOn when they load.
 */
package com.d6.lib.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.d6.lib.D6CommunicatorApplication;
import com.d6.lib.R;
import com.d6.lib.daos.DaoSession;
import com.d6.lib.fragments.ContactFragment;
import com.d6.lib.fragments.EventFragment;
import com.d6.lib.fragments.FeedItemListFragment;
import com.d6.lib.fragments.HomeworkFragment;
import com.d6.lib.fragments.LiveFeedFragment;
import com.d6.lib.fragments.MultimediaFragment;
import com.d6.lib.fragments.NewsFragment;
import com.d6.lib.fragments.ResourceFragment;
import com.d6.lib.models.Settings;

/**
 * The main screen's tabs. A tab's name is the feed's own string where the server gave one, else
 * the app's; the add-on SQL limits every tab's items (to one feed).
 */
public class MainPagerAdapter extends FragmentPagerAdapter {
    /**
     * NAME_KEYS, NAMES and fragments are indexed by tab position and must keep the same length and
     * order; position 3, for example, is HomeworkFragment with key "tab_homework".
     */
    private static final String[] NAME_KEYS = {"tab_feed", "tab_news", "tab_calendar", "tab_homework",
            "tab_resources", "tab_gallery", "tab_contacts"};
    private static final int[] NAMES = {R.string.tab_feed, R.string.tab_news, R.string.tab_calendar,
            R.string.tab_homework, R.string.tab_resources, R.string.tab_gallery, R.string.tab_contacts};

    private final FeedItemListFragment[] fragments = {new LiveFeedFragment(), new NewsFragment(), new EventFragment(),
            new HomeworkFragment(), new ResourceFragment(), new MultimediaFragment(), new ContactFragment()};
    private final int[] unreadCounts = new int[fragments.length];
    private final Context context;
    private final DaoSession daoSession;
    private final D6CommunicatorApplication application;
    /**
     * The add-on is appended raw to each query's WHERE clause after the type and read conditions,
     * so a non-empty value must continue that condition, for example by starting with AND; empty
     * adds nothing.
     */
    private String addOn = "";

    public MainPagerAdapter(FragmentManager fragmentManager, Context context, Settings settings, DaoSession daoSession,
                            D6CommunicatorApplication application) {
        super(fragmentManager);
        this.context = context;
        this.daoSession = daoSession;
        this.application = application;
        countUnread();
    }

    private void countUnread() {
        for (int i = 0; i < fragments.length; i++) {
            // Each count is the size of the full unread result list for that tab's type.
            unreadCounts[i] = FeedItemListFragment.query(daoSession, fragments[i].getType(), addOn, true).size();
        }
    }

    @Override
    public Fragment getItem(int position) {
        return fragments[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // a restored screen shows the fragments its FragmentManager kept
        fragments[position] = (FeedItemListFragment) super.instantiateItem(container, position);
        return fragments[position];
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return getName(position);
    }

    public String getFragmentName(int position) {
        return fragments[position].getClass().getName();
    }

    public String getName(int position) {
        // A string the server sent under the key wins; otherwise the app's resource string is
        // used.
        if (application.hasString(NAME_KEYS[position])) {
            return application.getString(NAME_KEYS[position]);
        }
        return context.getString(NAMES[position]);
    }

    public Fragment getFragment(int position) {
        return fragments[position];
    }

    public int getUnreadCount(int position) {
        return unreadCounts[position];
    }

    public void clearUnreadCount(int position) {
        // Resets only the number held here; the items stay unread in the database and are counted
        // again on the next setAddOn.
        unreadCounts[position] = 0;
    }

    public String getAddOn() {
        return addOn;
    }

    public void setAddOn(String addOn) {
        this.addOn = addOn;
        countUnread();
        // Counts are recomputed before the pager is notified, so tab titles or badges redrawn from
        // the notification see the new numbers.
        notifyDataSetChanged();
    }
}
