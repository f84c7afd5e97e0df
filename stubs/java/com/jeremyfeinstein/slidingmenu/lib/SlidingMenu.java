package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.view.View;

/**
 * Stand-in for the SlidingMenu library (not served here): it holds the menu view it is given and
 * slides nothing.
 */
public class SlidingMenu {
    private final Activity activity;
    private View menu;

    public SlidingMenu(Activity activity, int slideStyle) {
        this.activity = activity;
    }

    public void setMenu(int layoutResId) {
        menu = activity.getLayoutInflater().inflate(layoutResId, null);
    }

    public View getMenu() {
        return menu;
    }

    public void setMode(int mode) {
    }

    public void setTouchModeAbove(int mode) {
    }

    public void setBehindOffsetRes(int resId) {
    }

    public void setFadeDegree(float degree) {
    }

    public void setShadowDrawable(int resId) {
    }

    public void setShadowWidthRes(int resId) {
    }
}
