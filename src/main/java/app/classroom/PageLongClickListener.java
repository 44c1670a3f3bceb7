/*
 * Makes a long press select a page like a tap: it stores the holder's current adapter position as
 * the selection, redraws the rows, and returns true to consume the press.
 */
package app.classroom;

import android.view.View;

public class PageLongClickListener implements View.OnLongClickListener { //Page long click

    public final PageNumberAdapter.PageViewHolder holder;

    public PageLongClickListener(PageNumberAdapter.PageViewHolder holder, PageNumberAdapter adapter) {
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View v) {
                holder.adapter.selectedPosition = holder.getAdapterPosition();
                holder.adapter.notifyDataSetChanged();
                return true;
            }
    }
