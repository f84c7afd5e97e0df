package com.d6.lib.views;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The main screen's pager of tabs.
 */
public class TabViewPager extends ViewPager {
    public TabViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
