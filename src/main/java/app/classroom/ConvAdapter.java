/*
 * Binds a two-speaker dialogue into list rows, each showing a speaker label, a line from
 * firstLines and the matching line from secondLines. The row count comes from firstLines, which is
 * passed to the superclass, so secondLines needs at least as many entries. Any failure while
 * building a row is swallowed, and the view returned is null.
 */
package app.classroom;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import org.zalmezo.viewpoint1demo.R;

public class ConvAdapter extends ArrayAdapter<String> {
    public final Context context;
    public final String labelEven, labelOdd;
    public final List<String> firstLines, secondLines;
    public ConvAdapter(Context context, List<String> firstLines, List<String> secondLines, String labelEven, String labelOdd) {
            super(context, R.layout.conv_listview_layout, firstLines);
            this.context = context;
            this.firstLines = firstLines;
            this.secondLines = secondLines;
            // The colon is appended once here, so callers pass bare labels.
            this.labelEven = labelEven + ":";
            this.labelOdd = labelOdd + ":";
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call, and convertView is not reused.
            if (inflater != null) rowView = inflater.inflate(R.layout.conv_listview_layout, parent, false);
            // Even positions take labelEven and odd ones labelOdd, e.g. position 3 shows labelOdd.
            if (rowView != null) {
                ((TextView)(rowView.findViewById(R.id.conv_listview_text1))).setText(((position % 2) == 0) ? labelEven : labelOdd);
                ((TextView)(rowView.findViewById(R.id.conv_listview_text2))).setText(firstLines.get(position));
                ((TextView)(rowView.findViewById(R.id.conv_listview_text3))).setText(secondLines.get(position));
            }
        }catch (Exception e){
        }
        return rowView;
    }
}
