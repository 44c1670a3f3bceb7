/*
 * Wraps one TextToSpeech engine held in public fields, and every call does nothing while tts is
 * null, so the screen must assign tts before any speech works.
 */
package app.classroom;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Holds the text-to-speech engine of a screen. The screen sets context and tts.
 */
public class TtsManager {
    public Context context = null;
    public TextToSpeech tts = null;

    /**
     * Stops any speech in progress.
     */
    public void stop() {
        if (tts != null && tts.isSpeaking()) {
            tts.stop();
        }
    }

    /**
     * Speaks the text in the given locale, replacing anything still queued.
     */
    public void speak(String text, Locale locale) {
        if (tts != null) {
            // The locale is set again on each call, so it replaces whatever onInit or an earlier
            // call chose.
            tts.setLanguage(locale);
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, null);
        }
    }
}
