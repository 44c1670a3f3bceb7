/*
 * Tests TimeTableActivity, which is opened with the intent that MainActivity's timetable button
 * starts. The table is read as the HTML last loaded into its WebView and compared with dates that
 * day() formats as the table does. The settings bar is shown, changed and confirmed by touches,
 * and the chosen start date and duration must survive a full destroy and rebuild. Back presses
 * close the bar first and only then run the two-press exit.
 */
package org.zalmezo.viewpoint1demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import app.classroom.PersianDateFormatter;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class TimeTableTest {

    /**
     * Pops the intent the timetable button started, so each test builds the screen with the
     * course's lesson values.
     */
    private static Intent timetableIntent() {
        MainActivity main = Screens.startMain();
        main.findViewById(R.id.btnTimeTable).performClick();
        return Screens.next(main);
    }

    /**
     * Formats today plus the given offset as a Persian date with a "<br />" line break, the form
     * the table cells use.
     */
    private static String day(int daysFromToday) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, daysFromToday);
        return new PersianDateFormatter().formatPersianDate(calendar, "<br />");
    }

    /**
     * A Gregorian date string, so stored start dates can be compared without the time of day.
     */
    private static String ymd(Calendar calendar) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(calendar.getTime());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void settingsBarMovesTheChosenLessonToTodayAndIsKept() {
        Intent intent = timetableIntent();
        ActivityController<TimeTableActivity> controller = Robolectric.buildActivity(TimeTableActivity.class, intent).setup();
        TimeTableActivity timetable = controller.get();
        String html = Screens.page(timetable.webView);
        // Day 1 is today, shown in the highlighted date cell.
        assertTrue(html.contains("روز 1</td><td style=\"text-align: center; color: #FFFFFF; background-color: #2196F3; padding: .2em .5em .2em .5em; font-size: small;\">" + day(0)));
        assertTrue(html.contains("Lesson 1: Greetings<br /><span style=\"direction: ltr;\">(Unit 1: Hello and goodbye)</span>"));
        // The last list row is not a lesson, so it never shows in the table.
        assertTrue(html.contains("روز 2<") && html.contains(day(1)) && !html.contains("سایر درسها"));

        View bar = timetable.findViewById(R.id.timetable_mediabar);
        View setFab = timetable.findViewById(R.id.setfab);
        assertEquals(View.GONE, bar.getVisibility());
        setFab.performClick();
        // The bar appears through an animation; a second of idle lets it finish.
        Screens.idleFor(1000);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertNotEquals(View.VISIBLE, setFab.getVisibility());
        ((Spinner) timetable.findViewById(R.id.lesson_spinner)).setSelection(1);
        ((Spinner) timetable.findViewById(R.id.duration_spinner)).setSelection(1);
        // The bar must not cover the main button once it is open.
        assertFalse(Rect.intersects(Screens.onScreen(timetable.findViewById(R.id.fab)), Screens.onScreen(bar)));
        View confirm = timetable.findViewById(R.id.confirmfab);
        // Touches go through the window, so if the confirm button were covered the touch would
        // miss it.
        Screens.touch(confirm, MotionEvent.ACTION_DOWN);
        Screens.touch(confirm, MotionEvent.ACTION_UP);
        Screens.idleFor(1000);
        // No toast means the settings were accepted.
        assertEquals(0, ShadowToast.shownToastCount());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, setFab.getVisibility());
        // Lesson 2 every two days: the table starts two days ago.
        html = Screens.page(timetable.webView);
        // Choosing lesson index 1 with a duration of 2 moves the start two days back, so today
        // falls on day 3.
        assertTrue(html.contains(day(-2)) && html.contains("روز 3<") && html.contains(day(0)));
        String start = ymd(timetable.date);

        // A full teardown followed by a new instance shows that the date and duration were stored
        // rather than kept in memory.
        controller.pause().stop().destroy();
        TimeTableActivity again = Robolectric.buildActivity(TimeTableActivity.class, intent).setup().get();
        assertEquals(start, ymd(again.date));
        assertEquals(2, again.duration);
    }

    @Test
    public void backClosesTheSettingsBarThenExitsOnTheSecondPress() {
        TimeTableActivity timetable = Robolectric.buildActivity(TimeTableActivity.class, timetableIntent()).setup().get();
        View bar = timetable.findViewById(R.id.timetable_mediabar);
        timetable.findViewById(R.id.setfab).performClick();
        // The close button hides the bar without any back press.
        timetable.findViewById(R.id.btnDialogClose).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        timetable.findViewById(R.id.setfab).performClick();
        Screens.idleFor(1000);
        // With the bar open, back only closes it: no toast, and the settings button returns.
        timetable.onBackPressed();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(View.VISIBLE, timetable.findViewById(R.id.setfab).getVisibility());
        assertEquals(0, ShadowToast.shownToastCount());

        // With the bar closed, back shows the exit prompt; a second press finishes the screen.
        timetable.onBackPressed();
        assertEquals("جهت خروج گزینه بازگشت را مجددا انتخاب نمایید.", ShadowToast.getTextOfLatestToast());
        assertFalse(timetable.isFinishing());
        timetable.onBackPressed();
        assertTrue(timetable.isFinishing());
    }
}
