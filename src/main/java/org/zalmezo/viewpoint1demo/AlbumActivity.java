/*
 * Builds the word album screen. It reads the playlist through readParamLines and keeps each
 * trimmed non-blank line as a clip name, shown without ".mp3" as its caption. It then gives the
 * clip names to an AudioPlayer and wires the shared controls.
 */
package org.zalmezo.viewpoint1demo;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.classroom.AudioPlayer;

import java.util.ArrayList;

/**
 * Word album: plays and records the clips of an .m3x playlist, one clip name under Classroom/
 * on each non-blank line.
 */
public class AlbumActivity extends AudioScreenActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);

        ArrayList<String> clipNames = new ArrayList<>();
        ArrayList<String> captions = new ArrayList<>();
        for (String line : readParamLines()) {
            String clipName = line.trim();
            if (!clipName.equals("")) {
                clipNames.add(clipName);
                // replace removes every ".mp3", not only a trailing one; row i and clip i stay
                // aligned because both lists grow in the same step.
                captions.add(clipName.replace(".mp3", ""));
            }
        }

        ListView listView = findViewById(R.id.audio_list);
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, captions));
        // Assigned before bindControls installs the listeners that call it.
        audioPlayer = new AudioPlayer(this, clipNames);
        bindControls(listView);
    }
}
