/*
 * Robolectric tests of the homework detail screen and the adverts around it, driven through Phone
 * as a user would: follow a feed from the chooser list, move the main pager to the homework tab,
 * then tap its first row. They check the chosen language, read marking and the tap-to-show zoom
 * bar. They also check how static and animated banners are shown, opened and logged, the banner in
 * the drawer list, and hiding the advert when feed settings turn ads off.
 */
package com.d6.lib;

import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.d6.lib.activities.HomeworkActivity;
import com.d6.lib.activities.MainActivity;
import com.d6.lib.ads.AdConfigCache;
import com.d6.lib.event.FeedSettingsLoadedEvent;
import com.d6.lib.models.Settings;
import com.d6.lib.utils.D6Util;
import com.d6.lib.utils.SharedPreferencesManager;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeworkAdsTest {
    @Rule
    public Phone phone = new Phone();

    /**
     * Launches the app, taps the given row of the feed chooser and returns the main screen it
     * leads to.
     */
    private MainActivity follow(int row) {
        phone.launch().tapRow(R.id.list_feed_choices, row);
        return phone.top();
    }

    /** Opens the first row of the homework tab. */
    private HomeworkActivity openHomework() {
        // Tab 3 is the homework tab; run() lets the pager create and lay out its fragment before
        // its list is read.
        phone.<ViewPager>view(R.id.view_pager).setCurrentItem(3);
        phone.run();
        ListView list = (ListView) phone.<MainActivity>top().getMainPagerAdapter().getFragment(3).getView().findViewById(android.R.id.list);
        // getChildAt(0) needs the list already laid out, which the run() above ensures.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // This run() starts HomeworkActivity from the click and puts it on top.
        phone.run();
        return phone.top();
    }

    /**
     * Builds the expected start of a banner's click-log address. bannerUrl(1, 12, 120) holds
     * clientId 12, the user id the ad cache keeps for client 12, bannerId 1 and bannerClientId
     * 120. It stops at r=, and callers use startsWith, so nothing after r= is checked.
     */
    private String bannerUrl(long bannerId, long clientId, long bannerClientId) {
        return "http://127.0.0.1:8086/log?clientId=" + clientId + "&userId=" + AdConfigCache.getInstance().getUserIdForClientId(clientId)
                + "&bannerId=" + bannerId + "&bannerClientId=" + bannerClientId + "&type=c&pf=m&r=";
    }

    @Test
    public void homeworkShowsInTheChosenLanguageAndIsMarkedRead() {
        // Set before launch so the whole app comes up in French.
        SharedPreferencesManager.getInstance(phone.app()).setLanguageChoice(1);
        follow(0);
        openHomework();
        assertEquals("Liste d'orthographe", phone.<TextView>view(R.id.text_title).getText().toString());
        assertEquals("Apprendre les dix mots de la feuille.", phone.<TextView>view(R.id.text_details).getText().toString());
        // The expected date is formatted from the same instant with the test's own default locale
        // and time zone, so both sides agree on how it is written.
        assertEquals(new SimpleDateFormat("d MMMM yyyy").format(new Date(1797120000000L)), phone.<TextView>view(R.id.text_date).getText().toString());
        // The image view offers no getter for its address, so its private mUrl field is read by
        // reflection.
        assertEquals("http://127.0.0.1:8086/images/feed1.png", ReflectionHelpers.getField(phone.view(R.id.image_feed), "mUrl"));
        // Opening the item marks it read in the database.
        assertTrue(phone.db().getFeedItemDao().load(103L).getRead());
        phone.click(R.id.button_open);
        // The button sends an intent naming no component, which Phone records in opened instead of
        // starting a screen.
        assertEquals("http://docs.google.com/gview?embedded=true&url=http://www.example.org/spelling.pdf", phone.opened.get(0));
    }

    @Test
    public void aTapShowsTheZoomBarWhichSizesTheText() {
        follow(0);
        openHomework();
        View touch = phone.view(R.id.layout_touch);
        long now = SystemClock.uptimeMillis();
        // A down and an up at the same point and time count as a tap on the touch layout.
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        touch.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
        assertEquals(View.VISIBLE, phone.view(R.id.zoom_bar_container).getVisibility());
        // At progress 5, the title and details should be 30 and 18 scaled pixels; getTextSize
        // returns pixels, hence the multiplication by scaledDensity.
        phone.<SeekBar>view(R.id.zoom_bar).setProgress(5);
        float density = phone.app().getResources().getDisplayMetrics().scaledDensity;
        assertEquals(30 * density, phone.<TextView>view(R.id.text_title).getTextSize(), 0.01);
        assertEquals(18 * density, phone.<TextView>view(R.id.text_details).getTextSize(), 0.01);
    }

    @Test
    public void mobileBannersShowLogTheirImpressionAndOpenTheirLogUrl() throws Exception {
        follow(0);
        List<AdConfigCache.Banner> mobile = AdConfigCache.getInstance().getBanners("mobile");
        // With the second mobile banner taken out of the list, the screen is expected to show the
        // first one in the static image view.
        AdConfigCache.Banner gif = mobile.remove(1);
        openHomework();
        NetworkImageView image = phone.view(R.id.imgAd);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(View.GONE, phone.view(R.id.imgAdGif).getVisibility());
        assertEquals(mobile.get(0).getAdUrl(), ReflectionHelpers.getField(image, "mUrl"));
        phone.click(R.id.imgAd);
        assertTrue(phone.opened.get(0).startsWith(bannerUrl(1, 12, 120)));
        // The server's log must start with an impression, type i, for banner 1.
        JSONArray log = phone.serverState().getJSONArray("log");
        assertEquals("i", log.getJSONObject(0).getString("type"));
        assertEquals("1", log.getJSONObject(0).getString("bannerId"));

        // Finishing and then running lets Phone destroy the homework screen and resume the main
        // screen before the second opening.
        phone.top().finish();
        phone.run();
        // Putting the removed banner first makes the next homework screen show it in the animated
        // view instead.
        mobile.set(0, gif);
        openHomework();
        SimpleDraweeView animated = phone.view(R.id.imgAdGif);
        assertEquals(View.VISIBLE, animated.getVisibility());
        assertNotNull(animated.getController());
        assertEquals(View.GONE, phone.view(R.id.imgAd).getVisibility());
        phone.click(R.id.imgAdGif);
        // The second opened address belongs to banner 2 of client 14.
        assertTrue(phone.opened.get(1).startsWith(bannerUrl(2, 14, 140)));
    }

    @Test
    public void withoutLinkOrAdsTheButtonAndBannersAreGone() {
        // The second feed's homework has no link, and its screen shows no ads.
        follow(1);
        openHomework();
        assertEquals("Maths sheet", phone.<TextView>view(R.id.text_title).getText().toString());
        assertEquals(View.GONE, phone.view(R.id.button_open).getVisibility());
        assertEquals(View.GONE, phone.view(R.id.imgAd).getVisibility());
        assertEquals(View.GONE, phone.view(R.id.imgAdGif).getVisibility());
    }

    @Test
    public void drawerListShowsGreyBlockBannersThatOpenTheirLogUrl() {
        // Mark-all brings up a new main screen, and the drawer list is read from that one.
        shadowOf(follow(0)).clickMenuItem(R.id.action_mark_all);
        phone.run();
        ListView feeds = phone.view(R.id.feeds);
        assertEquals(2, feeds.getCount());
        // Row 1 of the two is the banner; clicking it opens its log address exactly once.
        feeds.getChildAt(1).performClick();
        phone.run();
        assertTrue(phone.opened.get(0).startsWith(bannerUrl(3, 12, 121)));
        assertEquals(1, phone.opened.size());
    }

    @Test
    public void feedSettingsThatDisableAdsHideTheAdvert() {
        follow(0);
        assertEquals(View.VISIBLE, phone.view(R.id.advert).getVisibility());
        // Settings row 1 is changed directly in the database; only the posted event tells the
        // screen to read it again.
        Settings settings = phone.db().getSettingsDao().load(1L);
        settings.setAdsEnabled(false);
        phone.db().getSettingsDao().update(settings);
        D6Util.getInstance().getEventBus().post(new FeedSettingsLoadedEvent());
        // No run() comes between the post and this check, so the advert must be hidden while the
        // event is being posted.
        assertEquals(View.GONE, phone.view(R.id.advert).getVisibility());
    }
}
