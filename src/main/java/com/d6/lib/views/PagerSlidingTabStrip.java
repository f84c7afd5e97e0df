/*
 * Builds one tappable tab view per page of the attached ViewPager. Each tab is labelled with the
 * adapter's page title and, when the adapter is a MainPagerAdapter, badged with that page's unread
 * count. setViewPager must come first: it stores the pager that notifyDataSetChanged reads,
 * installs the listener that moves the selected tab, and subscribes to the adapter so every data
 * change rebuilds the tabs. onDraw then paints a faint underline across the row, a thicker
 * indicator under the tab at currentPosition, and dividers between tabs. Other code hears pager
 * callbacks only through setOnPageChangeListener, because the strip takes the pager's own listener
 * slot.
 */
package com.d6.lib.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.d6.lib.adapters.MainPagerAdapter;

/**
 * The tab row above the pager. Its first child is a LinearLayout of one RelativeLayout per tab:
 * the label at index 0 and, when the tab has unread items, their count at index 1. The selected
 * tab is underlined.
 */
public class PagerSlidingTabStrip extends HorizontalScrollView {
    /**
     * Sole child of the scroll view. It holds the tabs in page order, so child i is page i, which
     * onDraw and onPageSelected rely on.
     */
    private final LinearLayout tabsContainer;
    private final Paint paint = new Paint();
    private ViewPager pager;
    /**
     * Receives every pager callback after the strip has handled it; while null, nothing is
     * forwarded.
     */
    private ViewPager.OnPageChangeListener delegatePageListener;
    /**
     * Page whose tab gets the indicator; it is set from the pager on each rebuild and on each
     * selection.
     */
    private int currentPosition = 0;
    /**
     * When true, each tab gets an equal share of the width; otherwise each tab is as wide as its
     * content.
     */
    private boolean shouldExpand = false;
    private int textColor = Color.LTGRAY;
    private int indicatorColor = Color.WHITE;
    private int dividerColor = Color.TRANSPARENT;
    /**
     * Heights in pixels, measured up from the bottom edge of the strip.
     */
    private int indicatorHeight = 8;
    private int underlineHeight = 2;

    public PagerSlidingTabStrip(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Lets the container stretch to the full width when the tabs together are narrower, which
        // weight-based tabs need in order to fill the row.
        setFillViewport(true);
        // A ViewGroup skips onDraw by default; without this, the underline and indicator would
        // never be painted.
        setWillNotDraw(false);
        tabsContainer = new LinearLayout(context);
        addView(tabsContainer, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setViewPager(ViewPager pager) {
        this.pager = pager;
        // This replaces whatever listener the pager had, so outside code must register through
        // this strip's setOnPageChangeListener instead.
        pager.setOnPageChangeListener(new PageListener());
        // Each adapter notifyDataSetChanged now rebuilds the tabs, so titles and unread badges
        // follow the data.
        pager.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                notifyDataSetChanged();
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Discards all tabs and builds new ones from the adapter, so setViewPager must have run first.
     * Values changed through setShouldExpand or setTextColor take effect only here.
     */
    public void notifyDataSetChanged() {
        tabsContainer.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // The click listener needs an effectively final copy of the loop index.
            final int position = i;
            RelativeLayout tab = new RelativeLayout(getContext());
            TextView label = new TextView(getContext());
            label.setText(adapter.getPageTitle(i));
            label.setTextColor(textColor);
            label.setGravity(Gravity.CENTER);
            label.setPadding(32, 0, 48, 0);
            tab.addView(label, new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
            // Only a MainPagerAdapter supplies unread counts; any other adapter yields 0. A tab
            // with 0 unread gets no badge view at all, so it holds just the label.
            int unread = adapter instanceof MainPagerAdapter ? ((MainPagerAdapter) adapter).getUnreadCount(i) : 0;
            if (unread > 0) {
                TextView count = new TextView(getContext());
                count.setText(String.valueOf(unread));
                count.setTextColor(Color.WHITE);
                count.setBackgroundColor(Color.RED);
                count.setPadding(6, 0, 6, 0);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                // Pins the badge to the tab's right edge; because it is added after the label, it
                // is drawn over the label where they meet.
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                tab.addView(count, params);
            }
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    pager.setCurrentItem(position);
                }
            });
            // With width 0 and weight 1, LinearLayout splits the width evenly: five tabs in a
            // 1000-pixel row get 200 pixels each.
            tabsContainer.addView(tab, shouldExpand ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f)
                    : new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
        // Without this, the indicator would keep its old index after a rebuild, even when the
        // pager now shows another page.
        currentPosition = pager.getCurrentItem();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // With no tabs, getChildAt below would return null, so nothing is drawn.
        if (tabsContainer.getChildCount() == 0) {
            return;
        }
        int height = getHeight();
        // A faint black line of underlineHeight runs the full width of the container, not only its
        // visible part, so it scrolls with the tabs.
        paint.setColor(0x1A000000);
        canvas.drawRect(0, height - underlineHeight, tabsContainer.getWidth(), height, paint);
        View tab = tabsContainer.getChildAt(currentPosition);
        paint.setColor(indicatorColor);
        // The indicator spans the selected tab's left and right edges in container coordinates, so
        // it moves with the tabs when the row scrolls.
        canvas.drawRect(tab.getLeft(), height - indicatorHeight, tab.getRight(), height, paint);
        paint.setColor(dividerColor);
        // One divider per gap: n tabs get n−1 lines, at the right edge of each tab but the last.
        // Each line covers the middle half of the height, e.g. from 12 to 36 when the height is
        // 48. The default colour is transparent, so dividers show only after
        // setDividerColorResource.
        for (int i = 0; i < tabsContainer.getChildCount() - 1; i++) {
            int x = tabsContainer.getChildAt(i).getRight();
            canvas.drawLine(x, height / 4, x, height * 3 / 4, paint);
        }
    }

    /**
     * This is the only way other code hears pager events, because setViewPager takes the pager's
     * listener slot.
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        delegatePageListener = listener;
    }

    /**
     * Read only by notifyDataSetChanged, so the change shows at the next rebuild and not before.
     */
    public void setShouldExpand(boolean shouldExpand) {
        this.shouldExpand = shouldExpand;
    }

    /**
     * Applied to labels only when the tabs are next rebuilt; labels already on screen keep their
     * colour, and badges stay white either way.
     */
    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public void setIndicatorColor(int indicatorColor) {
        this.indicatorColor = indicatorColor;
        invalidate();
    }

    /**
     * Resolves the resource id to a colour and repaints through setIndicatorColor.
     */
    public void setIndicatorColorResource(int resId) {
        setIndicatorColor(getResources().getColor(resId));
    }

    public void setDividerColorResource(int resId) {
        dividerColor = getResources().getColor(resId);
        invalidate();
    }

    public void setIndicatorHeight(int indicatorHeight) {
        this.indicatorHeight = indicatorHeight;
        invalidate();
    }

    public void setUnderlineHeight(int underlineHeight) {
        this.underlineHeight = underlineHeight;
        invalidate();
    }

    /**
     * Forwards each callback to the delegate when one is set. Only a selection changes the strip,
     * so the indicator jumps once a page is selected rather than following the swipe.
     */
    private class PageListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageSelected(int position) {
            currentPosition = position;
            // Scrolls the row so the selected tab's left edge lines up with the strip's left edge,
            // as far as the scroll range allows.
            smoothScrollTo(tabsContainer.getChildAt(position).getLeft(), 0);
            invalidate();
            if (delegatePageListener != null) {
                delegatePageListener.onPageSelected(position);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            if (delegatePageListener != null) {
                delegatePageListener.onPageScrollStateChanged(state);
            }
        }
    }
}
