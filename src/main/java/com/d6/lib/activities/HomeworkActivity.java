/*
 * Shows one homework item passed in the launching intent, marks its feed item as read in the
 * database, and fills in the title, body, date, feed image and an optional button that opens the
 * item's link. A tap on the scrolling body (a touch whose finger lifts within 10 pixels vertically
 * of where it went down) toggles a zoom seek bar that scales the title and body text. The
 * zoombarShow field tracks that bar's state, and a Handler runnable hides the bar 3 seconds after
 * it appears or after the user releases it. When the settings enable ads, a random cached banner
 * is scaled to 90% of the screen width and shown either as an animated GIF view or as a network
 * image. Its impression is logged, and tapping it opens a click-logging URL.
 */
package com.d6.lib.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.volley.toolbox.NetworkImageView;
import com.d6.lib.D6CommunicatorApplication;
import com.d6.lib.R;
import com.d6.lib.ads.AdConfigCache;
import com.d6.lib.ads.AdImpressionLogger;
import com.d6.lib.ads.BannerImpression;
import com.d6.lib.ads.D6NetworkImageAdView;
import com.d6.lib.daos.DaoSession;
import com.d6.lib.models.Feed;
import com.d6.lib.models.FeedItem;
import com.d6.lib.models.Homework;
import com.d6.lib.models.Settings;
import com.d6.lib.utils.SharedPreferencesManager;
import com.d6.lib.utils.TypeFaces;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;

import em.app.tracker.EmTracker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Random;

public class HomeworkActivity extends ActionBarActivity{
	/**
	 * Milliseconds before the runnable hides the zoom bar; posted when the slide-up animation
	 * starts and again when the user lets go of the seek bar.
	 */
	private static final int ZOOM_BAR_DELAY = 3000; // 3 seconds
	
	private TextView textTitle;
	private TextView textDetails;
	private TextView textDate;
	private Button open;
	private D6NetworkImageAdView imgAd;
	private SimpleDraweeView imgAdGif;
	private NetworkImageView imageFeed;
	
	private ScrollView layoutTouch;
	/**
	 * Coordinates of the last ACTION_DOWN on the scroll view; only y is compared on ACTION_UP to
	 * tell a tap from a swipe.
	 */
	float x = 0, y = 0;
	private LinearLayout zoomBarContainer;
	private SeekBar zoomBar;
	private String url;
	/**
	 * Zoom bar state: 1 means hidden, so a tap shows it; 0 means shown, so a tap hides it; 2 means
	 * an animation is running, so taps are ignored.
	 */
	private int zoombarShow = 1;
	private Handler handler;
	/**
	 * Calls hideZoomBar; it is posted through handler and removed while the user drags the bar or
	 * taps to hide it.
	 */
	private Runnable runnable;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_resource);
        
        // start the tracker
        EmTracker.getInstance(getApplicationContext(), "com.d6", "school-communicator", "HomeworkActivity", "YOUR_TRACKER_APP_ID", false).getTracker();
        
        textTitle = (TextView)findViewById(R.id.text_title);
        textDetails = (TextView)findViewById(R.id.text_details);
        zoomBar = (SeekBar)findViewById(R.id.zoom_bar);
        layoutTouch = (ScrollView)findViewById(R.id.layout_touch);
        zoomBarContainer = (LinearLayout)findViewById(R.id.zoom_bar_container);
        imgAd = (D6NetworkImageAdView) findViewById(R.id.imgAd);
        imgAdGif = (SimpleDraweeView) findViewById(R.id.imgAdGif);
        open = (Button)findViewById(R.id.button_open);
        textDate = (TextView)findViewById(R.id.text_date);
        imageFeed = (NetworkImageView)findViewById(R.id.image_feed);
        
        DaoSession daoSession = ((D6CommunicatorApplication)getApplication()).getDaoSession();
        //get homework item
        Homework homeworkItem = (Homework)getIntent().getSerializableExtra("FEED_ITEM");
        homeworkItem.__setDaoSession(daoSession);
        
        // get feeditem of homeworkItem
        FeedItem feedItem = daoSession.getFeedItemDao().load(homeworkItem.getIdentifier());
        // set is read and update it
        feedItem.setRead(true);
        // Writes the read flag back so it persists beyond this screen.
        daoSession.getFeedItemDao().update(feedItem);
        
        // get info about the feed the item belongs to
        FeedItem feedInfo = daoSession.getFeedItemDao().load(homeworkItem.getIdentifier());
        // The feed is reached through the item's user feed id, not through the homework itself.
        Feed feed = daoSession.getFeedDao().load(feedInfo.getUserFeedId());
        
        // load the feed's image
        imageFeed.setImageUrl(feed.getImageURL(), ((D6CommunicatorApplication)getApplication()).getImageLoader());
        
        // format date
        textDate.setText(getDate(homeworkItem.getDate().getTime()));
        SharedPreferencesManager spm = SharedPreferencesManager.getInstance(getApplicationContext());
        // Title and body text are picked using the language choice stored in shared preferences.
        textTitle.setText(homeworkItem.getDefaultTitle(spm.getLanguageChoice()));
        textDetails.setText(homeworkItem.getDefaultBody(spm.getLanguageChoice()));
        
        url = homeworkItem.getUrl();
        // An empty URL hides the open button; url is dereferenced here, so it must be non-null.
        if (url.length() == 0)
			open.setVisibility(View.GONE);
        
        Settings s = ((D6CommunicatorApplication)getApplication()).getApplicationSettings();
        // The settings colour string goes through Color.parseColor, which throws
        // IllegalArgumentException for a string it cannot parse.
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.parseColor(s.getColor())));
        getSupportActionBar().setTitle(getString(R.string.homework));
        handler = new Handler();
        runnable = new Runnable() {
          	@Override
			public void run() {
        		hideZoomBar();
          	}
        };
        textDetails.setTypeface(TypeFaces.get(getApplicationContext(), "Roboto/ROBOTO-THIN.TTF"), Typeface.BOLD);
        textTitle.setTypeface(TypeFaces.get(getApplicationContext(), "Roboto/ROBOTO-REGULAR.TTF"), Typeface.BOLD);
        // Starts GONE; after the first hide animation it becomes INVISIBLE instead.
        zoomBarContainer.setVisibility(View.GONE);
        // set the initial zoom level from the title size in sp, at 2sp a step from 20sp
        zoomBar.setProgress((int) ((textTitle.getTextSize()/getResources().getDisplayMetrics().scaledDensity-20f)/ 2f));
        zoomBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        	@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
        		// Restarts the auto-hide countdown once the user releases the bar.
        		handler.postDelayed(runnable, ZOOM_BAR_DELAY);
        	}
        	
        	@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
        		// Cancels any pending hide so the bar does not slide away mid-drag.
        		handler.removeCallbacks(runnable);
        	}
        	
        	@Override
			public void onProgressChanged(SeekBar seekBar,
        			int progress, boolean fromUser) {
        		// Progress p sets the title to 20 + 2p sp and the body to 13 + p sp, so p = 3
        		// gives a 26sp title and a 16sp body.
        		textTitle.setTextSize(20+(2*(zoomBar.getProgress())));
        		textDetails.setTextSize(13+(zoomBar.getProgress()));
        	}
        });
        
        open.setOnClickListener(new OnClickListener() {
          	@Override
          	public void onClick(View v) {
          		// Reads the url field at click time.
          		String target = url;
          		// documents are opened through the online viewer
          		if (url.contains(".pdf") || url.contains(".doc") || url.contains(".xls"))
        			target = "http://docs.google.com/gview?embedded=true&url="+url;
          		Intent i = new Intent();
        		i.setAction(Intent.ACTION_VIEW);
        		i.setData(Uri.parse(target));
        		startActivity(i);
          	}
        });
        
        layoutTouch.setOnTouchListener(new OnTouchListener() {
        	@Override
        	@TargetApi(Build.VERSION_CODES.FROYO)
        	public boolean onTouch(View v, MotionEvent event) {
        		// Returning true consumes the ACTION_UP; false lets the scroll view handle the
        		// event as usual.
        		boolean out = false;
				if (event.getActionMasked() == MotionEvent.ACTION_UP) { // if the finger is up
					//check if user swipe
					if (Math.floor(event.getY()) >= Math.floor(y)-10 && Math.floor(event.getY()) < Math.floor(y)+10) { // if user did not swipe
						// While the state is 2, an animation is running, neither branch runs, and
						// the touch is not consumed.
						if (zoombarShow == 1) { // if zoom bar should be shown
							showZoomBar();
							out = true;
						}
						else if (zoombarShow == 0) { // if zoom bar should be hidden
							// Removes the pending auto-hide first so it does not run hideZoomBar a
							// second time.
							handler.removeCallbacks(runnable);
							hideZoomBar();
							out = true;
						}
					}
				}
				else if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
					// ACTION_DOWN only records the position and returns false so the scroll view
					// still receives the gesture.
					x = event.getX();
					y = event.getY();
				}
				return out;
			}
		});
        
        if (s.getAdsEnabled()) {
	        DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
			int w = metrics.widthPixels;
	        
	        // Null when no banners are cached; both ad views then keep their layout visibility.
	        AdConfigCache.Banner banner = AdConfigCache.getInstance().getRandomBanner();
	    	if (banner != null) { // if there are ads on the database
	    		int bwidth = banner.getWidth();
	    		// Scales the banner to 90% of the screen width while keeping its aspect ratio: a
	    		// 1080px screen and a 600x100 banner give 1080 / 600 * 0.9 = 1.62, so 972x162.
	    		double factor = (double)w/bwidth*0.9;
	    		// Names ending in ".gif" go to the Fresco view with autoplay; any other file goes
	    		// to the Volley network image view.
	    		if (banner.getFileName().endsWith(".gif")) {
	    			imgAd.setVisibility(View.GONE);
	    			
	    			Uri uri = Uri.parse(banner.getAdUrl());
	    			DraweeController controller = Fresco.newDraweeControllerBuilder().setUri(uri).setAutoPlayAnimations(true).build();
	    			imgAdGif.setController(controller);
	    			imgAdGif.getLayoutParams().width = (int) (banner.getWidth()*factor);
	    			imgAdGif.getLayoutParams().height = (int) (banner.getHeight()*factor);
	    			
	    			// log the banner impression
	        		BannerImpression impression = new BannerImpression(banner, "m");
	        		AdImpressionLogger.getInstance(null).logImpression(impression);
	        		
	    			// The banner is stored as the view tag so the click listener can read it back
	    			// from the clicked view.
	    			imgAdGif.setTag(banner);
	    			imgAdGif.setOnClickListener(new OnClickListener() {
	    				@Override
	    				public void onClick(View v) {
	    					AdConfigCache.Banner banner = (AdConfigCache.Banner)v.getTag();
	    					onBannerClicked(banner);
	    				}
	    			});
	    			imgAdGif.setVisibility(View.VISIBLE);
		    	}
	    		else {
	    			imgAdGif.setVisibility(View.GONE);
		    		imgAd.setImageUrl(banner.getAdUrl(), ((D6CommunicatorApplication)getApplication()).getImageLoader());
		        	imgAd.getLayoutParams().width = (int) (banner.getWidth()*factor);
		        	imgAd.getLayoutParams().height = (int) (banner.getHeight()*factor);
		        	
		        	// log the banner impression
		        	BannerImpression impression = new BannerImpression(banner, "m");
		    		AdImpressionLogger.getInstance(null).logImpression(impression);
		    		
		        	imgAd.setTag(banner);
		        	
		        	// set the on click listener
		        	imgAd.setOnClickListener(new OnClickListener() {
		    			@Override
		    			public void onClick(View v) {
		    				AdConfigCache.Banner banner = (AdConfigCache.Banner)v.getTag();
		    				onBannerClicked(banner);
		    			}
		    		});
		        	imgAd.setVisibility(View.VISIBLE);
	    		}
	    	}
        }
        else {
        	// Ads are disabled in the settings, so both ad views are removed from the layout.
        	imgAd.setVisibility(View.GONE);
        	imgAdGif.setVisibility(View.GONE);
        }
    }
    
	/**
	 * Builds the click-log URL from a format string whose placeholders are filled in order: client
	 * id, user id, banner id, banner client id, the platform code "m" and a fresh random integer,
	 * with type=c added literally.
	 */
	private void onBannerClicked(AdConfigCache.Banner banner) {
		// create url
		String url = new StringBuilder(banner.getAdLogUrl())
		.append("?clientId=%d")
		.append("&userId=%d")
		.append("&bannerId=%d")
		.append("&bannerClientId=%d")
		.append("&type=c")
		.append("&pf=%s")
		.append("&r=%d")
		.toString();
		
		// The user id is looked up by turning the banner's client id into a long through intValue.
		url = String.format(url, banner.getClientId(), AdConfigCache.getInstance().getUserIdForClientId(Long.valueOf(banner.getClientId().intValue())),
											banner.getBannerId(), banner.getBannerClientId(), "m", new Random().nextInt());
		
		// create the intent and redirect the user
		Intent i = new Intent();
		i.setAction(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));
		startActivity(i);
	}
	
    /**
     * Sets state 2 for the length of the slide-down; when it ends, the bar turns INVISIBLE and the
     * state returns to 1 so the next tap shows it.
     */
    private void hideZoomBar() {
		zoombarShow = 2;
		Animation slide_down = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_bar_slide_down);
		slide_down.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				zoomBarContainer.setVisibility(View.INVISIBLE);
				zoombarShow = 1;
			}
		});
		zoomBarContainer.startAnimation(slide_down);
	}
    /**
     * Makes the bar visible before animating so the slide-up can be seen; the state becomes 0 only
     * when the animation ends.
     */
    private void showZoomBar() {
		zoombarShow = 2;
		zoomBarContainer.setVisibility(View.VISIBLE);
		Animation slide_up = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.zoom_bar_slide_up);
		slide_up.setAnimationListener(new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
				// The auto-hide timer starts at the beginning of the slide-up, so the 3 seconds
				// include the animation time.
				handler.postDelayed(runnable, ZOOM_BAR_DELAY);
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				zoombarShow = 0;
			}
		});
		zoomBarContainer.startAnimation(slide_up);
	}
    
	/**
	 * Formats epoch milliseconds in the default time zone and locale as day number, full month
	 * name and four-digit year.
	 */
	private String getDate(long time) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(time);
        SimpleDateFormat sdf = new SimpleDateFormat("d MMMM yyyy");
        return sdf.format(cal.getTime());
    }
}
