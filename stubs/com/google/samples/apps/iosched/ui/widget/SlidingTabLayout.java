/*
 * Stand-in for the sample SlidingTabLayout (com.google.samples.apps.iosched.ui.widget), written for
 * this app from its caller OutputActivity: a row of icon tabs over a ViewPager, the selected one
 * underlined in the indicator colour.
 */
package com.google.samples.apps.iosched.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

/** One tab per page of a ViewPager; a tap selects the page, swipes move the underline. */
public class SlidingTabLayout extends HorizontalScrollView {
    private final TabStrip strip;
    private int tabLayoutId;
    private int tabIconId;
    private boolean distributeEvenly;
    private ViewPager viewPager;

    public SlidingTabLayout(Context context) {
        this(context, null);
    }

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        setFillViewport(true);
        strip = new TabStrip(context);
        addView(strip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    /** Each tab is inflated from layoutResId; its icon goes into the ImageView iconViewId. */
    public void setCustomTabView(int layoutResId, int iconViewId) {
        tabLayoutId = layoutResId;
        tabIconId = iconViewId;
    }

    /** Underline colours, used in turn by page position. */
    public void setSelectedIndicatorColors(int... colors) {
        strip.colors = colors;
        strip.invalidate();
    }

    /** When true, the tabs share the width equally. */
    public void setDistributeEvenly(boolean distributeEvenly) {
        this.distributeEvenly = distributeEvenly;
    }

    /** Builds the tabs from the pager's adapter (icons[i] for page i) and follows its pages. */
    public void setViewPager(ViewPager pager, int[] icons) {
        viewPager = pager;
        strip.removeAllViews();
        PagerAdapter adapter = pager.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View tab = LayoutInflater.from(getContext()).inflate(tabLayoutId, strip, false);
            ((ImageView) tab.findViewById(tabIconId)).setImageResource(icons[i]);
            tab.setContentDescription(adapter.getPageTitle(i));
            if (distributeEvenly) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tab.getLayoutParams();
                lp.width = 0;
                lp.weight = 1;
            }
            final int position = i;
            tab.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    viewPager.setCurrentItem(position);
                }
            });
            strip.addView(tab);
        }
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
                strip.moveTo(position, offset);
                View tab = strip.getChildAt(position);
                if (tab != null) {
                    scrollTo(tab.getLeft() + (int) (offset * tab.getWidth()), 0);
                }
            }

            @Override
            public void onPageSelected(int position) {
                strip.moveTo(position, 0f);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        strip.moveTo(pager.getCurrentItem(), 0f);
    }

    /** The row of tabs; draws the underline below the selected tab after the tabs. */
    private static class TabStrip extends LinearLayout {
        private final Paint paint = new Paint();
        private final int thickness;
        int[] colors = {0xff33b5e5};
        private int selected;
        private float offset;

        TabStrip(Context context) {
            super(context);
            thickness = (int) (3 * context.getResources().getDisplayMetrics().density);
        }

        /** Selects tab position, offset (0..1) of the way to the next one during a swipe. */
        void moveTo(int position, float offset) {
            selected = position;
            this.offset = offset;
            for (int i = 0; i < getChildCount(); i++) {
                getChildAt(i).setSelected(i == position);
            }
            invalidate();
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            super.dispatchDraw(canvas);
            View tab = getChildAt(selected);
            if (tab == null) {
                return;
            }
            float left = tab.getLeft();
            float right = tab.getRight();
            View next = getChildAt(selected + 1);
            if (offset > 0f && next != null) {
                left += offset * (next.getLeft() - left);
                right += offset * (next.getRight() - right);
            }
            paint.setColor(colors[selected % colors.length]);
            canvas.drawRect(left, getHeight() - thickness, right, getHeight(), paint);
        }
    }
}
