/*
 * Unlike the library widget, which snaps to whole pages, flings scroll freely.
 */
package com.lsjwzh.widget.recyclerviewpager;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Stand-in for the RecyclerViewPager widget, which no registry serves: a plain RecyclerView that
 * layouts can name; scrolling to a position is the RecyclerView's own.
 */
public class RecyclerViewPager extends RecyclerView {
    public RecyclerViewPager(Context context) {
        super(context);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerViewPager(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
