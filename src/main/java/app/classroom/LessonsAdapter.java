/*
 * Builds lesson list rows from three parallel lists holding a title, a subtitle and an icon name
 * per position. The row count comes from titles, so subtitles and iconNames need at least as many
 * entries. Each call inflates a fresh row, ignoring convertView, and decodes that row's icon from
 * the assets.
 */
package app.classroom;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.List;

import org.zalmezo.viewpoint1demo.R;

public class LessonsAdapter extends ArrayAdapter<String> {
    public final Context context;
    public final List<String> titles, subtitles, iconNames;
    public LessonsAdapter(Context context, List<String> titles, List<String> subtitles, List<String> iconNames) {
            super(context, R.layout.lessons_listview_layout, titles);
            this.context = context;
            this.titles = titles;
            this.subtitles = subtitles;
            this.iconNames = iconNames;
    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View rowView = null;
        try {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) rowView = inflater.inflate(R.layout.lessons_listview_layout, parent, false);
            // Titles store a pipe between their parts and show it as a colon, so "Unit
            // 1|Greetings" becomes "Unit 1: Greetings".
            if (rowView != null) {
                ((TextView)(rowView.findViewById(R.id.lessons_listview_text1))).setText(titles.get(position).replace("|",": "));
                ((TextView)(rowView.findViewById(R.id.lessons_listview_text2))).setText(subtitles.get(position));
                // Icons are read from Data/res with .png appended, so iconNames holds bare names.
                // If the asset cannot be opened, the row is still returned with its texts but no
                // icon, because rowView is already set.
                String iconFile = iconNames.get(position);
                AssetManager assets = context.getAssets(); InputStream is = assets.open("Data/res/" + iconFile + ".png");
                Bitmap bitmap = BitmapFactory.decodeStream(is); is.close(); ((ImageView)(rowView.findViewById(R.id.lessons_listview_icon))).setImageBitmap(bitmap);
             }
        }catch (Exception e){
        }
        return rowView;
    }
}
