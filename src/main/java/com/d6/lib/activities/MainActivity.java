/*
 * Runs the main screen: a tab pager of content fragments, a navigation drawer listing the user's
 * feeds, and handlers for data-service broadcasts and event-bus events. onCreate registers with
 * the event bus. When exactly one feed is active it loads that feed's client settings, and when
 * none is active it sends the user to FeedActivity. It then starts a content download unless one
 * is already running, themes the action bar and builds the drawer and pager. Choosing a feed,
 * pressing home, returning OK from settings or marking all items read each restart the screen with
 * finish() and startActivity, so the new state is read again in onCreate. The isLoading field is
 * kept in step with the static DataService.isDownloadingContent flag so that the same download is
 * not requested twice.
 */
package com.d6.lib.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.SearchView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.d6.lib.D6CommunicatorApplication;
import com.d6.lib.R;
import com.d6.lib.adapters.FeedListAdapter;
import com.d6.lib.adapters.MainPagerAdapter;
import com.d6.lib.ads.AdConfigCache;
import com.d6.lib.daos.DaoSession;
import com.d6.lib.daos.UserFeedDao;
import com.d6.lib.event.ContentLoadedEvent;
import com.d6.lib.event.FeedSettingsLoadedEvent;
import com.d6.lib.event.SponsoredAdsLoadedEvent;
import com.d6.lib.event.SponsoredBannerClickEvent;
import com.d6.lib.fragments.ContactFragment;
import com.d6.lib.fragments.EventFragment;
import com.d6.lib.fragments.HomeworkFragment;
import com.d6.lib.fragments.LiveFeedFragment;
import com.d6.lib.fragments.MultimediaFragment;
import com.d6.lib.fragments.NewsFragment;
import com.d6.lib.fragments.ResourceFragment;
import com.d6.lib.fragments.Searchable;
import com.d6.lib.models.FeedItem;
import com.d6.lib.models.Settings;
import com.d6.lib.models.UserFeed;
import com.d6.lib.receivers.DataServiceBroadcastReceiver;
import com.d6.lib.receivers.ImageUploadBroadcastListener;
import com.d6.lib.services.DataService;
import com.d6.lib.services.DataServiceHelper;
import com.d6.lib.utils.D6Util;
import com.d6.lib.utils.Lang;
import com.d6.lib.utils.Reskin;
import com.d6.lib.utils.SharedPreferencesManager;
import com.d6.lib.utils.TypeFaces;
import com.d6.lib.views.PagerSlidingTabStrip;
import com.d6.lib.views.TabViewPager;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.squareup.otto.Subscribe;

import em.app.tracker.EmTracker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

public class MainActivity extends ActionBarActivity {
    private final String TAG = "MAINACTIVITY";

    /**
     * Set by refresh() just before it restarts the activity. Because it is static, it keeps its
     * value across new instances in the same process, so once it is true later refresh() calls
     * only apply the locale.
     */
    private static boolean refresh = false;
    private static boolean successFlag = false;
    /**
     * Carried through saved instance state under "LOADED_CONTENT" and restored in both onCreate
     * and onRestoreInstanceState.
     */
    private boolean loadedContent = false;
    /**
     * Set to true by loadContent, resynced from DataService.isDownloadingContent in onStart and
     * onResume, and saved under "IS_LOADING"; it is exposed through isLoading().
     */
    private boolean isLoading = false;

    private D6CommunicatorApplication application;
    private MainPagerAdapter mainPagerAdapter;
    private SharedPreferencesManager sharedPreferencesManager;
    private DataServiceBroadcastReceiver dataServiceBroadcastReceiver;
    private DaoSession daoSession;
    private Settings settings;

    //Ads
    private ImageView advert;

    //Slide out menu
    private LinearLayout listFeedContainer;
    private LinearLayout buttonFollow, buttonUserFeed, buttonSettings, buttonLogout, buttonD6Link, buttonHome;
    private LinearLayout accountContainer, buttonAccount;
    private boolean userFeedExpand = false;

    private SlidingMenu slidingMenu;
    private ListView userFeedsList;
    private FeedListAdapter feedListAdapter;
    private SearchView searchView;

    private ViewPager viewPager;
    private PagerSlidingTabStrip tabPageIndicator;
    private ProgressDialog progressDialog;
    private SwipeRefreshLayout.OnRefreshListener refreshListener;

    //Navigation Drawer
    private DrawerLayout mDrawerLayout;
    private ScrollView mScrollView;
    private ActionBarDrawerToggle mDrawerToggle;

    /**
     * Returns null until initViewPager has run near the end of onCreate.
     */
    public MainPagerAdapter getMainPagerAdapter() {
        return mainPagerAdapter;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        EmTracker.getInstance(getApplicationContext(), "com.d6", "school-communicator", "MainActivity", "YOUR_TRACKER_APP_ID", false).getTracker();

        setContentView(R.layout.activity_main_drawer);
        // Fixes the orientation so that tilting the device does not rotate it, which also avoids a
        // rotation-driven restart of this activity.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
        // Matched by the unregister call in onDestroy; from here on the @Subscribe handlers may
        // run.
        D6Util.getInstance().getEventBus().register(this);
        viewPager = (TabViewPager) findViewById(R.id.view_pager);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Kept so that onDrawerOpened can scroll the drawer's contents back to the top.
        mScrollView = (ScrollView) mDrawerLayout.findViewById(R.id.side_menu_scroll);

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.side_menu_selector, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Each time the drawer opens, its scroll view jumps back to the first entry
                // instead of keeping the last scroll position.
                mScrollView.scrollTo(0,0);
            }
        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        // Brings the toggle's indicator into line with the drawer's current open or closed state.
        mDrawerToggle.syncState();

        sharedPreferencesManager = SharedPreferencesManager.getInstance(getApplicationContext());

        // Created here but registered only in onStart and unregistered in onStop; initViewPager
        // attaches its image-upload listener.
        dataServiceBroadcastReceiver = new DataServiceBroadcastReceiver();

        application = (D6CommunicatorApplication) getApplication();

        daoSession = ((D6CommunicatorApplication) getApplication()).getDaoSession();

        advert = (ImageView) findViewById(R.id.advert);


        /*
        * If only one active feed in database, then load its settings.
        * */
        if (daoSession.getUserFeedDao().queryBuilder().where(UserFeedDao.Properties.Active.eq(true)).list().size() == 1) {
                // Exactly one active feed: load that feed's settings first, so the settings read
                // further down give the title, colour and ad visibility of that feed. The query is
                // run a second time here to fetch the row.
                application.loadClientSettings(daoSession.getUserFeedDao().queryBuilder().where(UserFeedDao.Properties.Active.eq(true)).list().get(0).getIdentifier());
        }

        // Restores the flag and tab index written by onSaveInstanceState when the activity is
        // being recreated.
        if (savedInstanceState != null) {
            loadedContent = savedInstanceState.getBoolean("LOADED_CONTENT");
            viewPager.setCurrentItem(savedInstanceState.getInt("TAB_NUMBER"));
        }

        // No active feed: open feed selection and close this screen. finish() only schedules the
        // close, so the rest of onCreate still runs on this instance.
        if (daoSession.getUserFeedDao().queryBuilder().where(UserFeedDao.Properties.Active.eq(true)).list().size() == 0) {
            Intent intent = new Intent(getApplicationContext(), FeedActivity.class);
            startActivity(intent);
            finish();
        } else {
            // Starts a download only when neither this instance nor the service reports one
            // already in progress, so two download requests are not issued.
            if (!isLoading && !DataService.isDownloadingContent) {
                loadContent();
            }
        }

        // Read after any loadClientSettings call above, so it reflects the feed that was just
        // chosen.
        settings = application.getApplicationSettings();
        if(!settings.getAdsEnabled())
            advert.setVisibility(View.GONE);

        // Color.parseColor throws IllegalArgumentException if the settings colour string cannot be
        // parsed.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(settings.getColor())));

        // An identifier of 0 is the combined home view (the home button loads settings 0L), which
        // shows the app name. Any other value shows the title of the Feed row with that id.
        if (settings.getIdentifier() == 0L) {
            getSupportActionBar().setTitle(settings.getAppName());
        } else {
            getSupportActionBar().setTitle(daoSession.getFeedDao().load(settings.getIdentifier()).getTitle());
        }

        // Requests ads for the two placement keys "mobile" and "grey_block".
        DataServiceHelper.getInstance(getApplicationContext()).loadAds("mobile");
        DataServiceHelper.getInstance(getApplicationContext()).loadAds("grey_block");

        // Handed out through getRefreshListener. A pull-to-refresh is ignored while the service is
        // already downloading.
        refreshListener = new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                Log.i(TAG, "Loading content");
                if (!DataService.isDownloadingContent) {
                    loadContent();
                }
            }
        };

        // The drawer is built before the pager. Both read the settings field that was set above.
        configureDrawerMenu();
        initViewPager();
    }

    /**
     * Scans the adapter's pages for one whose fragment class name equals classname and returns its
     * index, or -1 if there is none. For example, with pages [LiveFeedFragment, NewsFragment], the
     * name of NewsFragment gives 1.
     */
    private int getNamedTab(String classname) {
        for (int i = 0; i < viewPager.getAdapter().getCount(); i++) {
            if (((MainPagerAdapter) viewPager.getAdapter()).getFragmentName(i).equals(classname)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Builds the pager adapter, styles the tab strip, selects the landing tab, and wires page
     * changes, image-upload toasts and the per-feed SQL filter. It needs the settings and
     * daoSession fields to be set beforehand.
     */
    private void initViewPager() {
        mainPagerAdapter = new MainPagerAdapter(getSupportFragmentManager(),
                getApplicationContext(),
                ((D6CommunicatorApplication) getApplication()).getApplicationSettings(),
                daoSession, application);
        viewPager.setAdapter(mainPagerAdapter);

        tabPageIndicator = (PagerSlidingTabStrip) findViewById(R.id.tabs);
        tabPageIndicator.setShouldExpand(false);
        tabPageIndicator.setTextColor(getResources().getColor(R.color.dark_grey));

        // This background is replaced by the call further down that uses the settings colour, and
        // the dark_grey text colour is likewise replaced by light_grey.
        tabPageIndicator.setBackgroundColor(Color.parseColor(Reskin.colorResource));
        tabPageIndicator.setIndicatorColor(getResources().getColor(R.color.white));
        tabPageIndicator.setIndicatorColorResource(R.color.white);
        tabPageIndicator.setDividerColorResource(R.color.transparent);

        // The strip is as wide as the whole screen in pixels and as tall as the theme's
        // actionBarSize. The indicator is a tenth of that height with integer division: a 168 px
        // bar gives a 16 px indicator.
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        int width = metrics.widthPixels;
        TypedValue tv = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true);
        int actionBarHeight = getResources().getDimensionPixelSize(tv.resourceId);

        LinearLayout.LayoutParams tabParams = new LinearLayout.LayoutParams(width, actionBarHeight);
        tabPageIndicator.setTextColor(getResources().getColor(R.color.light_grey));
        tabPageIndicator.setIndicatorHeight(actionBarHeight / 10);
        tabPageIndicator.setLayoutParams(tabParams);
        tabPageIndicator.setUnderlineHeight(2);
        tabPageIndicator.setBackgroundColor(Color.parseColor(settings.getColor()));
        // Binds the strip to the pager. Tab views exist only after this call, and setTabs and the
        // label recolouring below rely on that.
        tabPageIndicator.setViewPager(viewPager);

        // Maps the landing-screen setting to a fragment class. Every check runs on its own, and a
        // value that matches none of them leaves the pager on its current page.
        if (settings.getDefaultLandingScreen().equals("feed")) {
            viewPager.setCurrentItem(getNamedTab(LiveFeedFragment.class.getName()));
        }
        if (settings.getDefaultLandingScreen().equals("news")) {
            viewPager.setCurrentItem(getNamedTab(NewsFragment.class.getName()));
        }
        if (settings.getDefaultLandingScreen().equals("calendar")) {
            viewPager.setCurrentItem(getNamedTab(EventFragment.class.getName()));
        }
        if (settings.getDefaultLandingScreen().equals("gallery")) {
            viewPager.setCurrentItem(getNamedTab(MultimediaFragment.class.getName()));
        }
        if (settings.getDefaultLandingScreen().equals("resources")) {
            viewPager.setCurrentItem(getNamedTab(ResourceFragment.class.getName()));
        }
        if (settings.getDefaultLandingScreen().equals("homework")) {
            viewPager.setCurrentItem(getNamedTab(HomeworkFragment.class.getName()));
        }
        if (settings.getDefaultLandingScreen().equals("contacts")) {
            viewPager.setCurrentItem(getNamedTab(ContactFragment.class.getName()));
        }

        // The action bar shows the name of the selected tab; onPageSelected keeps it updated after
        // this.
        getSupportActionBar().setTitle(mainPagerAdapter.getName(viewPager.getCurrentItem()));

        tabPageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            @Override
            public void onPageSelected(int i) {

                // Recolours the tab labels and clears the unread badge for the page now shown.
                setTabs(i);

                // The switch holds only a default branch, so every page selection applies the
                // search query and updates the title.
                switch (i) {
                    default:
                        // Re-apply the current search query to the newly selected fragment.
                        if ((searchView != null) && (searchView.getQuery() != null)) {
                            if (mainPagerAdapter != null) {
                                if (mainPagerAdapter.getFragment(viewPager.getCurrentItem()) instanceof Searchable) {
                                    Searchable searchableFragment = (Searchable) mainPagerAdapter.getFragment(viewPager.getCurrentItem());
                                    searchableFragment.search(searchView.getQuery().toString());
                                }
                            }
                        }
                        getSupportActionBar().setTitle(mainPagerAdapter.getName(viewPager.getCurrentItem()));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }

        });

        // These toasts appear only while the receiver is registered, between onStart and onStop.
        dataServiceBroadcastReceiver.setImageUploadBroadcastListener(new ImageUploadBroadcastListener() {
            @Override
            public void onSuccess() {
                Toast.makeText(getApplicationContext(), getString(R.string.image_upload_success), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailed() {
                Toast.makeText(getApplicationContext(), getString(R.string.image_upload_fail), Toast.LENGTH_SHORT).show();
            }
        });


        // With a specific feed selected, the adapter receives an SQL fragment limiting rows to
        // that feed; for identifier 42 it is "AND USER_FEED_ID = 42". The stored id -1 means no
        // single feed, and the home button checks for that value.
        if (settings.getIdentifier() != 0L) {
            mainPagerAdapter.setAddOn("AND USER_FEED_ID = " + settings.getIdentifier());
            sharedPreferencesManager.setSelectedFeedId(settings.getIdentifier());
        } else {
            mainPagerAdapter.setAddOn("");
            sharedPreferencesManager.setSelectedFeedId(-1L);
        }

        ((TextView) ((RelativeLayout) ((LinearLayout) tabPageIndicator.getChildAt(0)).getChildAt(0)).getChildAt(0)).setTextColor(getResources().getColor(R.color.white));



    }

    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the registration in onStart, so broadcasts are not delivered while the screen
        // is stopped.
        LocalBroadcastManager.getInstance(getApplicationContext()).unregisterReceiver(dataServiceBroadcastReceiver);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // A download may have started or ended while the screen was stopped, so the local flag is
        // taken again from the service's static flag.
        isLoading = DataService.isDownloadingContent;
        // Listens only for local broadcasts with the action "DATA_INTENT".
        LocalBroadcastManager.getInstance(getApplicationContext()).registerReceiver(dataServiceBroadcastReceiver, new IntentFilter("DATA_INTENT"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        isLoading = DataService.isDownloadingContent;
    }

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy so that no bus event reaches a destroyed activity.
        D6Util.getInstance().getEventBus().unregister(this);
        super.onDestroy();
    }

    /**
     * Applies the stored language choice as the default Locale and to the application resources,
     * then restarts the activity, but only on the first call.
     */
    public void refresh() {
        // The Locale is built from the stored choice after Lang.encodeLang converts it.
        Locale locale = new Locale(Lang.encodeLang(SharedPreferencesManager.getInstance(getApplicationContext()).getLanguageChoice()));
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        // The new Configuration carries only the locale; it replaces the resources' configuration
        // together with the current display metrics.
        getApplicationContext().getResources().updateConfiguration(config, getApplicationContext().getResources().getDisplayMetrics());
        if (!refresh) {
            refresh = true;
            Intent i = new Intent(this, MainActivity.class);
            startActivity(i);
            finish();
        }
    }

    /**
     * Opens the settings' app URL with ACTION_VIEW, so the system picks an app able to show it.
     */
    private void toD6Link() {
        String url = settings.getAppUrl();
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(url));
        startActivity(i);
    }

    /**
     * Builds a SlidingMenu side menu with the same entries and listeners as configureDrawerMenu,
     * but from the view_side_menu layout. The fields it assigns are shared with the drawer.
     */
    private void setUpSideMenu() {
        slidingMenu = new SlidingMenu(this, 1);
        slidingMenu.setMode(0);
        slidingMenu.setTouchModeAbove(0);
        slidingMenu.setBehindOffsetRes(R.dimen.side_menu_offset);
        slidingMenu.setFadeDegree(.35f);
        slidingMenu.setShadowDrawable(R.drawable.side_menu_shadow);
        slidingMenu.setShadowWidthRes(R.dimen.side_menu_shadow_width);

        slidingMenu.setMenu(R.layout.view_side_menu);
        View menu = slidingMenu.getMenu();

        listFeedContainer = (LinearLayout) menu.findViewById(R.id.list_feeds);
        userFeedsList = null;
        feedListAdapter = null;

        userFeedsList = new ListView(getApplicationContext());
        userFeedsList.setDivider(null);
        feedListAdapter = new FeedListAdapter(((D6CommunicatorApplication)
                getApplication()).getDaoSession(), getApplicationContext());
        userFeedsList.setAdapter(feedListAdapter);
        // Puts the list at child index 7 of the container. ViewGroup.addView throws
        // IndexOutOfBoundsException if the container has fewer than 7 children.
        listFeedContainer.addView(userFeedsList, 7);
        userFeedsList.measure(0, 0);
        ViewGroup.LayoutParams params = userFeedsList.getLayoutParams();
        // The list height is fixed from row counts rather than measured: 150 px per feed row and
        // 450 px per ad row. With 4 rows of which 1 is an ad, that is 3 × 150 + 450 = 900 px.
        int nonAdCount = feedListAdapter.getCount() - feedListAdapter.getAdCount();
        params.height = nonAdCount * 150 + feedListAdapter.getAdCount() * 450;
        userFeedsList.setLayoutParams(params);
        userFeedsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter's row id is used as the feed identifier. After that feed's settings
                // are loaded, the current intent is restarted so that onCreate rebuilds everything
                // with them.
                application.loadClientSettings(l);
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });

        ImageView companyLogo = (ImageView) menu.findViewById(R.id.company_logo);
        companyLogo.setImageDrawable(settings.getLogoDrawable(getResources()));

        buttonFollow = (LinearLayout) menu.findViewById(R.id.button_follow);
        buttonUserFeed = (LinearLayout) menu.findViewById(R.id.button_user_feed);
        buttonSettings = (LinearLayout) menu.findViewById(R.id.button_settings);
        buttonD6Link = (LinearLayout) menu.findViewById(R.id.button_d6_link);
        buttonHome = (LinearLayout) menu.findViewById(R.id.button_home);

        accountContainer = (LinearLayout) menu.findViewById(R.id.account_container);
        buttonAccount = (LinearLayout) menu.findViewById(R.id.account_button);
        TextView userName = (TextView) menu.findViewById(R.id.user_name);
        final SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance(getApplicationContext());
        userName.setText(sharedPreferencesManager.getUserName());
        userName.setTextColor(Color.parseColor(settings.getColor()));

        ((TextView) buttonFollow.getChildAt(1)).setTypeface(TypeFaces.get(getApplicationContext(), "Roboto/ROBOTO-REGULAR.TTF"), Typeface.BOLD);
        ((TextView) buttonUserFeed.getChildAt(1)).setTypeface(TypeFaces.get(getApplicationContext(), "Roboto/ROBOTO-REGULAR.TTF"), Typeface.BOLD);
        ((TextView) buttonSettings.getChildAt(1)).setTypeface(TypeFaces.get(getApplicationContext(), "Roboto/ROBOTO-REGULAR.TTF"), Typeface.BOLD);
        ((TextView) buttonD6Link.getChildAt(1)).setTypeface(TypeFaces.get(getApplicationContext(), "Roboto/ROBOTO-REGULAR.TTF"), Typeface.BOLD);
        ((TextView) accountContainer.getChildAt(0)).setTypeface(TypeFaces.get(getApplicationContext(), "Roboto/ROBOTO-REGULAR.TTF"), Typeface.BOLD);

        buttonHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Does something only when a single feed is selected. In the home view the stored
                // id is already -1, so pressing it there does nothing.
                if (sharedPreferencesManager.getSelectedFeedId() != -1) {
                    application.loadClientSettings(0L);
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }
            }
        });

        buttonUserFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), FeedActivity.class);
                startActivity(intent);
            }
        });

        buttonSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                startActivityForResult(intent, 1);
            }
        });
        ((TextView) buttonD6Link.getChildAt(1)).setText(settings.getAppUrl().replace("http://", "").replace("/", ""));
        buttonD6Link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toD6Link();
            }
        });

        buttonAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                startActivity(intent);
            }
        });

        // When client feeds are turned off in settings, the entry for managing feeds is hidden.
        if (!settings.getClientsEnabled()) {
            buttonUserFeed.setVisibility(View.GONE);
        }
    }

    /**
     * Wires the drawer's feed list and buttons from views in the layout. It runs in onCreate and
     * again on every SponsoredAdsLoadedEvent, each time creating a new adapter, recomputing the
     * list height and setting all listeners again.
     */
    private void configureDrawerMenu() {

        listFeedContainer = (LinearLayout) mDrawerLayout.findViewById(R.id.dm_list_feeds);
        userFeedsList = null;
        feedListAdapter = null;


        // Unlike setUpSideMenu, the list comes from the layout, so the same view is reused on each
        // call.
        userFeedsList = (ListView) mDrawerLayout.findViewById(R.id.feeds);

        userFeedsList.setDivider(null);

        feedListAdapter = new FeedListAdapter(((D6CommunicatorApplication)
                getApplication()).getDaoSession(), getApplicationContext());

        userFeedsList.setAdapter(feedListAdapter);

        userFeedsList.measure(0, 0);
        ViewGroup.LayoutParams params = userFeedsList.getLayoutParams();
        int nonAdCount = feedListAdapter.getCount() - feedListAdapter.getAdCount();

        // Row heights are 65 dp for a feed row and 120 dp for an ad row, converted to pixels. At
        // density 2.0 these are 130 and 240 px, so 4 rows with 1 ad give 3 × 130 + 240 = 630 px.
        int height_na = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 65, getResources().getDisplayMetrics());
        int height_wa = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());

        // The height is set explicitly so that every feed and ad row fits in the list without it
        // scrolling on its own.
        params.height = (nonAdCount * height_na) + (feedListAdapter.getAdCount() * height_wa);
        userFeedsList.setLayoutParams(params);
        userFeedsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                application.loadClientSettings(l);
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        });
       // Keeps the list from taking focus when the drawer opens.
       userFeedsList.setFocusable(false);
        ImageView companyLogo = (ImageView) mDrawerLayout.findViewById(R.id.company_logo);
        companyLogo.setImageDrawable(settings.getLogoDrawable(getResources()));

        buttonFollow = (LinearLayout) mDrawerLayout.findViewById(R.id.button_follow);
        buttonUserFeed = (LinearLayout) mDrawerLayout.findViewById(R.id.button_user_feed);
        buttonSettings = (LinearLayout) mDrawerLayout.findViewById(R.id.button_settings);
        buttonD6Link = (LinearLayout) mDrawerLayout.findViewById(R.id.button_d6_link);
        buttonHome = (LinearLayout) mDrawerLayout.findViewById(R.id.button_home);

        accountContainer = (LinearLayout) mDrawerLayout.findViewById(R.id.account_container);
        buttonAccount = (LinearLayout) mDrawerLayout.findViewById(R.id.account_button);
        TextView userName = (TextView) mDrawerLayout.findViewById(R.id.user_name);
        final SharedPreferencesManager sharedPreferencesManager = SharedPreferencesManager.getInstance(getApplicationContext());
        userName.setText(sharedPreferencesManager.getUserName());
        userName.setTextColor(Color.parseColor(settings.getColor()));

        ((TextView) buttonFollow.getChildAt(1)).setTypeface(TypeFaces.get(getApplicationContext(), "Roboto/ROBOTO-REGULAR.TTF"), Typeface.BOLD);
        ((TextView) buttonUserFeed.getChildAt(1)).setTypeface(TypeFaces.get(getApplicationContext(), "Roboto/ROBOTO-REGULAR.TTF"), Typeface.BOLD);
        ((TextView) buttonSettings.getChildAt(1)).setTypeface(TypeFaces.get(getApplicationContext(), "Roboto/ROBOTO-REGULAR.TTF"), Typeface.BOLD);
        ((TextView) buttonD6Link.getChildAt(1)).setTypeface(TypeFaces.get(getApplicationContext(), "Roboto/ROBOTO-REGULAR.TTF"), Typeface.BOLD);
        ((TextView) accountContainer.getChildAt(0)).setTypeface(TypeFaces.get(getApplicationContext(), "Roboto/ROBOTO-REGULAR.TTF"), Typeface.BOLD);

        buttonHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches to the combined home view (settings 0L). The ads flag is then
                // recomputed as true if any active feed's stored Settings has ads enabled, and
                // feeds with no Settings row count as disabled. For two active feeds where only
                // one has ads, enabled becomes true.
                if (sharedPreferencesManager.getSelectedFeedId() != -1) {
                    application.loadClientSettings(0L);
                    // This local variable hides the settings field within the handler; the field
                    // itself is not changed here.
                    Settings settings;
                    List<UserFeed> userFeedList = new ArrayList<>(daoSession.getUserFeedDao().queryBuilder().where(UserFeedDao.Properties.Active.eq(true)).list());
                    boolean enabled = false;
                    for(UserFeed item : userFeedList) {
                        settings = daoSession.getSettingsDao().load(item.getIdentifier());
                        if(settings != null && settings.getAdsEnabled())
                           enabled = true;
                    }
                    // The flag is written to the application's settings object, which the
                    // restarted activity reads in onCreate to decide whether the advert is shown.
                    application.getApplicationSettings().setAdsEnabled(enabled);
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                }
            }
        });

        buttonUserFeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), FeedActivity.class);
                startActivity(intent);
            }
        });

        buttonSettings.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), SettingsActivity.class);
                // Request code 1 is what onActivityResult checks to restart after settings change.
                startActivityForResult(intent, 1);
            }
        });
        ((TextView) buttonD6Link.getChildAt(1)).setText(settings.getAppUrl().replace("http://", "").replace("/", ""));
        buttonD6Link.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toD6Link();
            }
        });

        buttonAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
                startActivity(intent);
            }
        });

        // Same rule as in setUpSideMenu: the feed-management entry is hidden when client feeds are
        // disabled.
        if (!settings.getClientsEnabled()) {
            buttonUserFeed.setVisibility(View.GONE);
        }
    }

    /**
     * Null until onCreate has assigned the listener.
     */
    public SwipeRefreshLayout.OnRefreshListener getRefreshListener() {
        return refreshListener;
    }

    public boolean isLoading() {
        return isLoading;
    }

    /**
     * Sends every UserFeed row to the data service, not only the active ones. It then marks this
     * screen as loading and clears the application's loading flag.
     */
    private void loadContent() {
        DataServiceHelper.getInstance(getApplicationContext()).loadAllContent(new ArrayList<>(((D6CommunicatorApplication) getApplication()).getDaoSession().getUserFeedDao().queryBuilder().list()));
        isLoading = true;
        application.setLoading(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // "IS_LOADING" is read back only in onRestoreInstanceState; onCreate reads just the other
        // two keys.
        outState.putBoolean("IS_LOADING", isLoading);
        outState.putBoolean("LOADED_CONTENT", loadedContent);
        outState.putInt("TAB_NUMBER", viewPager.getCurrentItem());

        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // onRestoreInstanceState runs after onStart, so this saved value replaces the one onStart
        // took from the service until onResume resyncs it.
        isLoading = savedInstanceState.getBoolean("IS_LOADING");
        loadedContent = savedInstanceState.getBoolean("LOADED_CONTENT");
        viewPager.setCurrentItem(savedInstanceState.getInt("TAB_NUMBER"));
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);

        //Hook up the SearchView
        MenuItem searchItem = menu.findItem(R.id.action_search);
        // Tapping search turns off the default home-as-up display. Returning false lets the usual
        // handling, such as expanding the view, go ahead.
        searchItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                getSupportActionBar().setDefaultDisplayHomeAsUpEnabled(false);
                return false;
            }
        });

        // Stored so that onPageSelected can apply the current query to whichever page is selected.
        searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves the submit to SearchView's default handling; filtering
                // already happens on each text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change in the text is passed at once to the current page's fragment if it
                // implements Searchable. The result is true only when a fragment received it.
                boolean handled = false;
                if (mainPagerAdapter != null) {

                    if (mainPagerAdapter.getFragment(viewPager.getCurrentItem()) instanceof Searchable) {
                        Searchable searchableFragment = (Searchable) mainPagerAdapter.getFragment(viewPager.getCurrentItem());
                        searchableFragment.search(newText);
                        handled = true;
                    }
                }
                return handled;
            }
        });

        return super.onCreateOptionsMenu(menu);
    }

    /*
    * "Mark all" sets every feed item read and restarts the activity.
    * */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;


        // The drawer toggle handles the home/drawer button first. Only items it does not use reach
        // the mark-all check and super.
        if(!mDrawerToggle.onOptionsItemSelected(item)) {

            // The first condition adds nothing: an item whose id is action_mark_all cannot also be
            // android.R.id.home.
            if (item.getItemId() != android.R.id.home && item.getItemId() == R.id.action_mark_all) {
                ArrayList<FeedItem> feedItems = new ArrayList<FeedItem>();
                // Loads every FeedItem row and marks each one read. updateInTx writes them all in
                // one transaction, and then the screen restarts so the unread counts are
                // recalculated.
                feedItems.addAll(daoSession.getFeedItemDao().loadAll());

                ArrayList<FeedItem> updatedFeeds = new ArrayList<FeedItem>();
                for (FeedItem feed : feedItems) {
                    feed.setRead(true);
                    updatedFeeds.add(feed);
                }

                daoSession.getFeedItemDao().updateInTx(updatedFeeds);
                finish();
                Intent intent = new Intent(this, MainActivity.class);
                startActivity(intent);
            }

            // For every item the toggle did not consume, including mark-all, the result of super
            // is returned.
            handled = super.onOptionsItemSelected(item);

        }

        return handled;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 1 is the settings screen. On RESULT_OK the DAO session's entity caches are
        // cleared so that the restarted screen reloads rows from the database.
        if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                daoSession.clear();
                finish();
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                startActivity(intent);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Clears the unread count for position in the adapter, then walks the strip's tab views. It
     * assumes each tab is a RelativeLayout with the label at child 0 and an optional count at
     * child 1; any other structure throws ClassCastException. The selected tab turns white with
     * its badge hidden, and the others turn light grey.
     */
    private void setTabs(int position) {

        mainPagerAdapter.clearUnreadCount(position);

        LinearLayout tabsLinearLayout = (LinearLayout) tabPageIndicator.getChildAt(0);

        for (int i = 0; i < tabsLinearLayout.getChildCount(); i++) {
            RelativeLayout tabLayout = ((RelativeLayout) tabsLinearLayout.getChildAt(i));
            TextView label = ((TextView) tabLayout.getChildAt(0));
            // getChildAt returns null when a tab has no badge view, which is why the null check
            // below is needed.
            TextView count = ((TextView) tabLayout.getChildAt(1));

            if (i == position) {
                label.setTextColor(getResources().getColor(R.color.white));
                if (count != null) {
                    count.setVisibility(View.GONE);
                }
            } else {
                label.setTextColor(getResources().getColor(R.color.light_grey));
            }
        }
    }

    /*
    * Responds to the SponsoredAdsLoadedEvent bus event
    * */
    @Subscribe
    public void adsLoaded(SponsoredAdsLoadedEvent event) {
       // Rebuilds the drawer so that the newly loaded ads appear in the feed list and are counted
       // in its height.
       configureDrawerMenu();
    }

    /*
    * Responds to the ContentLoadedEvent bus event
    * */
    @Subscribe
    public void dismissDialog(ContentLoadedEvent event) {
        // Dismisses the dialog only if one exists.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /*
    * Responds to the SponsoredBannerClickEvent bus event
    * */
    @Subscribe
    public void adBannerClicked(SponsoredBannerClickEvent event) {
        // Builds the click-log URL from the banner's log base and query parameters: client id, the
        // user id cached for that client, banner id, banner client id, type "c", platform "m" and
        // a random integer r. Because r is new on every click, clicking the same banner twice
        // produces different URLs.
        AdConfigCache.Banner banner = event.getBanner();
        String url = new StringBuilder(banner.getAdLogUrl())
                .append("?clientId=%d")
                .append("&userId=%d")
                .append("&bannerId=%d")
                .append("&bannerClientId=%d")
                .append("&type=c")
                .append("&pf=%s")
                .append("&r=%d")
                .toString();

        // Each %d needs an integral argument, or String.format throws
        // IllegalFormatConversionException. The client id goes through intValue() and then to Long
        // for the user-id lookup.
        url = String.format(url,
                banner.getClientId(),
                AdConfigCache.getInstance().getUserIdForClientId(Long.valueOf(banner.getClientId().intValue())),
                banner.getBannerId(),
                banner.getBannerClientId(),
                "m",
                (new Random()).nextInt());

        // Opens the finished URL in whatever app handles ACTION_VIEW.
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        startActivity(intent);
    }

    @Subscribe
    public void feedSettingLoaded(FeedSettingsLoadedEvent event) {
        /*
         * If only one active feed in database, then load its settings.
         * */
        if (daoSession.getUserFeedDao().queryBuilder().where(UserFeedDao.Properties.Active.eq(true)).list().size() == 1) {
            // Once feed settings arrive, the single-active-feed rule from onCreate is applied
            // again and the settings field is refreshed. In any case the advert is hidden when the
            // current settings turn ads off.
            application.loadClientSettings(daoSession.getUserFeedDao().queryBuilder().where(UserFeedDao.Properties.Active.eq(true)).list().get(0).getIdentifier());
            settings = application.getApplicationSettings();
        }
        if(!settings.getAdsEnabled())
            advert.setVisibility(View.GONE);
    }

}
