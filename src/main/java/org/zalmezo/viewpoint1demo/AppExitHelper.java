/*
 * Kills the app's own process at once, ending every screen without their normal shutdown
 * callbacks.
 */
package org.zalmezo.viewpoint1demo;

import android.os.Process;

/**
 * Ends the whole app, not only the current screen.
 */
public class AppExitHelper {

    public static void exitApp() {
        Process.killProcess(Process.myPid());
    }
}
