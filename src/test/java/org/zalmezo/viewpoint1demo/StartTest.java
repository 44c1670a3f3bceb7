/*
 * Walks the launch path from SplashActivity to MainActivity on the sample course.
 */
package org.zalmezo.viewpoint1demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/**
 * The start: the launcher's SplashActivity, then MainActivity on the shipped sample course.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void splashOpensTheCourseList() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Storage is granted first so that the MainActivity built later loads the course without a
        // prompt.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The intent the launcher would use, resolved from the manifest, so the test starts from
        // the real entry screen.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, launch).setup();
        assertNotNull(((ImageView) splash.get().findViewById(R.id.splash_image)).getDrawable());
        // Nothing starts while the splash is still showing.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());

        // The splash thread waits 1.5 s, starts MainActivity, then finishes.
        for (int wait = 0; wait < 50 && !splash.get().isFinishing(); wait++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(splash.get().isFinishing());
        Intent next = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // MainActivity is built on the intent the splash started, not a fresh one.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = main.findViewById(R.id.lesson_ListView);
        // The printed title and rows are for reading the test output only; they are not asserted.
        System.out.println(((TextView) main.findViewById(R.id.toolbar_title)).getText() + " / "
                + ((TextView) main.findViewById(R.id.toolbar_subtitle)).getText());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            System.out.println(((TextView) row.findViewById(R.id.lessons_listview_text1)).getText() + " - "
                    + ((TextView) row.findViewById(R.id.lessons_listview_text2)).getText());
        }
        // Two lessons plus the last row.
        assertEquals(3, list.getAdapter().getCount());
    }
}
