/*
 * Shows a course as a series of parts handed in through the intent as three parallel string lists
 * (codes, values, titles) and renders each part in a web view. A part may be an image with
 * tappable buttons built from a .med asset, an asset HTML page, a generated help page or a
 * progress report. Taps on page links go through BookWebViewClient to handleUrl, which plays
 * audio, opens a pop-up panel, starts another activity or hands the link to the system. The
 * playback code shares mediaPlayer, playbackState, currentAudioFile and progressHandler. The
 * player must be reset before preparePlayback, and playback starts in the prepared listener, not
 * in preparePlayback. openLesson also clears any audio and pop-up before it shows a new part.
 */
package org.zalmezo.viewpoint1demo;

import androidx.appcompat.app.AppCompatActivity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.RecyclerView;

import app.classroom.InAppPageLoader;
import app.classroom.PageNumberAdapter;
import app.classroom.PersianDateFormatter;
import app.classroom.QuestionStore;
import app.classroom.RecyclerTouchListener;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public class BookViewActivity extends AppCompatActivity {
    /**
     * These part codes are compared with exact equals against lessonCodes entries in openLesson to
     * pick how a part is shown, so case and angle brackets must match. A code that matches none of
     * them leaves the previous page on screen.
     */
    public String bookViewerTag = "<bookviewer>";
    public String htmlViewerTag = "<htmlviewer>";
    public String htmlViewer2Tag = "<htmlviewer2>";
    public String runClassroomTag = "<runclassroom>";
    public String runHelpTag = "<runhelp>";
    public String runReportTag = "<runreport>";

    /**
     * Receives the taps and long presses on the page strip.
     */
    public interface ItemClickHandler {
        void onItemClick(View view, int position);
    }

    /**
     * Main page view, filled by openLesson and by the in-app loader. navigateBack reads its URL
     * and history to decide between going back and exiting.
     */
    public CustomWebView lessonsWebView;
    /**
     * These three lists are parallel and indexed by part position: openLesson reads lessonCodes
     * and lessonValues at the same index. The report pairs lessonTitles with lessonValues and
     * looks up titles by a 1-based lesson number minus one.
     */
    public ArrayList<String> lessonCodes;
    public ArrayList<String> lessonValues;

    public ArrayList<String> lessonTitles;
    /**
     * Horizontal strip of page numbers; its adapter is sized to lessonCodes.size(), so item
     * position equals part index.
     */
    public RecyclerView lessonsGridView;

    /**
     * Record types in a .med asset. The five button tags become positioned links in
     * buildMediaItemHtml; backgroundTag is only looked for by readBackgroundColor, and
     * buildMediaItemHtml returns an empty string for it.
     */
    public String soundButtonTag = "<soundbutton>";
    public String videoButtonTag = "<videobutton>";
    public String pixButtonTag = "<pixbutton>";
    public String htmButtonTag = "<htmbutton>";
    public String conversationButtonTag = "<conversationbutton>";
    public String backgroundTag = "<background>";

    /**
     * alertWebView inside alertDialogLayout forms the pop-up panel. It is shown by setting
     * VISIBLE, and hidden with GONE by its close button, by back, and by openLesson.
     */
    public CustomWebView alertWebView;
    public ConstraintLayout alertDialogLayout;

    /**
     * Transitions: isStop becomes isPlaying in the prepared listener; isPlaying and isPause swap
     * through the play button and onPause; stopPlayback or a failed preparePlayback sets isStop.
     */
    public enum PlaybackState { isPlaying, isPause, isStop }
    public PlaybackState playbackState = PlaybackState.isStop;
    public ConstraintLayout mediaPlayerLayout;
    public SeekBar songProgressBar;
    public TextView durationText;
    public ImageButton playButton;
    public MediaPlayer mediaPlayer = null;
    /**
     * Millisecond position the prepared listener seeks to when it is above zero; it is cleared
     * right after, so it applies to one preparation only.
     */
    public int resumePosition = 0;
    /**
     * Created in onCreate on the UI thread, so progressUpdater runs there and may touch views
     * directly.
     */
    public Handler progressHandler = null;
    /**
     * canExit and exitTimer implement exit on a second press. While canExit is true, the next
     * handleExit only arms a 5-second window; while it is false, the next call finishes the
     * activity.
     */
    public CountDownTimer exitTimer = null;
    public boolean canExit = true;
    /**
     * File name relative to the Classroom asset folder. handleUrl sets it before preparePlayback,
     * and the play button reuses it to replay after a stop.
     */
    public String currentAudioFile = "";
    public String classTitle = "";

    /**
     * Read from the "SelectedLesson" extra; -1 means none. It is forwarded to the album and
     * conversation screens and gates the completion file written by openLesson.
     */
    public int selectedLesson = -1;
    /**
     * Index of the part last opened by openLesson, forwarded with selectedLesson to the album and
     * conversation screens.
     */
    public int selectedPart = -1;

    /**
     * Polls the player and reposts itself every 100 ms, so the loop continues until
     * removeCallbacks is called. Pause, stop and seek-drag paths all remove it. Example: position
     * 45,000 of 180,000 ms gives progress 45,000 * 100 / 180,000 = 25.
     */
    public final Runnable progressUpdater = new Runnable() {
        @SuppressLint("DefaultLocale")
        @Override
        public void run() {
            long totalDuration = mediaPlayer.getDuration();
            long currentDuration = mediaPlayer.getCurrentPosition();

            // Updating progress bar
            int progress = (int) (currentDuration * 100 / totalDuration);

            // Updating progress bar
            songProgressBar.setProgress(progress);

            // Whole minutes, then the seconds left after them. Example: 125,000 ms is 2 minutes,
            // and 125 - 120 = 5 seconds, shown as "02:05".
            durationText.setText(String.format(Locale.ENGLISH, "%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(currentDuration), TimeUnit.MILLISECONDS.toSeconds(currentDuration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(currentDuration))));

            // Run again after 100 milliseconds
            progressHandler.postDelayed(this, 100);
        }
    };

    /**
     * Sets up both web views, the pop-up panel and the player bar before it checks the intent
     * lists. When a list is missing, it stops before the page strip exists; otherwise it ends by
     * opening part 0.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_book_view);

        lessonsWebView = findViewById(R.id.lessons_webView);
        // The pop-up view below gets the same settings: JavaScript on, pinch zoom without
        // on-screen controls, and UTF-8 as the default text encoding. Each view gets its own
        // BookWebViewClient, so links in either one pass through handleUrl.
        lessonsWebView.getSettings().setUseWideViewPort(false);
        lessonsWebView.getSettings().setDisplayZoomControls(false);
        lessonsWebView.getSettings().setBuiltInZoomControls(true);
        lessonsWebView.getSettings().setJavaScriptEnabled(true);
        lessonsWebView.getSettings().setLoadWithOverviewMode(true);
        lessonsWebView.getSettings().setSupportZoom(true);
        lessonsWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        lessonsWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        lessonsWebView.setScrollbarFadingEnabled(false);
        lessonsWebView.setWebViewClient(new BookWebViewClient());

        alertWebView = findViewById(R.id.alert_webView);
        alertWebView.getSettings().setUseWideViewPort(false);
        alertWebView.getSettings().setDisplayZoomControls(false);
        alertWebView.getSettings().setBuiltInZoomControls(true);
        alertWebView.getSettings().setJavaScriptEnabled(true);
        alertWebView.getSettings().setLoadWithOverviewMode(true);
        alertWebView.getSettings().setSupportZoom(true);
        alertWebView.getSettings().setDefaultTextEncodingName("UTF-8");
        alertWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        alertWebView.setScrollbarFadingEnabled(false);
        alertWebView.setWebViewClient(new BookWebViewClient());

        alertDialogLayout = findViewById(R.id.AlertDialog);
        // The panel starts hidden; handleUrl shows it for video notices, .htm pages and .jpg
        // pictures.
        alertDialogLayout.setVisibility(View.GONE);
        ImageButton btnDialogClose = findViewById(R.id.btnDialogClose);
        btnDialogClose.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                alertDialogLayout.setVisibility(View.GONE);
            }

        });

        mediaPlayerLayout = findViewById(R.id.book_mediaplayer);
        // INVISIBLE rather than GONE keeps the bar laid out, so setAlertHeight can still read its
        // height and top while no audio is showing.
        mediaPlayerLayout.setVisibility(View.INVISIBLE);
        // Init media player
        mediaPlayer = new MediaPlayer();
        // Init handler to refresh duration
        progressHandler = new Handler();

        mediaPlayer.setScreenOnWhilePlaying(true);
        // At the end of a track the player is stopped and reset through stopPlayback. Pressing
        // play afterwards takes the else branch of the play button and prepares currentAudioFile
        // again.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                onStopClicked();
            }
        }
        );
        // Playback actually starts here, not in preparePlayback. The listener also enables the
        // seek bar, switches the icon to pause, starts the progress loop and shows the bar, so
        // every successful preparation ends up playing.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                if (resumePosition>0) {
                    mediaPlayer.seekTo(resumePosition);
                    resumePosition = 0;
                }
                mediaPlayer.start();
                songProgressBar.setEnabled(true);
                playButton.setImageResource(R.drawable.baseline_pause_white_48);
                playbackState = PlaybackState.isPlaying;
                scheduleProgressUpdate();
                mediaPlayerLayout.setVisibility(View.VISIBLE);
            }
        }
        );

        durationText = findViewById(R.id.songDuration);

        // Closing the bar also stops the audio, so no sound keeps playing behind a hidden bar.
        ImageButton btnClose = findViewById(R.id.btnClose);
        btnClose.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                onStopClicked();
                mediaPlayerLayout.setVisibility(View.INVISIBLE);
            }

        });

        playButton = findViewById(R.id.btnPlay);
        songProgressBar = findViewById(R.id.songProgressBar);
        songProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            // Stopping the loop while the thumb is dragged keeps progressUpdater from moving it
            // back under the finger.
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // remove message Handler from updating progress bar
                progressHandler.removeCallbacks(progressUpdater);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Removing first avoids running two update chains at once when
                // scheduleProgressUpdate posts a new one.
                progressHandler.removeCallbacks(progressUpdater);
                int totalDuration = mediaPlayer.getDuration();
                // progressToTimer returns whole seconds, so they are scaled back to milliseconds
                // for seekTo. Example: progress 50 on a 185,400 ms track gives 92 s and a seek to
                // 92,000 ms.
                int currentPosition = progressToTimer(seekBar.getProgress(), totalDuration);

                // forward or backward to certain seconds
                mediaPlayer.seekTo(currentPosition * 1000);

                // update timer progress again
                scheduleProgressUpdate();
            }

        });
        // Three-way toggle on playbackState: pause while playing, resume while paused, otherwise
        // reset and prepare currentAudioFile again. When the file is empty or the open fails,
        // preparePlayback leaves the state at isStop.
        playButton.setOnClickListener(new View.OnClickListener () {
            @Override
            public void onClick(View v) {
                if (playbackState==PlaybackState.isPlaying) {
                    mediaPlayer.pause();
                    playbackState = PlaybackState.isPause;
                    playButton.setImageResource(R.drawable.baseline_play_arrow_white_48);
                    progressHandler.removeCallbacks(progressUpdater);
                } else if (playbackState==PlaybackState.isPause) {
                    mediaPlayer.start();
                    songProgressBar.setEnabled(true);
                    playButton.setImageResource(R.drawable.baseline_pause_white_48);
                    playbackState = PlaybackState.isPlaying;
                    scheduleProgressUpdate();
                } else {
                    mediaPlayer.stop();
                    mediaPlayer.reset();
                    preparePlayback();
                }
            }
        }
        );

        // All three lists are required. When any is missing, a fixed toast is shown and the
        // activity finishes; the return is needed because finish() does not end onCreate.
        lessonCodes = getIntent().getStringArrayListExtra("cCode");
        lessonValues = getIntent().getStringArrayListExtra("cValue");
        lessonTitles = getIntent().getStringArrayListExtra("cTitle");
        if (lessonCodes==null || lessonValues==null || lessonTitles==null) {
            Toast.makeText(this, "\u0644\u0637\u0641\u0627 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631 \u062f\u0648\u0631\u0647 \u0622\u0645\u0648\u0632\u0634\u06cc \u0631\u0627 \u0628\u0635\u0648\u0631\u062a \u0643\u0627\u0645\u0644 \u062f\u0631 \u0633\u06cc\u0633\u062a\u0645 \u062e\u0648\u062f \u0646\u0635\u0628 \u0646\u0645\u0627\u06cc\u06cc\u062f.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        // classTitle may be left null here when the extra is absent; it is only used in the report
        // heading.
        try {
            selectedLesson = getIntent().getIntExtra("SelectedLesson", -1);
            classTitle = getIntent().getStringExtra("cClassTitle");
        }
        catch (Exception ignore) {}

        lessonsGridView = findViewById(R.id.lessons_gridView);
        // Uses a LinearLayoutManagerWithSmoothScroller so that smoothScrollToPosition in the touch
        // handler below can animate.
        lessonsGridView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(getApplicationContext()));
        lessonsGridView.setItemAnimator(new DefaultItemAnimator());

        PageNumberAdapter pageAdapter = new PageNumberAdapter(lessonCodes.size());
        lessonsGridView.setAdapter(pageAdapter);

        // A negative position means the touch hit no item and is ignored. After opening the part,
        // the strip scrolls to the item before it, so the previous page number stays in view.
        // Scroll errors are swallowed.
        lessonsGridView.addOnItemTouchListener(new RecyclerTouchListener(getApplicationContext(), lessonsGridView, new RecyclerTouchListener.ItemClickListener() {
            @Override
            public void onItemClick(View itemView, int position) {
                if (position < 0) {
                    return;
                }
                onLessonClicked(position);
                if (position >= 1) {
                    try {
                        lessonsGridView.smoothScrollToPosition(position - 1);
                    }
                    catch (Exception ignore) {}
                }
            }

        }));

        // fab always goes to the two-press exit; fab2 goes through navigateBack, which may step
        // back in web history first.
        ExtendedFloatingActionButton exitFab = findViewById(R.id.fab);
        exitFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onExitClicked();
            }
        }
        );
        ExtendedFloatingActionButton backFab = findViewById(R.id.fab2);
        backFab.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                onBackClicked();
            }
        }
        );
        // With a single part the strip is of little use, so its border view is hidden and the back
        // button is shown.
        if (lessonCodes.size() == 1) {
            showLessonsGrid();
        }
        openLesson(0);
    }

    /**
     * Builds the trailing HTML block of the help and report pages: a row of four linked icons and
     * a version line. Icon width is one sixth of the screen width in scaled units, capped at 96,
     * with a quarter of that as the gap. Example: 1080 px at scaledDensity 3 gives 360, so icons
     * are 60 wide with 15 gaps (285 in all). At 1200 the width would be 200, so the cap of 96
     * applies with 24 gaps. The relative image names resolve against the base URL of the page that
     * includes the block.
     */
    public final String buildFooterHtml() {
        String footerHtml = "<br />";
        try {
            DisplayMetrics dm = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(dm);
            float screenWidth = dm.widthPixels / dm.scaledDensity;
            int imageWidth = (int)(screenWidth / 6);
            if (imageWidth > 96) {
                imageWidth = 96;
            }
            int hMargin = imageWidth / 4;

            footerHtml = "<br />";
            footerHtml += "<div style=\"text-align: center; margin-top: 1em; padding-top: 1em; direction: ltr;  border-top: 1px #dbdbdb solid; white-space: nowrap; overflow-x: hidden;\">";

            footerHtml += "<a href=\"" + "http://www.academy.example" + "\">";
            footerHtml += "<img alt=\"\" src=\"ABF71D41.png\" style=\"margin-right: " + hMargin + "px; width: " + imageWidth + "px; height: auto;\" /></a>";
            footerHtml += "<a href=\"" + "http://www.academy.example/eTest" + "\">";
            footerHtml += "<img alt=\"\" src=\"ABF71D42.png\" style=\"margin-right: " + hMargin + "px; width: " + imageWidth + "px; height: auto;\" /></a>";
            footerHtml += "<a href=\"" + "http://www.academy.example/TChannel" + "\">";
            footerHtml += "<img alt=\"\" src=\"ABF71D43.png\" style=\"margin-right: " + hMargin + "px; width: " + imageWidth + "px; height: auto;\" /></a>";
            footerHtml += "<a href=\"" + "http://www.academy.example/Course" + "\">";
            footerHtml += "<img alt=\"\" src=\"ABF71D44.png\" style=\"width: " + imageWidth + "px; height: auto;\" /></a>";

            footerHtml += "</div>";
        }
        catch (Exception ignore) {}

        // Stays 0 when the package lookup fails. The version block is appended even when the icon
        // row failed and only "<br />" was kept.
        int versionCode = 0;
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (Exception ignore) {}

        footerHtml += "<div style=\"font-size: x-small; margin: 1em .5em 0 .5em; border-top: 1px #dbdbdb solid; border-bottom: 1px #dbdbdb solid; padding: .5em; color: #757575; min-height: 48px;\">";
        footerHtml += "<img alt=\"\" src=\"ABF71D10.png\" style=\"float: left; margin-right: 1em; width: 48px; height: auto;\" />";
        footerHtml += "<p style=\"padding: 0 1em 0 1em;\"><span style=\"font-size: small;\">Academy eLearning Center ver " + versionCode + "</span><br />All rights reserved, Copyright \u00a9 Sample Author 2001-2020.";
        footerHtml += "</p></div>";

        return footerHtml;
    }

    /**
     * Sends every navigation to handleUrl. Returning true means the WebView does not load the URL.
     * Only when handleUrl returns false does the default behaviour load it inside the view.
     */
    public class BookWebViewClient extends WebViewClient {

        /**
         * Callback used by older WebView versions. An exception in handleUrl still returns true,
         * so a link that fails while being handled is not loaded either.
         */
        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            try {
                if (!handleUrl(url.trim())) {
                    return super.shouldOverrideUrlLoading(view, url);
                }
            }
            catch (Exception ignore) {}
            return true;
        }
        /**
         * Request-based form of the same callback, used from API 24; it behaves like the string
         * form.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            try {
                if (!handleUrl(request.getUrl().toString().trim())) {
                    return super.shouldOverrideUrlLoading(view, request);
                }
            }
            catch (Exception ignore) {}
            return true;
        }

        /**
         * Only load failures of URLs containing "/inapp" (any case) are handled here: a centered
         * toast is shown, loading stops and handleExit is called. The first press only arms the
         * two-press exit and does not close the screen. Other errors go to the default handling.
         */
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            try {
                String url = "";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    url = request.getUrl().toString();
                }
                else {
                    url = view.getUrl();
                }
                if (url.trim().toLowerCase().contains("/inapp")) {
                    Toast toast = Toast.makeText(getBaseContext(), "\u062e\u0637\u0627 \u062f\u0631 \u0648\u0631\u0648\u062f \u0628\u0647 \u0622\u0645\u0648\u0632\u0634\u06af\u0627\u0647 \u0645\u062c\u0627\u0632\u06cc\n\u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0634\u0628\u06a9\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a \u0631\u0627 \u0628\u0631\u0631\u0633\u06cc \u0646\u0645\u0627\u06cc\u06cc\u062f.", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                    view.stopLoading();
                    onExitClicked();
                }
                else {
                    super.onReceivedError(view, request, error);
                }
            }
            catch (Exception ignore) {}
        }
    }

    private boolean handleUrl(String url) {
        if (url.contains("https://")) {
            return openExternal(url, false);
        }
        // Plain http is lowercased and opened outside with tracking parameters, except "/inapp"
        // pages, which stay in the WebView.
        if (url.contains("http://")) {
            url = url.toLowerCase();
            if (!url.contains("/inapp")) {
                return openExternal(url, true);
            }
            return false;
        }
        // Everything after the first scheme prefix is the command. Each recognised command returns
        // true so that the WebView never tries to load the custom scheme.
        if (url.contains("zalmezo://")) {
            String relUrl = url;
            int schemeStart = relUrl.indexOf("zalmezo://");
            // Everything after the first occurrence of the scheme prefix becomes relUrl.
            relUrl = relUrl.substring(schemeStart + "zalmezo://".length());
            if (relUrl == null || relUrl.equals("")) {
                return true;
            }
            // Consumed with no action.
            if (relUrl.startsWith("go/nextpage")) {
                return true;
            }
            // Same steps as the runclassroom part in openLesson: the loading page is shown at
            // once, and the InAppPageLoader built with this activity runs 500 ms later.
            if (relUrl.startsWith("go/enterclassroom")) {
                showLessonsGrid();
                try {
                    showLoadingPage();
                    new Handler().postDelayed(new InAppPageLoader(this), 500);
                }
                catch (Exception ignore) {}
                return true;
            }
            if (relUrl.startsWith("go/exitclassroom")) {
                navigateBack();
                return true;
            }
            // Shows a fixed notice; substring(9) drops the "download/" prefix.
            if (relUrl.startsWith("download/")) {
                String fileName = relUrl.substring(9);
                fileName = fileName.replace("\\", "");
                fileName = fileName.replace("/", "");

                showExerciseDownloadToast();
                return true;
            }
            // substring(5) drops "play/"; stripping slashes and backslashes leaves one flat name
            // inside the Classroom asset folder. Example: "play/sub/a.mp3" becomes "suba.mp3".
            if (relUrl.startsWith("play/")) {
                String fileName = relUrl.substring(5);
                fileName = fileName.replace("\\", "");
                fileName = fileName.replace("/", "");

                // The player must be stopped and reset before a new data source can be set.
                // currentAudioFile is set first because preparePlayback reads it.
                if (fileName.endsWith(".mp3")) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();
                    currentAudioFile = fileName;
                    preparePlayback();

                }else if (fileName.endsWith(".wmv") || fileName.endsWith(".mp4")) {
                    if (!isNetworkAvailable()) {
                        Toast toast = Toast.makeText(getBaseContext(), "\u062e\u0637\u0627 \u062f\u0631 \u0627\u062a\u0635\u0627\u0644 \u0628\u0647 \u0627\u06cc\u0646\u062a\u0631\u0646\u062a\n\u067e\u062e\u0634 \u0641\u0627\u06cc\u0644 \u0648\u06cc\u062f\u06cc\u0648\u06cc\u06cc \u062f\u0631 \u0646\u0633\u062e\u0647 \u0627\u0646\u062f\u0631\u0648\u06cc\u062f \u0641\u0642\u0637 \u0628\u0635\u0648\u0631\u062a \u0622\u0646\u0644\u0627\u06cc\u0646 \u0627\u0645\u06a9\u0627\u0646\u067e\u0630\u06cc\u0631 \u0645\u06cc \u0628\u0627\u0634\u062f.", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                        return true;
                    }
                    String html = buildPageHeader();
                    html += "<div class=\"DivBorder p-fa\" style=\"margin-top: .5em;\">";
                    html += "<p>\u062c\u0647\u062a \u0645\u0634\u0627\u0647\u062f\u0647 \u0648\u06cc\u062f\u06cc\u0648\u06cc \u0627\u06cc\u0646 \u0628\u062e\u0634 \u0628\u0635\u0648\u0631\u062a \u0622\u0646\u0644\u0627\u06cc\u0646\u060c \u06af\u0632\u06cc\u0646\u0647 \u00ab\u067e\u062e\u0634 \u0622\u0646\u0644\u0627\u06cc\u0646\u00bb \u0631\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u0645\u0627\u06cc\u06cc\u062f:</p>";
                    String videoLink = "http://www.academy.example/Viewer/?media=" + fileName;
                    html += "<div style=\"font-size: medium; text-align: center;\"><a class=\"DivBtn\" href=\"" + videoLink + "\">\u067e\u062e\u0634 \u0622\u0646\u0644\u0627\u06cc\u0646</a></div>";
                    html += "<br /><hr /><p style=\"font-size: small;\">\u0646\u0645\u0627\u06cc\u0634 \u0641\u0627\u06cc\u0644\u0647\u0627\u06cc \u0648\u06cc\u062f\u06cc\u0648\u06cc\u06cc\u060c \u062a\u0646\u0647\u0627 \u062f\u0631 <strong>\u0646\u0633\u062e\u0647 \u0648\u06cc\u0646\u062f\u0648\u0632</strong> \u0628\u0635\u0648\u0631\u062a \u0622\u0641\u0644\u0627\u06cc\u0646 \u0627\u0645\u06a9\u0627\u0646\u067e\u0630\u06cc\u0631 \u0645\u06cc \u0628\u0627\u0634\u062f.</p>";
                    html += "</div></body></html>";
                    // 220 dp is a request; setAlertHeight clamps it between its minimum and
                    // maximum.
                    setAlertHeight(dpToPx(220));
                    alertWebView.loadDataWithBaseURL("file:///android_asset/Data/res/", html, "text/html", "UTF-8", null);
                    alertDialogLayout.setVisibility(View.VISIBLE);
                    return true;

                }else if (fileName.endsWith(".htm") || fileName.endsWith(".jpg")) {
                    if (fileName.endsWith(".htm")) {
                        setAlertHeight(-1);
                        alertWebView.loadUrl("file:///android_asset/Classroom/" + fileName);
                    }
                    else {
                        try {
                            InputStream istr = getAssets().open("Classroom/" + fileName);
                            Bitmap bitmap = BitmapFactory.decodeStream(istr);
                            istr.close();
                            DisplayMetrics dm = new DisplayMetrics();
                            getWindowManager().getDefaultDisplay().getMetrics(dm);
                            int margin = dpToPx(10);
                            float screenWidth = (float)(dm.widthPixels - margin) / dm.scaledDensity;
                            int schW = (int)screenWidth;
                            int schH = (int)((float)schW / (float)bitmap.getWidth() * (float)bitmap.getHeight());
                            setAlertHeight(schH);
                            String html = "<html><body style=\"background-color: #ffffff; margin: 0px; padding: 0px; width: 100%;\"><div style=\"position: absolute; left: 0px; top: 0px; margin: 0px; padding: 0px;\">";
                            html += "<img src=\"" + fileName + "\" alt=\"\" style=\"position: absolute; left: 0px; top: 0px; margin: 0px; padding: 0px; width: " + schW + "px;\" />";
                            html += "</div></body></html>";
                            alertWebView.loadDataWithBaseURL("file:///android_asset/Classroom/", html, "text/html", "UTF-8", null);
                        }
                        catch (Exception ignore) {
                            // When the picture cannot be opened or decoded, the bare name is
                            // loaded as a URL at full height instead.
                            setAlertHeight(-1);
                            alertWebView.loadUrl(fileName);
                        }
                    }
                    // Resets the scroll position so a reused panel starts at the top of the new
                    // content.
                    alertWebView.scrollTo(0, 0);
                    alertDialogLayout.setVisibility(View.VISIBLE);

                }else if (fileName.endsWith(".m3u")) {
                    showAudioUnsupportedToast();
                    return true;
                }else if (fileName.endsWith(".m3x")) {
                    openAlbum(fileName);
                    return true;
                }else if (fileName.endsWith(".txt")) {
                    openConversation(fileName);
                }
                return true;
            }
        }
        // Not a recognised scheme, so the WebView loads it itself.
        return false;
    }

    /**
     * Appends campaign query parameters built from the app name (spaces removed, or "elearning" if
     * it cannot be read) and the version code (0 if unknown). A URL that already has "?" gets "&"
     * and the parameters. Otherwise a "/" is added when missing, then "?" and the parameters. Any
     * failure returns the URL as it was.
     */
    public final String addTrackingParams(String sUrl) {
        try {
            String paramStr = "utm_source=android&utm_medium=";

            String appName = "elearning";
            try {
                appName = getResources().getString(R.string.app_name).replace(" ", "").trim();
            } catch (Exception ignore) {
            }
            paramStr += appName;

            paramStr += "&utm_campaign=android_application&utm_version=";
            int versionCode = 0;
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                versionCode = pInfo.versionCode;
            } catch (Exception ignore) {
            }
            paramStr += String.valueOf(versionCode);

            if (sUrl.contains("?")) {
                sUrl += "&";
                sUrl += paramStr;
            }
            else {
                if (!sUrl.endsWith("/"))
                    sUrl += "/";

                sUrl += "?";
                sUrl += paramStr;
            }
        }
        catch (Exception ignore) {}
        return sUrl;
    }

    /**
     * Hands the URL to whatever app handles ACTION_VIEW. Failures, such as no app able to open it,
     * are swallowed, and the result is true in every case, so handleUrl always treats the link as
     * consumed.
     */
    public final boolean openExternal(String sUrl, boolean paramTracking) {
        try {
            if (paramTracking) {
                sUrl = addTrackingParams(sUrl);
            }
            Uri uri = Uri.parse(sUrl);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
        catch (Exception ignore) {}
        return true;
    }

    /**
     * Cuts any prefix before the last "Classroom/". The pos > 0 test leaves a name that already
     * starts with it untouched. Names coming from handleUrl have no slashes, so lastIndexOf gives
     * -1 and they pass unchanged. The lesson and part indexes go along as extras.
     */
    public final void openAlbum(String albumFile) {
        String folder = "Classroom/";
        int pos = albumFile.lastIndexOf(folder);
        if (pos > 0) {
            albumFile = albumFile.substring(pos);
        }

        Intent intent = new Intent(this, AlbumActivity.class);
        intent.putExtra("param", albumFile);
        intent.putExtra("SelectedLesson", selectedLesson);
        intent.putExtra("SelectedPart", selectedPart);
        startActivity(intent);
    }

    /**
     * Trims the path and passes the lesson and part indexes in the same way as openAlbum.
     */
    public final void openConversation(String convFile) {
        String folder = "Classroom/";
        int pos = convFile.lastIndexOf(folder);
        if (pos > 0) {
            convFile = convFile.substring(pos);
        }

        Intent intent = new Intent(this, ConvActivity.class);
        intent.putExtra("param", convFile);
        intent.putExtra("SelectedLesson", selectedLesson);
        intent.putExtra("SelectedPart", selectedPart);
        startActivity(intent);
    }

    private void onLessonClicked(int lessonIndex) {
        openLesson(lessonIndex);
    }

    private void onExitClicked() {
        handleExit();
    }

    private void onBackClicked() {
        navigateBack();
    }

    private void onStopClicked() {
        stopPlayback();
    }

    /**
     * Returns the bar to its idle look and the player to the idle state, where a new data source
     * may be set. An exception at any step skips the remaining ones, including setting isStop.
     */
    public final void stopPlayback() {
        try {
            // Stop progress updater
            songProgressBar.setProgress(0);
            songProgressBar.setEnabled(false);
            if (playbackState == PlaybackState.isPlaying) {
                progressHandler.postDelayed(progressUpdater, 100);
            }
            // Set play button icon to play.
            playButton.setImageResource(R.drawable.baseline_play_arrow_white_48);
            progressHandler.removeCallbacks(progressUpdater);

            // Update media time.
            durationText.setText("");

            // Stop media player.
            mediaPlayer.stop();
            mediaPlayer.reset();
            playbackState = PlaybackState.isStop;
        }
        catch (Exception ignore) {}
    }

    /**
     * Expects a reset player and a set currentAudioFile. openFd works only for assets stored
     * uncompressed in the package, and any failure leaves the state isStop. The descriptor is
     * closed once the player has its data source.
     */
    public final void preparePlayback() {
        try {
            AssetFileDescriptor afd = getAssets().openFd("Classroom/" + currentAudioFile);
            long startOffset = afd.getStartOffset();
            long length = afd.getLength();
            mediaPlayer.setDataSource(afd.getFileDescriptor(), startOffset, length);
            afd.close();
            mediaPlayer.prepare();
        }
        catch (Exception ignore) {
            playbackState = PlaybackState.isStop;
        }
    }

    /**
     * Steps back in web history only on an in-app page: the URL must contain both "/inapp" and
     * "clx=" (any case) and have history. Any other page, including local asset pages and a null
     * URL, goes to the two-press exit.
     */
    public final void navigateBack() {
        String tempUrl = lessonsWebView.getUrl();
        if (tempUrl == null || !tempUrl.toLowerCase().contains("/inapp") || !tempUrl.toLowerCase().contains("clx=") || !lessonsWebView.canGoBack()) {
            handleExit();
        }
        else {
            lessonsWebView.goBack();
        }
    }

    /**
     * The first call shows a notice, starts a 5-second timer and clears canExit. A second call
     * inside that window cancels the timer and toast and finishes the activity. When the timer
     * finishes, canExit is set again, so a later press starts over.
     */
    public final void handleExit() {
        // Exit application on a second press.
        final Toast toast = Toast.makeText(getBaseContext(), "\u062c\u0647\u062a \u062e\u0631\u0648\u062c \u06af\u0632\u06cc\u0646\u0647 \u0628\u0627\u0632\u06af\u0634\u062a \u0631\u0627 \u0645\u062c\u062f\u062f\u0627 \u0627\u0646\u062a\u062e\u0627\u0628 \u0646\u0645\u0627\u06cc\u06cc\u062f.", Toast.LENGTH_SHORT);
        if (canExit) {
            toast.show();
            exitTimer = new CountDownTimer(5000, 5000) {
                public void onTick(long millisUntilFinished) {
                    toast.show();
                }
                public void onFinish() {
                    canExit = true;
                }
            };
            exitTimer.start();
            canExit = false;
        }else{
            if (exitTimer!=null){
                exitTimer.cancel();
                toast.cancel();
                exitTimer = null;
            }
            finish();
        }
    }

    /**
     * Order of priority: close an open panel first. If no audio is loaded, navigate back.
     * Otherwise stop the audio and hide the bar. A paused track counts as loaded, so back stops it
     * rather than leaving the part.
     */
    @Override
    public void onBackPressed() {
        if (alertDialogLayout.getVisibility() == View.VISIBLE) {
            alertDialogLayout.setVisibility(View.GONE);

        }else if (playbackState== PlaybackState.isStop) {
            navigateBack();

        }else {
            onStopClicked();
            mediaPlayerLayout.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onDestroy() {
        // Stop before release; after release the player must not be used again.
        stopPlayback();
        mediaPlayer.release();
        super.onDestroy();
    }

    /**
     * Only a playing track is paused, with the icon switched to play, so returning to the screen
     * needs a tap on play to resume.
     */
    @Override
    public void onPause() {
        try {
            if (playbackState == PlaybackState.isPlaying) {
                playButton.setImageResource(R.drawable.baseline_play_arrow_white_48);
                mediaPlayer.pause();
                playbackState = PlaybackState.isPause;
            }
        }
        catch (Exception ignore) {}
        super.onPause();
    }

    /**
     * False when there is no active network or when the lookup throws.
     */
    private boolean isNetworkAvailable() {
        boolean isConnected = false;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            isConnected = activeNetworkInfo != null && activeNetworkInfo.isConnected();
        }
        catch (Exception ignore) {}
        return isConnected;
    }

    /**
     * Centered long toast with fixed text, shown for download links.
     */
    public final void showExerciseDownloadToast() {
        Toast toast = Toast.makeText(getBaseContext(),
                "\u062f\u0627\u0646\u0644\u0648\u062f \u0641\u0627\u06cc\u0644\u0647\u0627\u06cc \u062a\u0645\u0631\u06cc\u0646 \u062a\u0646\u0647\u0627 \u062f\u0631 \u0646\u0633\u062e\u0647 \u06a9\u0627\u0645\u067e\u06cc\u0648\u062a\u0631 \u0627\u0645\u06a9\u0627\u0646\u067e\u0630\u06cc\u0631 \u0645\u06cc \u0628\u0627\u0634\u062f.",
                Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Same centered notice style, shown for .m3u links.
     */
    public final void showAudioUnsupportedToast() {
        Toast toast = Toast.makeText(getBaseContext(),
                "\u067e\u062e\u0634 \u0648 \u0645\u0642\u0627\u06cc\u0633\u0647 \u0641\u0627\u06cc\u0644 \u0635\u0648\u062a\u06cc \u062a\u0644\u0641\u0638 \u062a\u0646\u0647\u0627 \u062f\u0631 \u0646\u0633\u062e\u0647 \u06a9\u0627\u0645\u067e\u06cc\u0648\u062a\u0631 \u0627\u0645\u06a9\u0627\u0646\u067e\u0630\u06cc\u0631 \u0645\u06cc \u0628\u0627\u0634\u062f.",
                Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * Posts only while playing, so calls made in other states do not start the loop.
     */
    private void scheduleProgressUpdate() {
        if (playbackState == PlaybackState.isPlaying) {
            progressHandler.postDelayed(progressUpdater, 100);
        }
    }

    /**
     * Converts a progress percentage to a position in seconds.
     *
     * @param progress      - This is progress percentage
     * @param totalDuration - total audio duration in milliseconds
     */
    private int progressToTimer(int progress, int totalDuration) {
        int currentDuration = 0;
        // Milliseconds are cut to whole seconds before scaling. Example: progress 25 on 200,500 ms
        // gives 200 s and then 50 s.
        totalDuration = totalDuration / 1000;
        currentDuration = (int) (((double) progress / 100) * totalDuration);

        // return current position in seconds
        return currentDuration;
    }

    /**
     * Out-of-range indexes are ignored. Any audio is stopped and the bar and panel are hidden
     * before the part's code picks how it is shown. Opening the last part with a lesson selected
     * also writes a completion file.
     */
    public final void openLesson(int index) {
        if (index < 0 || index >= lessonCodes.size()) {
            return;
        }

        selectedPart = index;

        if (playbackState != PlaybackState.isStop) {
            stopPlayback();
        }

        mediaPlayerLayout.setVisibility(View.INVISIBLE);
        alertDialogLayout.setVisibility(View.GONE);

        // The value is a base name shared by a .jpg picture and a .med record file. ratio maps
        // picture pixels to screen width. Example: a 1200 px picture on a screen 360 wide gives
        // 0.3.
        if (lessonCodes.get(index).equals(bookViewerTag)) {

            String medFile = lessonValues.get(index) + ".med";
            try {
                InputStream istr = getAssets().open("Classroom/" + lessonValues.get(index) + ".jpg");
                Bitmap bitmap = BitmapFactory.decodeStream(istr);
                istr.close();
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                float screenWidth = dm.widthPixels / dm.scaledDensity;
                int schW = (int)screenWidth;
                int imgWidth = bitmap.getWidth();
                float ratio = (float)schW / (float)imgWidth;

                // Expects "r;g;b". Fewer than three fields or a bad number keep white. Example:
                // "240;230;200" gives "#f0e6c8". The layout behind the web view gets the same
                // color from rgbR, rgbG and rgbB.
                String rgbsStr = readBackgroundColor(medFile);
                String[] rgbsValue = rgbsStr.split(";");
                int rgbR = 255;
                int rgbG = 255;
                int rgbB = 255;
                String bgColor = "#ffffff";
                try {
                    if (rgbsValue.length > 2) {
                        rgbR = Integer.parseInt(rgbsValue[0]);
                        rgbG = Integer.parseInt(rgbsValue[1]);
                        rgbB = Integer.parseInt(rgbsValue[2]);
                        bgColor = String.format(Locale.ENGLISH, "#%02x%02x%02x", rgbR, rgbG, rgbB);
                    }
                }
                catch (Exception ignore) {}

                // The picture is pinned at the top left at screen width, and the buttons from
                // buildClassroomHtml are positioned over it. The Classroom base URL resolves the
                // relative picture name.
                String html = "<html><body style=\"background-color: " + bgColor + "; margin: 0px; padding: 0px; width: 100%;\"><div style=\"position: absolute; left: 0px; top: 0px; margin: 0px; padding: 0px;\">";
                html += "<img src=\"" + lessonValues.get(index) + ".jpg\" alt=\"\" style=\"position: absolute; left: 0px; top: 0px; margin: 0px 0px 0px 0px; padding: 0px; width: " + schW + "px;\" />";
                html += buildClassroomHtml(medFile, ratio, imgWidth);
                html += "</div></body></html>";
                lessonsWebView.loadDataWithBaseURL("file:///android_asset/Classroom/", html, "text/html", "UTF-8", null);

                ConstraintLayout mainLayout = findViewById(R.id.book_view_layout);
                mainLayout.setBackgroundColor(Color.rgb(rgbR, rgbG, rgbB));
            }
            catch (Exception ignore) {}

        }else if (lessonCodes.get(index).equals(htmlViewerTag) || lessonCodes.get(index).equals(htmlViewer2Tag)) {
            loadClassroomPage(lessonValues.get(index));

        }else if (lessonCodes.get(index).equals(runClassroomTag)) {
            showLessonsGrid();
            try {
                showLoadingPage();
                new Handler().postDelayed(new InAppPageLoader(this), 500);
            }
            catch (Exception ignore){}

        }else if (lessonCodes.get(index).equals(runHelpTag)) {
            showLessonsGrid();

            String html = buildPageHeader();

            html += "<div style=\"text-align: center; width: 100%; padding: 24px 0 0 0;\">";
            html += "<img src=\"ABF71D40.png\" style=\"width: 250px; height: auto;\" alt=\"\u0622\u0645\u0648\u0632\u0634\u06af\u0627\u0647 \u0645\u062c\u0627\u0632\u06cc \u0646\u0645\u0648\u0646\u0647\" />";
            html += "</div>";
            html += "<div style=\"text-align: justify;\">";

            try{
                // This asset holds the help text as an HTML fragment.
                InputStream istr = getAssets().open("Data/res/ABE71D14.png");
                BufferedReader reader = new BufferedReader(new InputStreamReader(istr, getPageCharset()));

                String line = reader.readLine().replace(String.valueOf('\uFEFF'), "");
                while (line != null) {
                    html += line;
                    line = reader.readLine();
                }
                reader.close();
                istr.close();
            }
            catch (Exception ignore) {}

            html += "<div class=\"DivLogoFa\"><img src=\"ABF71D23.png\" /><span>\u062f\u0631\u0628\u0627\u0631\u0647 ...</span></div> ";
            html += "<div class=\"DivBorder p-fa\">";
            html += "<p style=\"margin-top: 0;\">";
            html += "\u0643\u0644\u06cc\u0647 \u062d\u0642\u0648\u0642 \u0645\u0627\u062f\u06cc \u0648 \u0645\u0639\u0646\u0648\u06cc \u0627\u06cc\u0646 \u0627\u062b\u0631 \u0628\u0627 \u0627\u0633\u062a\u0646\u0627\u062f \u0628\u0647 \u0645\u0627\u062f\u0647 8 \u0642\u0627\u0646\u0648\u0646 \u062d\u0645\u0627\u06cc\u062a \u0627\u0632 \u067e\u062f\u06cc\u062f\u0622\u0648\u0631\u0646\u062f\u06af\u0627\u0646 \u0646\u0631\u0645 \u0627\u0641\u0632\u0627\u0631\u0647\u0627\u06cc \u0631\u0627\u06cc\u0627\u0646\u0647 \u0627\u06cc \u0645\u0635\u0648\u0628 \u0645\u062c\u0644\u0633 \u0634\u0648\u0631\u0627\u06cc \u0627\u0633\u0644\u0627\u0645\u06cc \u0648 \u0622\u06cc\u06cc\u0646 \u0646\u0627\u0645\u0647 \u0627\u062c\u0631\u0627\u06cc\u06cc \u0642\u0627\u0646\u0648\u0646 \u0645\u0630\u0643\u0648\u0631 \u060c \u0645\u062d\u0641\u0648\u0638 \u0628\u0648\u062f\u0647 \u0648 \u0647\u0631\u06af\u0648\u0646\u0647 \u062a\u0643\u062b\u06cc\u0631 \u0648 \u062a\u0648\u0632\u06cc\u0639 \u0622\u0646 \u0628\u062f\u0648\u0646 \u0627\u062e\u0630 \u0645\u062c\u0648\u0632 \u0643\u062a\u0628\u06cc \u0646\u0627\u0634\u0631 \u067e\u06cc\u06af\u0631\u062f \u0642\u0627\u0646\u0648\u0646\u06cc \u062f\u0627\u0631\u062f.";
            html += "</p>";
            html += "<p>";
            html += "\u0646\u0634\u0627\u0646\u06cc \u0633\u0627\u06cc\u062a \u0627\u06cc\u0646\u062a\u0631\u0646\u062a\u06cc:<br/> www.academy.example";
            html += "<br />";
            html += "\u0646\u0634\u0627\u0646\u06cc \u067e\u0633\u062a \u0627\u0644\u0643\u062a\u0631\u0648\u0646\u06cc\u0643:<br/> info@academy.example";
            html += "</p>";
            html += "</div>";
            html += "</div>";
            html += buildFooterHtml();
            html += "</body></html>";
            // Images marked with the WideImage class get a max width of nine tenths of the screen.
            // Example: width 360 gives (int)36.0 * 9 = 324.
            try {
                DisplayMetrics dm = new DisplayMetrics();
                WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
                wm.getDefaultDisplay().getMetrics(dm);
                float screenWidth = dm.widthPixels / dm.scaledDensity;
                int schW = (int)(screenWidth / 10f) * 9;
                html = html.replace("class=\"WideImage\"", "style=\"max-width:" + schW + "px;" + "\"");
            }
            catch (Exception ignore) {}
            lessonsWebView.loadDataWithBaseURL("file:///android_asset/Data/res/", html, "text/html", "UTF-8", null);

        }else if (lessonCodes.get(index).equals(runReportTag)) {
            showLessonsGrid();

            String html = buildPageHeader();

            html +=  "<div class=\"p-fa\" style=\"font-size: medium; margin-top: 1em;\">" +
                     "<p style=\"margin: .2em .5em .2em .5em;\">\u06af\u0632\u0627\u0631\u0634 \u062f\u0648\u0631\u0647 \u0622\u0645\u0648\u0632\u0634\u06cc " + classTitle + "</p>" +
                     "<p style=\"margin: .2em .5em .2em .5em;\">\u062a\u0627\u0631\u06cc\u062e : ";

            Calendar calendar = Calendar.getInstance();
            PersianDateFormatter persianDateFormatter = new PersianDateFormatter();
            String formattedDate = persianDateFormatter.formatPersianDate(calendar, " ");
            html += formattedDate;

            html += " </p>";

            html += "<div class=\"DivLogoFa\"><img src=\"ABF71D51.png\" /><span>\u06af\u0632\u0627\u0631\u0634 \u0645\u0637\u0627\u0644\u0639\u0647 \u062f\u0631\u0633\u0647\u0627\u06cc \u062f\u0648\u0631\u0647 \u0622\u0645\u0648\u0632\u0634\u06cc</span></div>";
            html += "<div class=\"DivBorder p-fa\">";
            html += "<table border=\"1\" style=\"width:100%; border-collapse: collapse; \">";
            for (int i=0; i < lessonTitles.size(); i++) {
                String str = lessonTitles.get(i);
                if (!str.equals("\u0633\u0627\u06cc\u0631 \u062f\u0631\u0633\u0647\u0627")) {
                    html += "<tr><td style=\"text-align: center; color: #FFFFFF; background-color: #2196F3; padding: .2em .5em .2em .5em; font-size: small;\">";
                    html += str.replace("|","<br />");

                    html += "</td><td style=\"padding: .2em .5em .2em .5em; white-space: nowrap;\">";
                    html += lessonValues.get(i);

                    html += "</td></tr>";
                }
            }

            html += "</table>";
            html += "</div>";

            html += "<div class=\"DivLogoFa\"><img src=\"ABF71D51.png\" /><span>\u06af\u0632\u0627\u0631\u0634 \u0627\u0631\u0632\u0634\u06cc\u0627\u0628\u06cc \u062f\u0631\u0633\u0647\u0627\u06cc \u062f\u0648\u0631\u0647 \u0622\u0645\u0648\u0632\u0634\u06cc</span></div>";
            html += "<div class=\"DivBorder p-fa\">";

            // The total shown is the integer mean of the per-test percentages. Example: 80 and 65
            // give 145 / 2 = 72.
            int score = 0;
            int count = 0;

            // Result files are sorted by name, so rows follow file-name order. Only files of
            // exactly six lines are used: lesson number (1-based), date, time, duration in
            // seconds, correct count and wrong count. Example: 7 correct and 3 wrong give 7 * 100
            // / 10 = 70. If the folder cannot be listed, the sort throws and no table is added.
            try {
                QuestionStore questionStore = new QuestionStore(getApplicationContext());
                File questionDir = questionStore.ensureQuestionDir();
                File[] files = questionDir.listFiles();
                Arrays.sort(files);
                html += "<table border=\"1\" style=\"width:100%; border-collapse: collapse; font-size: small; direction: rtl;\">";

                // Any unreadable result file ends the table early.
                for (File f : files) {
                    List<String> fileLines = questionStore.readLines(f);
                    if (fileLines.size() == 6) {
                        int lessonIndex = Integer.parseInt(fileLines.get(0));
                        String dateStr = fileLines.get(1);
                        String timeStr = fileLines.get(2);
                        String durationStr = fileLines.get(3);

                        int correctCount = Integer.parseInt(fileLines.get(4));
                        int wrongCount = Integer.parseInt(fileLines.get(5));
                        int questionsCount = correctCount + wrongCount;
                        int correctPercent = 0;
                        if (questionsCount != 0) {
                            correctPercent = correctCount * 100 / questionsCount;
                        }

                        html += "<tr><td style=\"text-align: center; color: #FFFFFF; background-color: #00ACC1;padding: .2em;\">";
                        html += lessonTitles.get(lessonIndex - 1).replace("|","<br />");
                        html += "<hr />";
                        html += "[" + dateStr.replace("|","-") + "]";

                        html += "</td><td style=\"text-align: right;padding: .2em; white-space: nowrap;\">";
                        html += "\u062a\u0627\u0631\u06cc\u062e: " + timeStr + "<br />";
                        html += "\u0645\u062f\u062a \u067e\u0627\u0633\u062e\u06af\u0648\u06cc\u06cc: " + durationStr + " \u062b\u0627\u0646\u06cc\u0647 <br />";
                        html += "\u067e\u0627\u0633\u062e\u0647\u0627\u06cc \u0635\u062d\u06cc\u062d: " + correctCount + " \u0627\u0632 " + questionsCount + "<br />";
                        html += "\u0627\u0645\u062a\u06cc\u0627\u0632 \u06a9\u0633\u0628 \u0634\u062f\u0647: " + correctPercent + " % ";

                        html += "</td></tr>";

                        score += correctPercent;
                        count++;
                    }
                }
                html += "</table>";
            }
            catch (Exception ignore) {}

            // With no usable results, a fixed message replaces the score total.
            if (count < 1) {
                html += "<p style=\"text-align: right; color: #00838F;\">\u0634\u0645\u0627 \u0647\u0646\u0648\u0632 \u062f\u0631 \u0627\u0631\u0632\u0634\u06cc\u0627\u0628\u06cc \u0622\u0641\u0644\u0627\u06cc\u0646 \u062f\u0631\u0633\u0647\u0627 \u0634\u0631\u06a9\u062a \u0646\u06a9\u0631\u062f\u0647 \u0627\u06cc\u062f \u0648 \u06cc\u0627 \u062f\u0648\u0631\u0647 \u0622\u0645\u0648\u0632\u0634\u06cc \u0634\u0645\u0627 \u0641\u0627\u0642\u062f \u062a\u0645\u0631\u06cc\u0646\u0627\u062a \u0627\u0631\u0632\u0634\u06cc\u0627\u0628\u06cc \u0622\u0641\u0644\u0627\u06cc\u0646 \u0645\u06cc \u0628\u0627\u0634\u062f.</p>";
            }

            html += "</div>";

            if (count > 0) {
                html += "<div style=\"text-align: center; color: #FFFF8D; background-color: #00695C; font-weight: bold; padding: .5em 1em .5em 1em;\">\u062c\u0645\u0639 \u0627\u0645\u062a\u06cc\u0627\u0632\u0627\u062a \u06a9\u0633\u0628 \u0634\u062f\u0647: ";

                html += score / count + " % ";

                html += "</div>";
            }

            html += "</div>";
            html += buildFooterHtml();
            html += "</body></html>";

            lessonsWebView.loadDataWithBaseURL("file:///android_asset/Data/res/", html, "text/html", "UTF-8", null);

        }

        // Written each time the last part opens while a lesson is selected. The file goes under
        // the external storage folder for this app and is named from the lesson number; lesson
        // index 2 gives "03 [01].t". Opening without append replaces the previous contents with a
        // check mark and the current date.
        if (index == lessonCodes.size() - 1 && selectedLesson >= 0) {
            // Record that the last part of the lesson was reached.
            String str = "\u2713 ";
            Calendar calendar = Calendar.getInstance();
            PersianDateFormatter persianDateFormatter = new PersianDateFormatter();
            String formattedDate = persianDateFormatter.formatPersianDate(calendar, " ");
            str += formattedDate;

            Context context = getApplicationContext();

            File dir = null;
            try {
                dir = new File(Environment.getExternalStorageDirectory() + File.separator + "ZalmeZo" + File.separator + context.getResources().getString(R.string.app_name).replace("ZalmeZo ", "") + File.separator + "Q");
                if (!dir.exists()) {
                    dir.mkdirs();
                }
            } catch (Exception ignore) {
                dir = null;
            }

            try {
                File file = new File(dir, String.format(Locale.ENGLISH, "%02d [%02d].t", selectedLesson + 1, 1));

                FileOutputStream fileOut = new FileOutputStream(file);
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(fileOut));

                bufferedWriter.write(str);
                bufferedWriter.newLine();

                bufferedWriter.flush();
                bufferedWriter.close();
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * A .med file is a list of three-line records: type, X line and Y line. Reading stops at the
     * first line shorter than two characters or at an incomplete record. The X line of the first
     * background record is returned. When none is found or the asset cannot be opened,
     * "255;255;255" is returned.
     */
    public final String readBackgroundColor(String inputFile) {
        String rgbs = "255;255;255";

        try {
            AssetManager am = getAssets();
            InputStream istr = am.open("Classroom/" + inputFile);
            if (istr == null) {
                return rgbs;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(istr, getPageCharset()));

            String line_Type = "";
            String line_X = "";
            String line_Y = "";
            try {
                while ((line_Type = reader.readLine()) != null) {
                    line_Type = line_Type.replace(String.valueOf('\uFEFF'), "");
                    if (line_Type.length() < 2) {
                        break;  // Stop at a blank or too short line.
                    }

                    if ((line_X = reader.readLine()) == null) {
                        break;
                    }
                    if ((line_Y = reader.readLine()) == null) {
                        break;
                    }
                    if (line_Type.equals(backgroundTag)) {
                        rgbs = line_X;
                        break;
                    }
                }
            } catch (IOException ignore) {
            }
            reader.close();
            istr.close();
        }
        catch (Exception ignore) {}

        return rgbs;
    }

    /**
     * Turns every record of the .med file into a positioned link. Unknown types add nothing. A bad
     * number in a Y line ends parsing, and the links built so far are still returned.
     */
    public final String buildClassroomHtml(String inputFile, float ratio, int imgWidth) {
        // Records are read in the same three-line form as readBackgroundColor; the HTML of every
        // record is concatenated in file order.
        String html = "";
        try {
            AssetManager am = getAssets();
            InputStream istr = am.open("Classroom/" + inputFile);
            if (istr == null) {
                return html;
            }
            BufferedReader reader = new BufferedReader(new InputStreamReader(istr, getPageCharset()));

            String line_Type = "";
            String line_X = "";
            String line_Y = "";
            try {
                while ((line_Type = reader.readLine()) != null) {
                    line_Type = line_Type.replace(String.valueOf('\uFEFF'), "");
                    if (line_Type.length() < 2)
                        break;  // Stop at a blank or too short line.
                    if ((line_X = reader.readLine()) == null)
                        break;
                    if ((line_Y = reader.readLine()) == null)
                        break;
                    // The Y line holds "x;y" in picture pixels, and buildMediaItemHtml parses it.
                    html += buildMediaItemHtml(line_Type, line_X, line_Y.split(";"), ratio, imgWidth);
                }
            } catch (Exception ignore) {
            }
            reader.close();
            istr.close();
        }
        catch (Exception ignore) {}
        return html;
    }

    /**
     * Fills a link template for the five button types and returns an empty string for any other
     * type. Sound, video and conversation use their own icon with X as the file. For htm and pix,
     * an X without ';' is a file with the pix icon. Otherwise X is "file;caption". Coordinates are
     * clamped and scaled by ratio with a 48 px square icon.
     */
    public final String buildMediaItemHtml(String line_Type, String line_X, String[] coordinates, float ratio, int imgWidth) {
        String framePattern = "<a style=\"position: absolute; padding: 0px; margin: 0px; display: block; left: MyHtmlMedLeftpx; top: MyHtmlMedToppx; \" href=\"MyHtmlMedHref\" title=\"Click here\">" +
                "<img style=\"width: MyHtmlMedWidthpx; height: MyHtmlMedHeightpx; padding: 0px; margin: 0px; border: none;\" src=\"file:///android_asset/Data/res/MyHtmlMedImage.png\"/></a>";
        String html = "";

        if (line_Type.equals(soundButtonTag) || line_Type.equals(pixButtonTag) || line_Type.equals(videoButtonTag) || line_Type.equals(conversationButtonTag) || line_Type.equals(htmButtonTag)) {
            String code;
            String href;

            if (line_Type.equals(soundButtonTag)) {
                code = "soundbutton";
                html = framePattern.replace("MyHtmlMedImage", code);
                href = "play/" + line_X;

            }else if (line_Type.equals(videoButtonTag)){
                code = "videobutton";
                html = framePattern.replace("MyHtmlMedImage", code);
                href = "play/" + line_X;

            }else if (line_Type.equals(conversationButtonTag)){
                code = "convbutton";
                html = framePattern.replace("MyHtmlMedImage", code);
                href = "play/" + line_X;

            }else{
                String fileName = line_X;
                if (fileName.indexOf(';') < 0) {
                    code = "pixbutton";
                    html = framePattern.replace("MyHtmlMedImage", code);
                    href = "play/" + line_X;

                }else{
                    // The second field is the button caption; its words pick the icon.
                    String[] fs = fileName.split(";");
                    String name = fs[1];
                    // Checked in order, and the first match wins; most tests need both of two
                    // fixed words in the caption. A caption with the last word gets descbutton for
                    // an htm record before the same word alone gets helpbutton. No match falls
                    // back to pixbutton.
                    if (name.contains("\u0635\u0641\u062d\u0647") && name.contains("\u0642\u0628\u0644")) {
                        code = "backbutton";
                    } else if (name.contains("\u0645\u0634\u0627\u0647\u062f\u0647") && name.contains("\u06a9\u0627\u0631\u062a")) {
                        code = "cardbutton";
                    } else if (name.contains("\u0645\u0634\u0627\u0647\u062f\u0647") && name.contains("\u062a\u0648\u0636\u06cc\u062d\u0627\u062a")) {
                        code = "descbutton";
                    } else if (name.contains("\u0645\u062a\u0646") && name.contains("\u0635\u0648\u062a\u06cc")) {
                        code = "lyricsbutton";
                    } else if (name.contains("\u0645\u0634\u0627\u0647\u062f\u0647") && name.contains("\u062a\u0645\u0631\u06cc\u0646\u0627\u062a")) {
                        code = "qubutton";
                    } else if (name.contains("\u0631\u0627\u0647\u0646\u0645\u0627") && line_Type.equals(htmButtonTag)) {
                        code = "descbutton";
                    } else if (name.contains("\u0631\u0627\u0647\u0646\u0645\u0627")) {
                        code = "helpbutton";
                    } else {
                        code = "pixbutton";
                    }
                    fileName = fs[0];

                    html = framePattern.replace("MyHtmlMedImage", code);
                    href = "play/" + fileName;
                }
            }

            // x is kept between 1 and imgWidth - 49 so the 48 px icon stays on the picture, and y
            // is at least 1. Example: ratio 0.3, imgWidth 1200 and x 1180 clamp to 1151, so left
            // is 345; y 400 gives top 120; size is (int)14.4 = 14.
            int xPos = Integer.parseInt(coordinates[0]);
            int yPos = Integer.parseInt(coordinates[1]);
            if (xPos < 1) {
                xPos = 1;
            }
            if (xPos >= imgWidth - 48) {
                xPos = imgWidth - 48 - 1;
            }
            if (yPos < 1) {
                yPos = 1;
            }

            int schW = (int) (48 * ratio);
            html = html.replace("MyHtmlMedWidthpx", String.valueOf(schW));
            html = html.replace("MyHtmlMedHeightpx", String.valueOf(schW));

            int schX = (int) (xPos * ratio);
            // The template keeps "px" after the Left and Top placeholders, so only the number is
            // put in.
            html = html.replace("MyHtmlMedLeft", String.valueOf(schX));
            int schY = (int) (yPos * ratio);
            html = html.replace("MyHtmlMedTop", String.valueOf(schY));

            // The custom scheme prefix sends the tap back to handleUrl's play/ branch.
            html = html.replace("MyHtmlMedHref", "zalmezo://" + href);
            return html;
        }
        return "";
    }

    /**
     * The value is an asset page name without ".htm". The light gray background is set on the
     * surrounding layout.
     */
    public final void loadClassroomPage(String htmlFilename) {
        lessonsWebView.loadUrl( "file:///android_asset/Classroom/" + htmlFilename + ".htm");
        try {
            ConstraintLayout mainLayout = findViewById(R.id.book_view_layout);
            mainLayout.setBackgroundColor(Color.rgb(245, 245, 245));
        }
        catch (Exception ignore) {}
    }

    /**
     * Placeholder page shown while InAppPageLoader is pending.
     */
    public final void showLoadingPage() {
        String html = buildPageHeader();

        html += "<div style=\"text-align: center; width: 100%; padding: 48px 0 24px 0;\">";
        html += "<img src=\"ABF71D40.png\" style=\"width: 250px; height: auto;\" alt=\"\u0622\u0645\u0648\u0632\u0634\u06af\u0627\u0647 \u0645\u062c\u0627\u0632\u06cc \u0646\u0645\u0648\u0646\u0647\" />";
        html += "</div>";

        html += "<p class=\"p-fa-bold\" style=\"text-align: center; font-size: medium; color: #424242;\">";
        html += "\u062f\u0631 \u062d\u0627\u0644 \u062e\u0648\u0627\u0646\u062f\u0646 \u0627\u0637\u0644\u0627\u0639\u0627\u062a \u0622\u0645\u0648\u0632\u0634\u06af\u0627\u0647 \u0645\u062c\u0627\u0632\u06cc";
        html += "</p>";

        html += "<p class=\"p-fa\" style=\"text-align: center; font-size: large; color: #616161;\">";
        html += "\u0644\u0637\u0641\u0627 \u06a9\u0645\u06cc \u0635\u0628\u0631 \u06a9\u0646\u06cc\u062f...";
        html += "</p>";

        html += "</body></html>";
        lessonsWebView.loadDataWithBaseURL("file:///android_asset/Data/res/", html, "text/html", "UTF-8", null);
    }

    /**
     * Opens html, head and body only; callers close body and html. The relative stylesheet name
     * means pages must load with the Data/res base URL.
     */
    public final String buildPageHeader() {
        String htmlDoc = "<!DOCTYPE html> ";
        htmlDoc += "<html xmlns=\"http://www.w3.org/1999/xhtml\"> ";
        htmlDoc += "<head> ";
        htmlDoc += "<meta charset=\"utf-8\" /> ";
        htmlDoc += "<title>\u0622\u0645\u0648\u0632\u0634\u06af\u0627\u0647 \u0645\u062c\u0627\u0632\u06cc \u0646\u0645\u0648\u0646\u0647</title>";
        htmlDoc += "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />";
        htmlDoc += "<meta http-equiv=\"Content-Language\" content=\"fa\" />";
        htmlDoc += "<link rel=\"stylesheet\" type=\"text/css\" href=\"ABF71D15.css\" media=\"all\"/>";
        htmlDoc += "</head> <body> ";
        return htmlDoc;
    }

    /**
     * Both branches give UTF-8; StandardCharsets is only available from KitKat, so older systems
     * look the charset up by name.
     */
    public Charset getPageCharset(){
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            return Charset.forName("UTF-8");
        }
        return StandardCharsets.UTF_8;
    }

    /**
     * Uses the horizontal physical dpi, not the display density. Example: xdpi 480 gives 480 / 160
     * * 10 = 30 px for 10 dp.
     */
    public final int dpToPx(int dp) {
        float xPx = getResources().getDisplayMetrics().xdpi / 160 * dp;
        return Math.round(xPx);
    }

    /**
     * The minimum is three times the player bar's height, and the maximum is the bar's top less
     * twice its height; -1 asks for the maximum. Example: bar 150 high at top 1800 gives a minimum
     * of 450 and a maximum of 1500, so 660 stays 660, 200 becomes 450 and -1 becomes 1500. If the
     * maximum falls below the minimum, Math.min gives the maximum. Any failure leaves the height
     * unchanged.
     */
    public final void setAlertHeight(int h) {
        try {
            int fixedHeight = mediaPlayerLayout.getHeight() * 3;
            int maxHeight = mediaPlayerLayout.getTop() - (fixedHeight * 2 / 3);
            if (h < 0) {
                h = maxHeight;
            }
            ViewGroup.LayoutParams params = alertWebView.getLayoutParams();
            h = Math.min(maxHeight, Math.max(fixedHeight, h));
            params.height = h;
            alertWebView.setLayoutParams(params);
        }
        catch (Exception ignore) {}
    }

    /**
     * Hides the view with id lessons_gridView_border and shows the back button; parts that use
     * their own navigation call this.
     */
    public final void showLessonsGrid() {
        findViewById(R.id.lessons_gridView_border).setVisibility(View.GONE);
        findViewById(R.id.fab2).setVisibility(View.VISIBLE);
    }

}
