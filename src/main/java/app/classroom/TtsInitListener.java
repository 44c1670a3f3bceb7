/*
 * Callback passed to a TextToSpeech constructor: once the engine reports SUCCESS it sets US
 * English on the manager's engine, and a failed start or a null tts changes nothing.
 */
package app.classroom;

import android.speech.tts.TextToSpeech;

import java.util.Locale;

/**
 * Sets US English once the engine of the manager has started.
 */
public class TtsInitListener implements TextToSpeech.OnInitListener {
    public final TtsManager manager;

    public TtsInitListener(TtsManager manager) {
        this.manager = manager;
    }

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS && manager.tts != null) {
            manager.tts.setLanguage(Locale.US);
        }
    }
}
