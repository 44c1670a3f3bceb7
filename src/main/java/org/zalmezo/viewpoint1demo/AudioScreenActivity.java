/*
 * Base for the album and conversation screens. A subclass reads its asset with readParamLines,
 * assigns audioPlayer, then calls bindControls, which requests the microphone and routes every
 * button and list event to that one player. The stop button starts hidden. onPause calls
 * skipToNext so nothing keeps playing or recording once the screen leaves the foreground.
 */
package org.zalmezo.viewpoint1demo;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.classroom.AudioPlayer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

/**
 * What the two audio screens share: the controls that AudioPlayer drives and their wiring. The
 * intent extra "param" names the screen's file under Classroom/.
 */
public abstract class AudioScreenActivity extends AppCompatActivity {

    public View playButton;
    public View stopButton;
    public ImageButton recordButton;
    public AudioPlayer audioPlayer = null;

    /**
     * The lines of the screen's file, each without a byte order mark. A file that can't be read
     * gives no lines.
     */
    public final ArrayList<String> readParamLines() {
        ArrayList<String> lines = new ArrayList<>();
        try {
            // A null extra is joined as the text "null", giving the path "Classroom/null".
            BufferedReader reader = new BufferedReader(new InputStreamReader(getAssets().open("Classroom/" + getIntent().getStringExtra("param")), StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine has already dropped the \n, \r\n or \r ending, so each stored line
                // holds only its text.
                lines.add(line.replace(String.valueOf('\uFEFF'), ""));
            }
            reader.close();
        } catch (Exception ignored) {}
        return lines;
    }

    /**
     * Asks for the microphone where it isn't granted, then ties the buttons and the rows of the
     * list to audioPlayer. A tap plays a row; a long press records it as a speaking turn.
     */
    public final void bindControls(ListView listView) {
        // Runtime permissions exist only from API 23 (M); older versions grant RECORD_AUDIO at
        // install. The request is asynchronous, so wiring goes on and a recording can be tried
        // before the user answers; 101 is the request code handed back with the result.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[] {
                Manifest.permission.RECORD_AUDIO
            }, 101);
        }
        playButton = findViewById(R.id.audio_play);
        stopButton = findViewById(R.id.audio_stop);
        recordButton = findViewById(R.id.audio_record);
        // Only play shows at first; stop is hidden until playback starts.
        stopButton.setVisibility(View.GONE);

        playButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // -1 asks for the whole list, where a row tap passes that row's index.
                audioPlayer.playAt(-1);
            }
        });
        stopButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Stop goes through skipToNext, the same call onPause uses to halt everything.
                audioPlayer.skipToNext();
            }
        });
        // The whole list: the first clip audible, then the turns alternate, then the replay.
        recordButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // One button both starts and ends a recording, chosen by the player's recording
                // flag.
                if (audioPlayer.recording)
                    audioPlayer.skipToNext();
                else
                    audioPlayer.startRecording(-1, false);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                audioPlayer.playAt(position);
            }
        });
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // true marks a single turn at this row, while the record button passes false.
                // Returning true consumes the long press, so no item click follows it.
                audioPlayer.startRecording(position, true);
                return true;
            }
        });
    }

    /**
     * Leaving the screen stops playback and recording.
     */
    @Override
    public void onPause() {
        // Null when a subclass pauses before it has built its player.
        if (audioPlayer != null)
            audioPlayer.skipToNext();
        super.onPause();
    }
}
