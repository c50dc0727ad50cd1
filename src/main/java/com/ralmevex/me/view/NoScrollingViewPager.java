/*
 * ViewPager whose swiping is off by default and is switched on or off with setPagingEnabled.
 */
package com.ralmevex.me.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NoScrollingViewPager extends ViewPager {
    private boolean isPagingEnabled = false;

    public NoScrollingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While paging is disabled, both handlers return false, so the pager neither intercepts
        // nor consumes touches; setCurrentItem still changes pages.
        return isPagingEnabled ? super.onTouchEvent(event) : false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return isPagingEnabled ? super.onInterceptTouchEvent(event) : false;
    }

    public void setPagingEnabled(boolean b) {
        isPagingEnabled = b;
    }

}
