/*
 * Horizontal, non-reversed LinearLayoutManager. Each smoothScrollToPosition call builds a fresh
 * LinearSmoothScroller that lines the target item's left edge up with the list's start, instead of
 * scrolling only until it is visible.
 */
package org.zalmezo.viewpoint1demo;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A horizontal strip whose smooth scroll brings the target item to the start.
 */
public class LinearLayoutManagerWithSmoothScroller extends LinearLayoutManager {

    public LinearLayoutManagerWithSmoothScroller(Context context) {
        super(context, HORIZONTAL, false);
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller smoothScroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            protected int getHorizontalSnapPreference() {
                // SNAP_TO_START aligns left edges; the default SNAP_TO_ANY would scroll just far
                // enough to show the item.
                return SNAP_TO_START;
            }
        };
        smoothScroller.setTargetPosition(position);
        // startSmoothScroll stops any smooth scroll still running before this one starts.
        startSmoothScroll(smoothScroller);
    }
}
