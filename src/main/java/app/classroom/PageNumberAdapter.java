/*
 * Shows pages numbered 1 to pageCount in a RecyclerView and highlights the one at
 * selectedPosition. Each holder wires tap and long-press listeners that set selectedPosition and
 * call notifyDataSetChanged. The visible rows are then rebound, and only the new selection keeps
 * the highlight.
 */
package app.classroom;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.zalmezo.viewpoint1demo.R;

public class PageNumberAdapter extends RecyclerView.Adapter {

    /**
     * selectedPosition is zero-based, so the first page starts highlighted; pageCount is what
     * getItemCount reports.
     */
    public int selectedPosition = 0, pageCount = 0;
    public PageNumberAdapter(int pageCount) {
        super();
        this.pageCount = pageCount;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.lesson_grid_element, parent, false);
        return new PageViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PageViewHolder pageHolder = (PageViewHolder) holder;
        try {
            // Numbers are shown one-based, so position 0 reads "1".
            pageHolder.pageNumberView.setText(String.valueOf(position + 1));
            // Both branches set the selected state and color, because a recycled view keeps
            // whatever its previous binding set.
            if (position == selectedPosition) {
                pageHolder.pageNumberView.setSelected(true);
                pageHolder.pageNumberView.setTextColor(0xFFC62828);
            } else {
                pageHolder.pageNumberView.setSelected(false);
                pageHolder.pageNumberView.setTextColor(Color.WHITE);
            }
        } catch (Exception e){}
    }

    @Override
    public int getItemCount() {
        return pageCount;
    }

    // Inner class to hold page number View
    public class PageViewHolder extends RecyclerView.ViewHolder {
        public TextView pageNumberView = null;
        // Owning adapter, read by the click listeners
        public final PageNumberAdapter adapter = PageNumberAdapter.this;
        PageViewHolder(View itemView) {
            super(itemView);
            pageNumberView =  itemView.findViewById(R.id.grid_page_number);
            // Listeners are attached once per holder and read getAdapterPosition at click time, so
            // a recycled holder reports the page it currently shows.
            pageNumberView.setOnClickListener(new PageClickListener(this, PageNumberAdapter.this));
            pageNumberView.setOnLongClickListener(new PageLongClickListener(this, PageNumberAdapter.this));
        }
    }
}
