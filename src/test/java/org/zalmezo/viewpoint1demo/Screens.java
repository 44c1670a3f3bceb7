/*
 * Shared helpers for the screen tests. mainController must run first, because it grants storage
 * and fixes clip lengths before MainActivity is set up. Taps and clicks then make the activity
 * start an intent. next() pops that intent, and follow() builds the target screen from it, so one
 * screen leads to the next as it does in the app. The remaining helpers read WebView pages, call
 * the page's link handler, and deliver touches through the window, so whatever covers a view gets
 * the touch.
 */
package org.zalmezo.viewpoint1demo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts screens the way the app joins them: MainActivity with storage granted, then the intent
 * that a screen started.
 */
final class Screens {

    static ActivityController<MainActivity> mainController() {
        // Granted before setup, so the permission check passes and the course loads without
        // waiting for an answer.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Stands for the device's decoder: every clip lasts one second.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // setup runs create, start and resume, so the list is filled when this returns.
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    static MainActivity startMain() {
        return mainController().get();
    }

    /** The intent that the activity started last, or null. */
    static Intent next(Activity from) {
        // Each call removes the intent it returns, so two calls in a row see two different starts.
        return shadowOf(from).getNextStartedActivity();
    }

    /** Taps a row of the lesson list. */
    static void tapLesson(MainActivity main, int row) {
        ListView list = main.findViewById(R.id.lesson_ListView);
        // Runs the list's item-click listener for that position without drawing the row.
        shadowOf(list).performItemClick(row);
    }

    /** Builds and shows the screen that the activity started last. */
    static <T extends Activity> T follow(Activity from, Class<T> screen) {
        Intent intent = next(from);
        // Fails early if the last start went to a different screen than expected.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The intent is passed to buildActivity so the new screen receives its extras.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    static BookViewActivity openLesson(int row) {
        MainActivity main = startMain();
        tapLesson(main, row);
        return follow(main, BookViewActivity.class);
    }

    /** The page most recently loaded as data. */
    static String page(WebView view) {
        // Only pages shown through loadDataWithBaseURL are seen here.
        return shadowOf(view).getLastLoadDataWithBaseURL().data;
    }

    /** Follows a link of the page as the page's WebViewClient does. */
    static boolean tapLink(BookViewActivity book, String url) {
        // Calls the registered WebViewClient directly. A true result means the screen handled the
        // link itself.
        return shadowOf(book.lessonsWebView).getWebViewClient().shouldOverrideUrlLoading(book.lessonsWebView, url);
    }

    /** Where the view shows on the screen. */
    static Rect onScreen(View view) {
        Rect rect = new Rect();
        // Fills the rect in window coordinates, which matches what a touch dispatched at the root
        // view uses.
        view.getGlobalVisibleRect(rect);
        return rect;
    }

    /** Touches the middle of the view as a finger does: through its window, to whatever lies on top. */
    static void touch(View view, int action) {
        Rect rect = onScreen(view);
        long now = SystemClock.uptimeMillis();
        // Dispatched from the root view with the same down and event time, so a view lying over
        // the target takes the touch instead.
        view.getRootView().dispatchTouchEvent(MotionEvent.obtain(now, now, action, rect.exactCenterX(), rect.exactCenterY(), 0));
    }

    /** The drawable resource that the button shows. */
    static int icon(ImageView button) {
        // Returns the resource id the drawable was created from, so icon changes can be compared
        // as ids.
        return shadowOf(button.getDrawable()).getCreatedFromResId();
    }

    static void idleFor(long millis) {
        // Advances the main looper's clock and runs every task that falls due within that time.
        ShadowLooper.idleMainLooper(millis, java.util.concurrent.TimeUnit.MILLISECONDS);
    }
}
