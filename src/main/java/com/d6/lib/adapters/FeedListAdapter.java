/*
 * Rows come from two lists fixed at construction: the active UserFeed rows from the database, then
 * the "grey_block" banners from AdConfigCache. Positions below feeds.size() map to feeds, and the
 * rest map to banners offset by that size. getCount, getItem, getItemId and getView all use this
 * split. Feeds or banners that change later appear only in a newly built adapter.
 */
package com.d6.lib.adapters;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.d6.lib.D6CommunicatorApplication;
import com.d6.lib.ads.AdConfigCache;
import com.d6.lib.ads.D6NetworkImageAdView;
import com.d6.lib.daos.DaoSession;
import com.d6.lib.daos.UserFeedDao;
import com.d6.lib.event.SponsoredBannerClickEvent;
import com.d6.lib.models.UserFeed;
import com.d6.lib.utils.D6Util;

import java.util.List;

/**
 * The drawer's list: one row a followed feed (its id the feed's identifier), then the "grey_block"
 * sponsored banners, whose click is posted as a SponsoredBannerClickEvent.
 */
public class FeedListAdapter extends BaseAdapter {
    private final Context context;
    private final List<UserFeed> feeds;
    private final List<AdConfigCache.Banner> banners;

    public FeedListAdapter(DaoSession daoSession, Context context) {
        this.context = context;
        feeds = daoSession.getUserFeedDao().queryBuilder().where(UserFeedDao.Properties.Active.eq(true)).list();
        // getBanners returns an empty list for a type with no answer, so banners is never null.
        banners = AdConfigCache.getInstance().getBanners("grey_block");
    }

    public int getAdCount() {
        return banners.size();
    }

    @Override
    public int getCount() {
        // For example, 3 feeds and 2 banners give 5 rows, with positions 3 and 4 being banners 0
        // and 1.
        return feeds.size() + banners.size();
    }

    @Override
    public Object getItem(int position) {
        return position < feeds.size() ? feeds.get(position) : banners.get(position - feeds.size());
    }

    @Override
    public long getItemId(int position) {
        // Feed rows report the feed identifier and banner rows -1, so a click handler can tell
        // them apart by id.
        return position < feeds.size() ? feeds.get(position).getIdentifier() : -1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (position < feeds.size()) {
            // The two kinds of row are different views, so convertView is not reused and each call
            // inflates or builds a new one.
            TextView row = (TextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent, false);
            row.setText(feeds.get(position).getFeed().getTitle());
            return row;
        }
        final AdConfigCache.Banner banner = banners.get(position - feeds.size());
        D6NetworkImageAdView view = new D6NetworkImageAdView(context, null);
        view.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, context.getResources().getDisplayMetrics())));
        view.setImageUrl(banner.getAdUrl(), ((D6CommunicatorApplication) context.getApplicationContext()).getImageLoader());
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is only posted on the event bus; whoever subscribes to
                // SponsoredBannerClickEvent handles it.
                D6Util.getInstance().getEventBus().post(new SponsoredBannerClickEvent(banner));
            }
        });
        return view;
    }
}
