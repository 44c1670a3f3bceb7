/*
 * Tests SpeechActivity after opening it from the main drawer. speak() types text, presses play and
 * reads back what the TextToSpeech shadow last spoke, which shows how the text is rewritten before
 * speaking and which accent is in use. Further tests cover the recognizer round trip and failure
 * toast, and a second back press that ends the process.
 */
package org.zalmezo.viewpoint1demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Process;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SpeechActivityTest {

    private static SpeechActivity openSpeech() {
        MainActivity main = Screens.startMain();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_speech, 0);
        return Screens.follow(main, SpeechActivity.class);
    }

    private static String speak(SpeechActivity speech, String text) {
        ((EditText) speech.findViewById(R.id.speech_editText)).setText(text);
        speech.findViewById(R.id.speech_play).performClick();
        // The shadow keeps the last spoken text, so a press that speaks nothing returns the
        // previous result unchanged.
        return shadowOf(speech.ttsManager.tts).getLastSpokenText();
    }

    @Test
    public void speaksTheTypedTextInTheChosenAccent() {
        SpeechActivity speech = openSpeech();
        ShadowTextToSpeech tts = shadowOf(speech.ttsManager.tts);
        // The text is trimmed and split at the comma, and the two halves swap places: " run,ran "
        // becomes "ran run".
        assertEquals("ran run", speak(speech, " run,ran "));
        assertEquals(TextToSpeech.QUEUE_FLUSH, tts.getQueueMode());
        // US is the accent before any radio button is chosen.
        assertEquals(Locale.US, tts.getCurrentLanguage());
        ((RadioButton) speech.findViewById(R.id.speech_rb_uk)).setChecked(true);
        assertEquals("bye", speak(speech, "bye"));
        assertEquals(Locale.UK, tts.getCurrentLanguage());
    }

    @Test
    public void phrasesAreReorderedAtTheFirstCommaAndSymbolsSpelled() {
        SpeechActivity speech = openSpeech();
        // Only the first comma splits: "a b,c, d" becomes "c, d" then "a b", joined with a space.
        assertEquals("c, d a b", speak(speech, "a b,c, d"));
        // "/", "*" and "&" are spelled out with spaces around them: "and/or*&" becomes "and slash
        // or star  and ", with two spaces where " star " meets " and ".
        assertEquals("and slash or star  and ", speak(speech, "and/or*&"));
        // Only the leading "a" gets a period; the later one is left alone.
        assertEquals("a. cat a dog", speak(speech, "a cat a dog"));
        // Blank text speaks nothing.
        assertEquals("a. cat a dog", speak(speech, "   "));
    }

    @Test
    public void recognitionResultsAreListedAndFailuresToast() {
        SpeechActivity speech = openSpeech();
        TextView results = speech.findViewById(R.id.speech_recog_textview);
        speech.findViewById(R.id.speech_record).performClick();
        // Recording starts the recognizer for a result instead of starting it plainly.
        Intent recognize = shadowOf(speech).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, recognize.getAction());
        assertEquals(5, recognize.getIntExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 0));
        Intent heard = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<>(Arrays.asList("hello", "hollow")));
        shadowOf(speech).receiveResult(recognize, Activity.RESULT_OK, heard);
        // Each result gets a number, a period, and a trailing space before the line break.
        assertEquals("1. hello \n2. hollow \n", results.getText().toString());

        speech.findViewById(R.id.speech_record).performClick();
        // A cancelled result clears the list and shows the error toast.
        shadowOf(speech).receiveResult(shadowOf(speech).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals("", results.getText().toString());
        assertEquals(speech.getString(R.string.recognition_error), ShadowToast.getTextOfLatestToast());

        // No recognizer installed.
        ShadowToast.reset();
        // With activity checking on, starting an intent that nothing resolves throws, and the
        // screen shows the same error toast.
        shadowOf(speech.getApplication()).checkActivities(true);
        speech.findViewById(R.id.speech_record).performClick();
        assertEquals(speech.getString(R.string.recognition_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void secondBackEndsTheWholeApp() {
        SpeechActivity speech = openSpeech();
        // The first press only shows the exit toast, and the process stays alive.
        speech.onBackPressed();
        assertEquals(speech.getString(R.string.toast_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        speech.onBackPressed();
        // The second press kills the process rather than just finishing this screen.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
