/*
 * Runs the album and conversation screens under Robolectric, starting from a lesson page. Each
 * test taps a play link, opens the started screen, then drives buttons and rows while idleFor
 * advances the clock. They check the intent extras, the microphone request, playlist rows,
 * play-all and single-row playback, and a recorded pass with alternating muted turns and its
 * replay. They also check that stop works, that the checked row follows playback, that pause stops
 * it, and that a row without a clip is not recorded.
 */
package org.zalmezo.viewpoint1demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zalmezo.viewpoint1demo.Screens.idleFor;
import static org.zalmezo.viewpoint1demo.Screens.tapLink;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.classroom.AudioPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {

    /**
     * The shadow keeps the last setVolume values; the left channel reads 1 while a clip is audible
     * and 0 while it is muted for the user's turn.
     */
    private static float volume(AudioPlayer player) {
        return shadowOf(player.player).getLeftVolume();
    }

    @Test
    public void albumPlaysAllOrOneAndRecordsTurnsThenReplays() {
        BookViewActivity book = Screens.openLesson(0);
        tapLink(book, "zalmezo://play/words.m3x");
        // peek leaves the intent queued, so the screen can still be opened from it.
        Intent intent = shadowOf(book).peekNextStartedActivity();
        assertEquals("words.m3x", intent.getStringExtra("param"));
        // -1 is the default returned if the SelectedLesson extra were absent.
        assertEquals(0, intent.getIntExtra("SelectedLesson", -1));
        AlbumActivity album = Screens.follow(book, AlbumActivity.class);
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(album).getLastRequestedPermission().requestedPermissions[0]);
        ListView list = album.findViewById(R.id.audio_list);
        // Three non-blank playlist lines give three rows, and captions carry no .mp3 suffix.
        assertEquals(3, list.getCount());
        assertEquals("goodbye", list.getItemAtPosition(1));
        assertEquals(View.GONE, album.stopButton.getVisibility());
        AudioPlayer player = album.audioPlayer;

        album.playButton.performClick();
        // idleFor(0) runs work that is already due, so playback has begun before the checks.
        idleFor(0);
        assertEquals(View.VISIBLE, album.stopButton.getVisibility());
        assertTrue(player.player.isPlaying());
        // After 1000 ms the player has moved to row 1; 2000 ms more ends the list and restores the
        // play button.
        idleFor(1000);
        assertEquals(1, player.currentIndex);
        idleFor(2000);
        assertEquals(View.VISIBLE, album.playButton.getVisibility());
        assertFalse(player.player.isPlaying());

        // A row tap plays only that row, while totalCount stays the list length, 3.
        shadowOf(list).performItemClick(2);
        assertEquals(2, player.currentIndex);
        assertEquals(3, player.totalCount);

        // Recording with -1 starts again at clip 0 although row 2 was tapped last, and the file
        // name joins the first clip's name with _Full_Rec.
        album.recordButton.performClick();
        idleFor(0);
        ShadowMediaRecorder recorder = shadowOf(player.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        assertTrue(recorder.getOutputPath().endsWith("/Record/hello_Full_Rec.mp3"));
        // The black mic icon marks an active recording, and the white one returns when it ends.
        assertEquals(R.drawable.baseline_mic_black_48, Screens.icon(album.recordButton));
        assertEquals(1f, volume(player), 0f);
        // The clip, then a 1.5 s pause, then the next clip muted for the user to speak.
        idleFor(2500);
        assertEquals(1, player.currentIndex);
        assertEquals(0f, volume(player), 0f);
        // By 5000 ms clip 2 is audible again, so the pass runs audible, muted, audible.
        idleFor(2500);
        assertEquals(2, player.currentIndex);
        assertEquals(1f, volume(player), 0f);
        // By 7500 ms the pass is over: recording is off and playback has started on the recorded
        // file.
        idleFor(2500);
        assertFalse(player.recording);
        assertEquals(R.drawable.baseline_mic_white_48, Screens.icon(album.recordButton));
        assertTrue(player.player.isPlaying());
        // toDataSource builds the same key the shadow stored from setDataSource(path), so equality
        // shows that the replay uses the recorded file.
        assertEquals(DataSource.toDataSource(recorder.getOutputPath()), shadowOf(player.player).getDataSource());

        // Stop during the replay halts it and brings play back.
        album.stopButton.performClick();
        assertFalse(player.player.isPlaying());
        assertEquals(View.VISIBLE, album.playButton.getVisibility());
    }

    @Test
    public void conversationChecksThePlayingLineAndRefusesToRecordAnEmptyClip() {
        BookViewActivity book = Screens.openLesson(0);
        tapLink(book, "zalmezo://play/dialog.txt");
        // Built from the started intent through a controller, so the test can pause and resume the
        // screen.
        ActivityController<ConvActivity> screen = Robolectric.buildActivity(ConvActivity.class, Screens.next(book)).setup();
        ConvActivity conv = screen.get();
        ListView lines = conv.linesListView;
        assertEquals(4, lines.getCount());
        // Row 1 is odd, so it takes the second header line as its label; text2 and text3 hold the
        // record's first and second lines.
        View row = lines.getAdapter().getView(1, null, lines);
        assertEquals("Tom:", ((TextView) row.findViewById(R.id.conv_listview_text1)).getText().toString());
        assertEquals("Hello, Anna. Thank you.", ((TextView) row.findViewById(R.id.conv_listview_text2)).getText().toString());
        assertEquals("سلام آنا. متشکرم.", ((TextView) row.findViewById(R.id.conv_listview_text3)).getText().toString());

        conv.playButton.performClick();
        idleFor(0);
        // The list checks the row being played: row 0 at the start and row 1 after 1000 ms.
        assertEquals(0, lines.getCheckedItemPosition());
        idleFor(1000);
        assertEquals(1, lines.getCheckedItemPosition());
        // Leaving the screen stops the playback.
        screen.pause();
        assertEquals(ListView.INVALID_POSITION, lines.getCheckedItemPosition());
        assertEquals(View.VISIBLE, conv.playButton.getVisibility());
        screen.resume();

        shadowOf(lines).performItemClick(2);
        assertEquals(2, lines.getCheckedItemPosition());

        // The listener is called directly for row 3, which has no clip. It still returns true, but
        // the player shows a toast and never starts recording.
        assertTrue(lines.getOnItemLongClickListener().onItemLongClick(lines, null, 3, 3));
        assertEquals("فایل صوتی جهت ضبط موجود نیست.", ShadowToast.getTextOfLatestToast());
        assertFalse(conv.audioPlayer.recording);
    }
}
