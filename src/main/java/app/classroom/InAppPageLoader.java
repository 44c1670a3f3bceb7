/*
 * Runnable that loads a fixed in-app page into the activity's lessonsWebView after passing the
 * address through addTrackingParams.
 */
package app.classroom;

import org.zalmezo.viewpoint1demo.BookViewActivity;

public class InAppPageLoader implements Runnable {

    public final BookViewActivity activity;

    public InAppPageLoader(BookViewActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.lessonsWebView.loadUrl(activity.addTrackingParams("http://www.lumora.example/esl/InApp"));
    }
}
