/*
 * Lets the user type English text and hear it spoken in a US or UK voice, or dictate speech and
 * see the recognizer's candidate phrases. onCreate ties the TtsManager to a new TextToSpeech
 * engine and sets up the play and record buttons. The record button launches the platform speech
 * recognizer, whose reply comes back through onActivityResult and is listed in a text view.
 * onPause and onDestroy halt and release the engine. onBackPressed needs two presses within eight
 * seconds before it calls AppExitHelper.exitApp.
 */
package org.zalmezo.viewpoint1demo;

import androidx.appcompat.app.AppCompatActivity;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import app.classroom.TtsInitListener;
import app.classroom.TtsManager;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Speech Activity
 * فعالیت - گفتار انگلیسی
 */

public class SpeechActivity extends AppCompatActivity {

    /**
     * When true, the next back press only shows a warning. It is cleared by that press and set
     * again when exitTimer finishes.
     */
    public boolean exitArmed = true;
    public CountDownTimer exitTimer = null;

    /**
     * Shared by both click handlers and the lifecycle methods. Its context and tts fields are
     * assigned in onCreate before any button can be pressed.
     */
    public final TtsManager ttsManager = new TtsManager();

    /**
     * Matched in onActivityResult, so only replies to the recognizer launch are read as speech
     * results.
     */
    final private static int SPEECH_REQUEST_CODE = 1;

    public SpeechActivity() {
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_speech);

        final EditText inputText = findViewById(R.id.speech_editText);

        ttsManager.context = this;
        // TtsInitListener is given the manager itself, so the engine's initialisation is reported
        // to the same object the play handler later calls speak on.
        ttsManager.tts = new TextToSpeech(ttsManager.context, new TtsInitListener(ttsManager));

        findViewById(R.id.speech_play).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                ttsManager.stop();

                // US English is the default, and the UK radio button overrides it.
                Locale locale = Locale.US;

                RadioButton rbUK = findViewById(R.id.speech_rb_uk);
                if (rbUK.isChecked())
                    locale = Locale.UK;

                String text = inputText.getText().toString();
                if (text != null) {
                    try {
                        String phrase = text.trim();
                        // Input that is empty or only whitespace fails this check after trimming,
                        // so nothing is spoken.
                        if (phrase.length() >= 1) {
                            // Text after the first comma is spoken before the text preceding it
                            if (phrase.contains(",")) {
                                // A limit of 2 splits only at the first comma. For example,
                                // "apple, red, ripe" gives "apple" and " red, ripe", which is
                                // spoken as " red, ripe apple".
                                String[] parts = phrase.split(",", 2);
                                phrase = parts[1] + " " + parts[0];
                            }
                            // Three symbols are spelled out as words for the engine, so
                            // "rock&roll" becomes "rock and roll" and "a/b" becomes "a slash b".
                            String spoken = phrase.replace("/", " slash ").replace("*", " star ").replace("&", " and ");
                            // When the text starts with "a ", that leading "a " becomes "a. ".
                            ttsManager.speak(spoken.startsWith("a ") ? spoken.replaceFirst("a ", "a. ") : spoken, locale);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
        });


        findViewById(R.id.speech_record).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                try {
                    ttsManager.stop();

                    // Asks for free-form English recognition with up to five alternative phrases.
                    // The prompt text appears in the recognizer's own screen.
                    Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                    intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Please start speaking");
                    intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 5);
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "en");
                    intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "en");
                    intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());

                    // Start the activity, the intent will be populated with the speech text
                    startActivityForResult(intent, SPEECH_REQUEST_CODE);
                } catch (Exception ex) {
                    // Reached when launching the recognizer throws, for example when no app on the
                    // device handles the recognize-speech action.
                    Toast toast = Toast.makeText(getBaseContext(), getResources().getText(R.string.recognition_error), Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        });

    }

    public void onDestroy() {
        try {
            // The null check and the reset to null after shutdown keep a second call from touching
            // an engine that was already released.
            TextToSpeech tts = ttsManager.tts;
            if (tts != null) {
                tts.stop();
                ttsManager.tts.shutdown();
                ttsManager.tts = null;
            }
            super.onDestroy();
        } catch (Exception ignored) {
        }
    }

    public void onBackPressed() {

        Toast toast = Toast.makeText(getBaseContext(), getResources().getText(R.string.toast_exit), Toast.LENGTH_SHORT);

        // On the first press the warning is shown and an eight-second timer starts. Its onFinish
        // re-arms the flag, so a second press counts only inside that window.
        if (exitArmed) {
            toast.show();

            exitTimer = new CountDownTimer(8000, 8000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    toast.show();
                }

                @Override
                public void onFinish() {
                    SpeechActivity.this.exitArmed = true;
                }
            };
            exitTimer.start();

            exitArmed = false;
        } else {
            // On a second press inside the window, the timer and the toast are cancelled before
            // the app exits.
            if (exitTimer != null) {
                exitTimer.cancel();
                toast.cancel();
                exitTimer = null;
            }
            AppExitHelper.exitApp();
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {

            // results stays empty on a cancelled or empty recognition, so the text view is cleared
            // rather than left showing older matches.
            String results = "";
            TextView recognitionText = findViewById(R.id.speech_recog_textview);

            // This callback is invoked when the Speech Recognizer returns.
            if (requestCode == SPEECH_REQUEST_CODE && resultCode == RESULT_OK) {
                StringBuilder sb = new StringBuilder();

                // Numbered list of the phrases the recognition engine thought it heard
                ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);

                if (matches != null && !matches.isEmpty()) {
                    for (int i = 0; i < matches.size(); i++) {
                        // Writes each candidate on its own numbered line, e.g. "1. hello world"
                        // then "2. hello word".
                        sb.append(i + 1).append(". ").append(matches.get(i)).append(" ").append("\n");
                    }
                    results = sb.toString();

                } else {
                    Toast toast = Toast.makeText(this, getResources().getText(R.string.recognition_error), Toast.LENGTH_SHORT);
                    toast.show();
                }
            } else {
                Toast toast = Toast.makeText(this, getResources().getText(R.string.recognition_error), Toast.LENGTH_SHORT);
                toast.show();
            }
            recognitionText.setText(results);

            super.onActivityResult(requestCode, resultCode, data);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onPause() {
        // Speech is stopped whenever the activity leaves the foreground.
        ttsManager.stop();
        super.onPause();
    }

}
