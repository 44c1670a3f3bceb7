/*
 * Builds the conversation screen from the lines of its .txt asset. The two header lines become row
 * labels, and each three-line record becomes one ConvAdapter row and one clip for the AudioPlayer.
 * The shared controls are then bound to the list.
 */
package org.zalmezo.viewpoint1demo;

import android.os.Bundle;
import android.widget.ListView;

import app.classroom.AudioPlayer;
import app.classroom.ConvAdapter;

import java.util.ArrayList;

/**
 * Conversation: line 1 of the .txt file labels the even rows, line 2 the odd rows, then each
 * record is a clip name under Classroom/ (empty for none), a first line and a second line. An
 * incomplete record ends the list.
 */
public class ConvActivity extends AudioScreenActivity {

    public ListView linesListView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conv);

        ArrayList<String> lines = readParamLines();
        ArrayList<String> clipNames = new ArrayList<>();
        ArrayList<String> firstLines = new ArrayList<>();
        ArrayList<String> secondLines = new ArrayList<>();
        // Only whole records are taken. With 10 lines, records start at indices 2 and 5. At 8 only
        // two lines remain (10 is not below 10), so that partial record is dropped and 2 rows
        // result.
        for (int i = 2; i + 2 < lines.size(); i += 3) {
            // Only the clip name is trimmed; an empty name keeps its slot, so clip k stays paired
            // with row k.
            clipNames.add(lines.get(i).trim());
            firstLines.add(lines.get(i + 1));
            secondLines.add(lines.get(i + 2));
        }
        // A file with fewer than two lines gives empty labels instead of an index error.
        String labelEven = lines.size() > 0 ? lines.get(0) : "";
        String labelOdd = lines.size() > 1 ? lines.get(1) : "";

        linesListView = findViewById(R.id.audio_list);
        linesListView.setAdapter(new ConvAdapter(this, firstLines, secondLines, labelEven, labelOdd));
        audioPlayer = new AudioPlayer(this, clipNames);
        bindControls(linesListView);
    }
}
