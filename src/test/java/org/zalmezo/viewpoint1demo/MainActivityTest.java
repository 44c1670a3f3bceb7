/*
 * Robolectric tests that drive MainActivity through the Screens helpers. Each test starts a fresh
 * activity, reads its parsed classroom data and lesson list, and taps rows, drawer items and
 * buttons. It then pops the intents that were started with next(), one per call and in the order
 * they were started. WithoutCourse blinds a single resource lookup, so the course can be made to
 * go missing at the moment the permission answer arrives.
 */
package org.zalmezo.viewpoint1demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.zalmezo.viewpoint1demo.Screens.next;
import static org.zalmezo.viewpoint1demo.Screens.startMain;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import app.classroom.ClassroomData;

import com.google.android.material.navigation.NavigationView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Suffix expected on every outbound web link. It begins with "?" because the tested base URLs
     * have no query; utmTagsFollowAnExistingQuery covers the other case.
     */
    private static final String UTM = "?utm_source=android&utm_medium=englishcourseviewer&utm_campaign=android_application&utm_version=1";
    /**
     * Title of the last list row, which leads to the site rather than to a lesson; it is also the
     * last entry of lessonTitles.
     */
    private static final String MORE = "سایر درسها";

    @Test
    public void courseListShowsLessonsWithRangesExpanded() {
        MainActivity main = startMain();
        ClassroomData classroom = main.classroom;
        assertEquals("دوره آموزشی نمونه", ((TextView) main.findViewById(R.id.toolbar_subtitle)).getText().toString());
        assertEquals(7, classroom.info.grade);
        assertEquals(1, classroom.info.term);
        // The data keeps titles as "number|name", and the adapter renders them as "Lesson 1:
        // Greetings" (see the row check below).
        assertEquals(Arrays.asList("Lesson 1|Greetings", "Lesson 2|Words", MORE), classroom.info.lessonTitles);
        // Lesson 1 has its own icon name, lesson 2 gets the generic one and the last row gets its
        // own, so all three must resolve to a drawable.
        assertEquals(Arrays.asList("c_lesson1", "c_lesson", "c_more"), classroom.iconNames);
        // "page-1-2" gives two book pages; the <skip> part of lesson 2 is left out.
        assertEquals(Arrays.asList("<bookviewer>", "<bookviewer>", "<htmlviewer>"), classroom.info.lessons.get(0).codes);
        // Values pair index by index with the codes above: two book pages, then the reading page.
        assertEquals(Arrays.asList("page1", "page2", "reading"), classroom.info.lessons.get(0).values);
        assertEquals(Collections.singletonList("words"), classroom.info.lessons.get(1).values);

        ListView list = main.findViewById(R.id.lesson_ListView);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Lesson 1: Greetings", ((TextView) row.findViewById(R.id.lessons_listview_text1)).getText().toString());
        // "✕" is the status of a lesson that has not been finished;
        // finishingALessonMarksItInTheList shows it being replaced.
        assertEquals("✕", ((TextView) row.findViewById(R.id.lessons_listview_text2)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.lessons_listview_icon)).getDrawable());
        View more = list.getAdapter().getView(2, null, list);
        assertEquals(MORE, ((TextView) more.findViewById(R.id.lessons_listview_text1)).getText().toString());
        assertNotNull(((ImageView) more.findViewById(R.id.lessons_listview_icon)).getDrawable());
    }

    /** A MainActivity whose next resource lookup sees none of the app's assets. */
    public static class WithoutCourse extends MainActivity {
        /**
         * One-shot switch. When true, the next getResources call returns Resources over an empty
         * AssetManager and the switch turns itself off, so later lookups see the real resources
         * again.
         */
        boolean hideAssets = false;

        @Override
        public Resources getResources() {
            Resources own = super.getResources();
            if (!hideAssets)
                return own;
            // Reset before returning so that only one lookup is blinded.
            hideAssets = false;
            // ReflectionHelpers calls AssetManager's no-argument constructor, which gives a
            // manager with no asset paths. The display metrics and configuration are taken from
            // the real Resources.
            return new Resources(ReflectionHelpers.callConstructor(AssetManager.class), own.getDisplayMetrics(), own.getConfiguration());
        }
    }

    @Test
    public void courseLoadsAfterThePermissionAnswerAndAMissingCourseCloses() {
        // Unlike Screens.mainController, storage is not granted here, so setup asks for it and
        // classroom stays null until an answer arrives.
        ActivityController<WithoutCourse> controller = Robolectric.buildActivity(WithoutCourse.class);
        // The theme is set before setup so that create runs with the app theme.
        controller.get().setTheme(R.style.AppTheme);
        WithoutCourse main = controller.setup().get();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(main.classroom);

        // Armed just before the answer, so the course lookup that the answer triggers finds no
        // assets.
        main.hideAssets = true;
        // The answer is a denial, yet a course load still follows. It fails here, which shows up
        // as the toast and the finishing activity below.
        main.onRequestPermissionsResult(100, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("لطفا نرم افزار دوره آموزشی را بصورت كامل در سیستم خود نصب نمایید.", ShadowToast.getTextOfLatestToast());
        assertTrue(main.isFinishing());
    }

    @Test
    public void finishingALessonMarksItInTheList() throws Exception {
        // The controller is kept so the activity can be paused and resumed later in the test.
        ActivityController<MainActivity> controller = Screens.mainController();
        MainActivity main = controller.get();
        // Lesson 2 has one part, so opening it opens its last part.
        Screens.tapLesson(main, 1);
        // Building the book screen on the lesson-2 intent shows its only part, and that writes the
        // mark file below.
        Screens.follow(main, BookViewActivity.class);
        File mark = new File(Environment.getExternalStorageDirectory(), "ZalmeZo/English Course Viewer/Q/02 [01].t");
        String line = Files.readAllLines(mark.toPath()).get(0);
        // Expected form: a check mark, one non-space token, then a date with a four-digit year and
        // a one- or two-digit month and day. The line doubles as the failure message.
        assertTrue(line, line.matches("✓ \\S+ \\d{4}/\\d{1,2}/\\d{1,2}"));

        // The pause/resume cycle makes statuses refresh: lesson 1 is still "✕", lesson 2 now holds
        // the saved line exactly, and the last row has fixed text.
        controller.pause().resume();
        assertEquals(Arrays.asList("✕", line, "مشاهده سایر درسهای دوره آموزشی"), main.classroom.statuses);
    }

    @Test
    public void lessonRowOpensItsPartsAndTheMoreRowOpensTheSite() {
        MainActivity main = startMain();
        Screens.tapLesson(main, 0);
        Intent book = next(main);
        assertEquals(BookViewActivity.class.getName(), book.getComponent().getClassName());
        // One entry per part of lesson 1, matching the values and codes in
        // courseListShowsLessonsWithRangesExpanded.
        assertEquals(Arrays.asList("page1", "page2", "reading"), book.getStringArrayListExtra("cValue"));
        assertEquals(Arrays.asList("Book", "Book", "Reading"), book.getStringArrayListExtra("cTitle"));
        assertEquals("English Sample Course", book.getStringExtra("cClassTitle"));
        // SelectedLesson carries the tapped row index.
        assertEquals(0, book.getIntExtra("SelectedLesson", -1));

        // The last row starts a view intent for the library page instead of a lesson screen.
        Screens.tapLesson(main, 2);
        assertEquals("http://www.examplesoft.example/Library/Software/" + UTM, next(main).getDataString());
    }

    @Test
    public void utmTagsFollowAnExistingQuery() {
        // With a query already present, the tags are joined with "&" and their leading "?" is
        // dropped: "a?b=1" becomes "a?b=1&utm_source=…".
        assertEquals("http://www.examplesoft.example/a?b=1&" + UTM.substring(1), startMain().addUtmParams("http://www.examplesoft.example/a?b=1"));
    }

    @Test
    public void drawerItemsOpenTheirTargets() {
        MainActivity main = startMain();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        // performIdentifierAction runs the navigation listener just as a tap on the item would.
        menu.performIdentifierAction(R.id.nav_site, 0);
        assertEquals("http://www.examplesoft.example/" + UTM, next(main).getDataString());
        // When no dictionary app is installed, the item opens the dictionary web page.
        menu.performIdentifierAction(R.id.nav_dictionary, 0);
        assertEquals("http://www.examplesoft.example/TDictionary/" + UTM, next(main).getDataString());
        menu.performIdentifierAction(R.id.nav_speech, 0);
        assertEquals(SpeechActivity.class.getName(), next(main).getComponent().getClassName());
        menu.performIdentifierAction(R.id.nav_thanks, 0);
        assertEquals("https://translate.google.com/m/translate#en/fa/Thank you very much for using ExampleSoft Program", next(main).getDataString());
        menu.performIdentifierAction(R.id.nav_share, 0);
        Intent share = next(main);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // The share text is the subtitle, the title, blank lines and the site host. It carries no
        // tags.
        assertEquals("دوره آموزشی نمونه\nEnglish Sample Course\n\n\nwww.examplesoft.example/\n", share.getStringExtra(Intent.EXTRA_TEXT));

        // With the dictionary app installed, the app itself opens.
        ComponentName dictionary = new ComponentName("org.zalmezo.tdictionary", "org.zalmezo.tdictionary.Main");
        // A launcher filter is registered so that a launch intent for the dictionary package
        // resolves.
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(main.getPackageManager()).addActivityIfNotPresent(dictionary);
        shadowOf(main.getPackageManager()).addIntentFilterForActivity(dictionary, launcher);
        // The same item now opens the installed app's component instead of the web page.
        menu.performIdentifierAction(R.id.nav_dictionary, 0);
        assertEquals(dictionary, next(main).getComponent());
    }

    /**
     * Returns the first entry of the cCode list that a started screen receives.
     */
    private static String code(Intent intent) {
        return intent.getStringArrayListExtra("cCode").get(0);
    }

    @Test
    public void mainButtonsOpenTheirScreens() {
        MainActivity main = startMain();
        ConnectivityManager network = main.getSystemService(ConnectivityManager.class);
        // A null active network means offline. The school button then only shows the error toast
        // and starts nothing.
        shadowOf(network).setActiveNetworkInfo(null);
        main.findViewById(R.id.btnSchool).performClick();
        assertEquals("خطا در ورود به آموزشگاه مجازی\nاتصال به شبکه اینترنت را بررسی نمایید.", ShadowToast.getTextOfLatestToast());
        assertNull(next(main));

        // A connected Wi-Fi network lets the school button go on to start its screen.
        shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        main.findViewById(R.id.btnSchool).performClick();
        assertEquals("<runclassroom>", code(next(main)));
        main.findViewById(R.id.btnHelp).performClick();
        assertEquals("<runhelp>", code(next(main)));
        main.findViewById(R.id.btnTimeTable).performClick();
        Intent timetable = next(main);
        assertEquals(TimeTableActivity.class.getName(), timetable.getComponent().getClassName());
        // The timetable gets the course's lesson values, and the report gets the per-lesson
        // statuses.
        assertEquals(main.classroom.info.lessonValues, timetable.getStringArrayListExtra("cValue"));
        main.findViewById(R.id.btnReport).performClick();
        Intent report = next(main);
        assertEquals("<runreport>", code(report));
        assertEquals(main.classroom.statuses, report.getStringArrayListExtra("cValue"));
        main.findViewById(R.id.btnWindows).performClick();
        assertEquals("http://www.examplesoft.example/Course/" + UTM, next(main).getDataString());
        main.findViewById(R.id.btnShare).performClick();
        assertEquals(Intent.ACTION_SEND, next(main).getAction());
    }

    @Test
    public void backClosesTheDrawerFirstThenExitsOnASecondPressInTime() {
        MainActivity main = startMain();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // Opened without animation, so the drawer is open at once.
        drawer.openDrawer(Gravity.START, false);
        // With the drawer open, this first press only closes it and shows no toast.
        main.onBackPressed();
        // Robolectric draws no frames: step the closing slide as frames would.
        for (int frame = 0; frame < 60; frame++) {
            // Each computeScroll advances the drawer's settle. Sixty steps of 16 ms give it about
            // a second to finish closing.
            drawer.computeScroll();
            Screens.idleFor(16);
        }
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertNull(ShadowToast.getLatestToast());

        // With the drawer closed, a press shows the exit prompt and opens a window for a second
        // press.
        main.onBackPressed();
        assertEquals("جهت خروج گزینه بازگشت را مجددا انتخاب نمایید.", ShadowToast.getTextOfLatestToast());
        // Letting 5000 ms pass makes the window expire, so the next press only prompts again and
        // re-arms the window.
        Screens.idleFor(5000);
        main.onBackPressed();
        assertFalse(main.isFinishing());
        // This press falls inside the re-armed window, so the activity finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
