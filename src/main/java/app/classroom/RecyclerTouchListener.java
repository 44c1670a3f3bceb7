/*
 * Turns touches on a RecyclerView into item callbacks by feeding touch events to a
 * GestureDetector. A tap or a long press on a child reports that child and its adapter position
 * through onItemClick, so both gestures reach the same handler.
 */
package app.classroom;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.zalmezo.viewpoint1demo.BookViewActivity;

public class RecyclerTouchListener implements RecyclerView.OnItemTouchListener {

    public ItemClickListener itemListener;
    public GestureDetector gestureDetector;

    // Marker for click receivers; the work is done by BookViewActivity.ItemClickHandler
    public interface ItemClickListener extends BookViewActivity.ItemClickHandler {
    }

    public RecyclerTouchListener(Context context, final RecyclerView recyclerView, final ItemClickListener listener) {
        itemListener = listener;
        // Only onSingleTapUp returns true, which is how the tap is reported in
        // onInterceptTouchEvent. A long press is reported directly from onLongPress, using the
        // listener captured here rather than the itemListener field.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                if (child != null && listener != null) {
                    listener.onItemClick(child, recyclerView.getChildAdapterPosition(child));
                }
            }
        });
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        View childView = rv.findChildViewUnder(e.getX(), e.getY());
        if (gestureDetector.onTouchEvent(e) && childView != null && itemListener != null) {
            itemListener.onItemClick(childView, rv.getChildAdapterPosition(childView));
        }
        // Returning false never takes over the gesture, so scrolling and the child views still
        // receive the events.
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {

    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }
}
