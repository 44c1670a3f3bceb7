package org.zalmezo.viewpoint1demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zalmezo.viewpoint1demo.Screens.next;
import static org.zalmezo.viewpoint1demo.Screens.openLesson;
import static org.zalmezo.viewpoint1demo.Screens.page;
import static org.zalmezo.viewpoint1demo.Screens.tapLink;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import app.classroom.PageNumberAdapter;
import app.classroom.QuestionStore;

import java.io.File;
import java.io.FileWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class BookViewTest {

    /**
     * Tracking query added to outside http links; it is compared as whole text, so its order
     * matters.
     */
    private static final String UTM = "utm_source=android&utm_medium=EnglishCourseViewer&utm_campaign=android_application&utm_version=1";
    /**
     * Toast shown by the first back press, by the exit link and after a load error on the in-app
     * page.
     */
    private static final String EXIT_HINT = "جهت خروج گزینه بازگشت را مجددا انتخاب نمایید.";

    /**
     * Expects a ColorDrawable on the root layout; any other background would throw
     * ClassCastException.
     */
    private static int background(BookViewActivity book) {
        return ((ColorDrawable) book.findViewById(R.id.book_view_layout).getBackground()).getColor();
    }

    @Test
    public void bookPageShowsItsImageBackgroundAndButtons() {
        BookViewActivity book = openLesson(0);
        String html = page(book.lessonsWebView);
        // Built pages are loaded as data with the Classroom asset folder as base URL, so relative
        // names such as page1.jpg resolve to assets.
        assertEquals("file:///android_asset/Classroom/", shadowOf(book.lessonsWebView).getLastLoadDataWithBaseURL().baseUrl);
        assertTrue(html.contains("background-color: #e3f2fd;"));
        assertTrue(html.contains("<img src=\"page1.jpg\""));
        assertTrue(html.contains("href=\"zalmezo://play/hello.mp3\""));
        assertTrue(html.contains("href=\"zalmezo://play/words.m3x\""));
        assertTrue(html.contains("Data/res/videobutton.png\"/>") && html.contains("href=\"zalmezo://play/intro.mp4\""));
        // The page colour is applied both in the CSS and on the layout: #e3f2fd is rgb 227, 242,
        // 253.
        assertEquals(Color.rgb(227, 242, 253), background(book));
    }

    @Test
    public void pageButtonsAreScaledKeptInsideAndPickTheirIcons() {
        BookViewActivity book = openLesson(0);
        // x 700 on a 720 wide image moves to 671 and y 0 to 1; ratio 0.5 halves places and size.
        String sound = book.buildMediaItemHtml("<soundbutton>", "a.mp3", new String[] {"700", "0"}, 0.5f, 720);
        // 671 × 0.5 = 335.5 shows as 335, so the scaled place is not rounded up.
        assertTrue(sound, sound.contains("left: 335px; top: 0px;") && sound.contains("width: 24; height: 24;"));
        // Only the text before ";" reaches the link, and the text after it is left out of the
        // href.
        String help = book.buildMediaItemHtml("<htmbutton>", "note.htm;راهنما", new String[] {"10", "20"}, 1f, 720);
        assertTrue(help.contains("descbutton.png") && help.contains("href=\"zalmezo://play/note.htm\"") && help.contains("left: 10px; top: 20px;"));
        // A pixbutton gets helpbutton.png, where an htmbutton gets descbutton.png.
        String pix = book.buildMediaItemHtml("<pixbutton>", "a.jpg;راهنما", new String[] {"10", "20"}, 1f, 720);
        assertTrue(pix.contains("helpbutton.png"));
        // A background entry draws nothing; readBackgroundColor reads its colour separately.
        assertEquals("", book.buildMediaItemHtml("<background>", "1;2;3", new String[] {"0", "0"}, 1f, 720));
        assertEquals("255;243;224", book.readBackgroundColor("page2.med"));
        // A .med file that can't be read falls back to white.
        assertEquals("255;255;255", book.readBackgroundColor("missing.med"));
    }

    @Test
    public void htmlPageLoadsOnGrey() {
        BookViewActivity book = openLesson(1);
        // An .htm lesson is loaded by its asset URL instead of being built as data.
        assertEquals("file:///android_asset/Classroom/words.htm", shadowOf(book.lessonsWebView).getLastLoadedUrl());
        assertEquals(Color.rgb(245, 245, 245), background(book));
    }

    @Test
    public void withoutTheLessonListsItToastsAndFinishes() {
        // Started with no intent, the activity must toast and finish rather than crash.
        ActivityController<BookViewActivity> controller = Robolectric.buildActivity(BookViewActivity.class).setup();
        assertEquals("لطفا نرم افزار دوره آموزشی را بصورت كامل در سیستم خود نصب نمایید.", ShadowToast.getTextOfLatestToast());
        assertTrue(controller.get().isFinishing());
        controller.destroy();
    }

    private static WebResourceRequest request(String url) {
        // A main-frame GET with no headers, used to call the WebViewClient directly.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    @Test
    public void virtualSchoolLoadsTheInAppPageAndLeavesOnItsError() {
        MainActivity main = Screens.startMain();
        main.findViewById(R.id.btnSchool).performClick();
        BookViewActivity book = Screens.follow(main, BookViewActivity.class);
        // The school page first shows a local image, then loads the in-app URL after a delay that
        // 500 ms of idle covers.
        assertTrue(page(book.lessonsWebView).contains("ABF71D40.png"));
        Screens.idleFor(500);
        String inApp = "http://www.lumora.example/esl/InApp/?" + UTM;
        assertEquals(inApp, shadowOf(book.lessonsWebView).getLastLoadedUrl());

        // A null error object is passed. The error adds a second toast, the exit hint, and canExit
        // stays false.
        shadowOf(book.lessonsWebView).getWebViewClient().onReceivedError(book.lessonsWebView, request(inApp), null);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(EXIT_HINT, ShadowToast.getTextOfLatestToast());
        assertFalse(book.canExit);
    }

    @Test
    public void helpPageJoinsHeaderHelpTextAboutAndFooter() {
        MainActivity main = Screens.startMain();
        main.findViewById(R.id.btnHelp).performClick();
        BookViewActivity book = Screens.follow(main, BookViewActivity.class);
        String html = page(book.lessonsWebView);
        assertTrue(html.contains("href=\"ABF71D15.css\""));
        assertTrue(html.contains("برای شروع، یک درس را از فهرست درسها انتخاب نمایید."));
        // Help images get an inline max-width style instead of the WideImage class.
        assertTrue(html.contains("<img style=\"max-width:") && !html.contains("WideImage"));
        assertTrue(html.contains("info@academy.example"));
        assertTrue(html.contains("src=\"ABF71D44.png\"") && html.contains("ver 1<"));
        // The help page hides the page strip and shows fab2.
        assertEquals(View.GONE, book.findViewById(R.id.lessons_gridView_border).getVisibility());
        assertEquals(View.VISIBLE, book.findViewById(R.id.fab2).getVisibility());
    }

    private static BookViewActivity openReport() {
        MainActivity main = Screens.startMain();
        main.findViewById(R.id.btnReport).performClick();
        return Screens.follow(main, BookViewActivity.class);
    }

    @Test
    public void reportListsLessonsAndQuizPercentsWithTheirMean() throws Exception {
        QuestionStore store = new QuestionStore(RuntimeEnvironment.getApplication());
        // Each result has a |-separated date, a time and three numbers; the report shows the date
        // in brackets with - between the parts.
        assertTrue(store.saveQuestion(0, 0, Arrays.asList("1403|9|25", "10:30", "40", "7", "2")));
        store.saveQuestion(1, 3, Arrays.asList("1403|9|26", "11:00", "20", "3", "0"));
        // Only six-line files count.
        try (FileWriter broken = new FileWriter(new File(store.ensureQuestionDir(), "02 [09].q"))) {
            // A two-line result file must be skipped without breaking the report.
            broken.write("2\n1403|9|27\n");
        }
        String html = page(openReport().lessonsWebView);
        assertTrue(html.contains("Lesson 1<br />Greetings</td><td style=\"padding: .2em .5em .2em .5em; white-space: nowrap;\">✕"));
        assertTrue(html.contains("Lesson 1<br />Greetings<hr />[1403-9-25]"));
        // 7 right and 2 wrong give "7 of 9" and 7/9 = 77.8 %, shown as 77, so the percent is
        // truncated.
        assertTrue(html.contains("پاسخهای صحیح: 7 از 9<br />امتیاز کسب شده: 77 % "));
        assertTrue(html.contains("Lesson 2<br />Words<hr />[1403-9-26]"));
        // 3 right and 0 wrong give 100 %.
        assertTrue(html.contains("امتیاز کسب شده: 100 % "));
        // The mean of the two results, between 88.5 and 88.9, also shows truncated, as 88.
        assertTrue(html.contains("جمع امتیازات کسب شده: 88 % "));
    }

    @Test
    public void reportWithoutQuizResultsSaysSo() {
        String html = page(openReport().lessonsWebView);
        // With no saved results the report shows a notice and leaves out the total line.
        assertTrue(html.contains("شما هنوز در ارزشیابی آفلاین درسها شرکت نکرده اید"));
        assertFalse(html.contains("جمع امتیازات"));
    }

    private static void touch(RecyclerView strip, int position, int action) {
        Screens.touch(strip.findViewHolderForAdapterPosition(position).itemView, action);
    }

    @Test
    public void pageStripOpensTheTouchedPartAndMarksTheLastOne() {
        BookViewActivity book = openLesson(0);
        RecyclerView strip = book.lessonsGridView;
        PageNumberAdapter adapter = (PageNumberAdapter) strip.getAdapter();
        // Opening a part writes this marker under external storage, so it must not exist before
        // the touch.
        File mark = new File(Environment.getExternalStorageDirectory(), "ZalmeZo/English Course Viewer/Q/01 [01].t");
        assertFalse(mark.exists());

        touch(strip, 2, MotionEvent.ACTION_DOWN);
        touch(strip, 2, MotionEvent.ACTION_UP);
        // A quick down-up on item 2 smooth-scrolls so that item 1, the one before it, sits at the
        // start of the strip.
        assertEquals(1, ((RecyclerView.SmoothScroller) ReflectionHelpers.getField(strip.getLayoutManager(), "mSmoothScroller")).getTargetPosition());
        // 100 ms later the touched part's page has loaded and item 2 is selected.
        Screens.idleFor(100);
        assertEquals("file:///android_asset/Classroom/reading.htm", shadowOf(book.lessonsWebView).getLastLoadedUrl());
        assertEquals(2, adapter.selectedPosition);
        assertTrue(strip.findViewHolderForAdapterPosition(2).itemView.isSelected());
        assertTrue(mark.exists());

        touch(strip, 1, MotionEvent.ACTION_DOWN);
        // A press held for 1000 ms still selects on release.
        Screens.idleFor(1000);
        touch(strip, 1, MotionEvent.ACTION_UP);
        assertEquals(1, book.selectedPart);
        // Part 1 is the second .med page, hence page2.jpg.
        assertTrue(page(book.lessonsWebView).contains("<img src=\"page2.jpg\""));
        assertEquals(1, adapter.selectedPosition);
    }

    @Test
    public void linksOpenOutsideWithTrackingJoinedToTheQuery() {
        BookViewActivity book = openLesson(0);
        // https links leave the app unchanged.
        assertTrue(tapLink(book, "https://www.academy.example/A"));
        assertEquals("https://www.academy.example/A", next(book).getDataString());
        assertTrue(tapLink(book, "http://www.academy.example/Reading"));
        // An http link on this site gets a lower-case path, a trailing slash and "?" with the
        // tracking query: /Reading becomes /reading/?…
        assertEquals("http://www.academy.example/reading/?" + UTM, next(book).getDataString());
        assertTrue(tapLink(book, "http://www.academy.example/viewer/?media=a.mp4"));
        // A link that already has a query gets the tracking joined with "&".
        assertEquals("http://www.academy.example/viewer/?media=a.mp4&" + UTM, next(book).getDataString());
        // In-app pages stay in the WebView.
        assertFalse(tapLink(book, "http://www.lumora.example/esl/InApp/?clx=1"));
        // next returns null because no screen was started.
        assertNull(next(book));
    }

    @Test
    public void classroomLinksMoveOnLeaveAndWarn() {
        BookViewActivity book = openLesson(0);
        assertTrue(tapLink(book, "zalmezo://go/nextpage"));
        // nextpage moves on with no toast.
        assertEquals(0, ShadowToast.shownToastCount());
        // Download and .m3u links are handled by a toast alone.
        assertTrue(tapLink(book, "zalmezo://download/ex1.zip"));
        assertEquals("دانلود فایلهای تمرین تنها در نسخه کامپیوتر امکانپذیر می باشد.", ShadowToast.getTextOfLatestToast());
        assertTrue(tapLink(book, "zalmezo://play/songs.m3u"));
        assertEquals("پخش و مقایسه فایل صوتی تلفظ تنها در نسخه کامپیوتر امکانپذیر می باشد.", ShadowToast.getTextOfLatestToast());
        assertTrue(tapLink(book, "zalmezo://go/exitclassroom"));
        assertEquals(EXIT_HINT, ShadowToast.getTextOfLatestToast());
        assertTrue(tapLink(book, "zalmezo://go/enterclassroom"));
        // enterclassroom loads the in-app page after the same 500 ms delay as the school button.
        Screens.idleFor(500);
        assertEquals("http://www.lumora.example/esl/InApp/?" + UTM, shadowOf(book.lessonsWebView).getLastLoadedUrl());
    }

    @Test
    public void mediaLinksShowTheOverlay() {
        BookViewActivity book = openLesson(0);
        View overlay = book.findViewById(R.id.AlertDialog);
        tapLink(book, "zalmezo://play/note.htm");
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // An .htm link loads in the overlay's own WebView by asset URL.
        assertEquals("file:///android_asset/Classroom/note.htm", shadowOf(book.alertWebView).getLastLoadedUrl());
        book.findViewById(R.id.btnDialogClose).performClick();
        assertEquals(View.GONE, overlay.getVisibility());

        tapLink(book, "zalmezo://play/picture.jpg");
        // A picture is wrapped in an img tag, and a video becomes a link to the online viewer with
        // the file as its media parameter.
        assertTrue(page(book.alertWebView).contains("<img src=\"picture.jpg\""));
        tapLink(book, "zalmezo://play/intro.mp4");
        assertTrue(page(book.alertWebView).contains("href=\"http://www.academy.example/Viewer/?media=intro.mp4\""));

        book.findViewById(R.id.btnDialogClose).performClick();
        // With no active network the video link leaves the overlay hidden and shows an error
        // toast.
        shadowOf(book.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        tapLink(book, "zalmezo://play/intro.mp4");
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("خطا در اتصال به اینترنت"));
    }

    @Test
    public void audioBarPlaysSeeksPausesAndStops() {
        MainActivity main = Screens.startMain();
        Screens.tapLesson(main, 0);
        ActivityController<BookViewActivity> controller = Robolectric.buildActivity(BookViewActivity.class, next(main)).setup();
        BookViewActivity book = controller.get();
        // Every source reports a 200000 ms (200 s) duration, which lets bar percentages map to
        // known times; it is set before the tap that loads the clip.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200000, 0));
        tapLink(book, "zalmezo://play/hello.mp3");
        Screens.idleFor(0);
        assertEquals(View.VISIBLE, book.mediaPlayerLayout.getVisibility());
        assertEquals(BookViewActivity.PlaybackState.isPlaying, book.playbackState);
        assertEquals(R.drawable.baseline_pause_white_48, Screens.icon(book.playButton));

        // Dragging the bar to 50 % of 200 s seeks to 100 s.
        SeekBar bar = book.songProgressBar;
        SeekBar.OnSeekBarChangeListener drag = shadowOf(bar).getOnSeekBarChangeListener();
        // Calling setProgress between start and stop tracking imitates a user drag.
        drag.onStartTrackingTouch(bar);
        bar.setProgress(50);
        drag.onStopTrackingTouch(bar);
        Screens.idleFor(500);
        assertEquals(50, bar.getProgress());
        // 100 s is shown as 01:40 in mm:ss.
        assertEquals("01:40", book.durationText.getText().toString());

        // The play button toggles between pause and play, and its icon shows the action it will
        // take next.
        book.playButton.performClick();
        assertEquals(BookViewActivity.PlaybackState.isPause, book.playbackState);
        assertEquals(R.drawable.baseline_play_arrow_white_48, Screens.icon(book.playButton));
        book.playButton.performClick();
        assertEquals(BookViewActivity.PlaybackState.isPlaying, book.playbackState);
        // Pausing the activity pauses playback, and resuming doesn't restart it, so the next click
        // plays again.
        controller.pause();
        assertEquals(BookViewActivity.PlaybackState.isPause, book.playbackState);
        controller.resume();
        book.playButton.performClick();
        // 100000 ms of idle passes the 100 s left after the seek, so playback ends in isStop.
        Screens.idleFor(100000);
        assertEquals(BookViewActivity.PlaybackState.isStop, book.playbackState);

        book.findViewById(R.id.btnClose).performClick();
        // INVISIBLE keeps the bar's layout space, unlike GONE.
        assertEquals(View.INVISIBLE, book.mediaPlayerLayout.getVisibility());
    }

    @Test
    public void backClosesOverlayThenAudioThenExitsOnTheSecondPress() {
        BookViewActivity book = openLesson(0);
        tapLink(book, "zalmezo://play/note.htm");
        // Back first closes the overlay, then stops the audio and hides the bar, and neither step
        // shows a toast.
        book.onBackPressed();
        assertEquals(View.GONE, book.findViewById(R.id.AlertDialog).getVisibility());
        tapLink(book, "zalmezo://play/hello.mp3");
        Screens.idleFor(0);
        book.onBackPressed();
        assertEquals(BookViewActivity.PlaybackState.isStop, book.playbackState);
        assertEquals(View.INVISIBLE, book.mediaPlayerLayout.getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());

        // Only with nothing open does back show the exit hint; the second press then finishes the
        // activity.
        book.onBackPressed();
        assertEquals(EXIT_HINT, ShadowToast.getTextOfLatestToast());
        assertFalse(book.isFinishing());
        book.onBackPressed();
        assertTrue(book.isFinishing());
    }
}
