/*
 * Stand-in for the looping carousel library's LoopingViewPager, which no package registry serves:
 * only the members the app calls. A ViewPager that, once resumeAutoScroll() is called, moves to the
 * next page on a timer and wraps from the last page to the first.
 */
package com.asksira.loopingviewpager;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

public class LoopingViewPager extends ViewPager {

    private static final long INTERVAL_MS = 5000;

    private final Runnable nextPage = new Runnable() {
        @Override
        public void run() {
            int count = getIndicatorCount();
            if (count > 0) {
                setCurrentItem((getCurrentItem() + 1) % count);
            }
            postDelayed(this, INTERVAL_MS);
        }
    };

    public LoopingViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Number of pages the dots stand for: the adapter's page count. */
    public int getIndicatorCount() {
        return getAdapter() == null ? 0 : getAdapter().getCount();
    }

    public void resumeAutoScroll() {
        removeCallbacks(nextPage);
        postDelayed(nextPage, INTERVAL_MS);
    }
}
