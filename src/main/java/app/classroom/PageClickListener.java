package app.classroom;

import android.view.View;

public class PageClickListener implements View.OnClickListener { //Page Click

    public final PageNumberAdapter.PageViewHolder holder;

    /**
     * The adapter argument is not stored. The holder's adapter field is used instead.
     */
    public PageClickListener(PageNumberAdapter.PageViewHolder holder, PageNumberAdapter adapter) {
        this.holder = holder;
    }

    @Override
    public void onClick(View v) {
        // The selection is updated before the adapter is notified.
        holder.adapter.selectedPosition = holder.getAdapterPosition();
        holder.adapter.notifyDataSetChanged();
    }
}
