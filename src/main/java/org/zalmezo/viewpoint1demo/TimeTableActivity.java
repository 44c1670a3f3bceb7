/*
 * Builds a Persian HTML schedule that gives each lesson passed in through the intent its own date,
 * and shows it in a WebView. onCreate restores the saved start date and day spacing from shared
 * preferences, fills the lesson and duration spinners, and renders the table. The settings bar
 * lets the user pick which lesson falls on today and a spacing of one to six days; confirming
 * resets date and duration and renders again. onDestroy saves date and duration under the same
 * keys, so the next visit resumes the same plan. Leaving takes two requests within five seconds,
 * through Back or the exit button.
 */
package org.zalmezo.viewpoint1demo;

import androidx.appcompat.app.AppCompatActivity;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import app.classroom.PersianDateFormatter;

import com.google.android.material.floatingactionbutton.ExtendedFloatingActionButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Time Table Activity
 * فعالیت جدول زمان بندی
 */

public class TimeTableActivity extends AppCompatActivity {

    public CustomWebView webView;
    /**
     * Lesson titles, kept index-aligned with lessonValues; the same index q is used in both.
     */
    public ArrayList<String> lessonTitles;
    /**
     * Holds the detail text for each lesson, shown in parentheses under its title, with every "|"
     * rendered as ": ".
     */
    public ArrayList<String> lessonValues;

    /**
     * Runs while a first exit request is pending. Once it finishes, exitArmed is set back to true.
     */
    public CountDownTimer exitTimer = null;
    /**
     * When true, the next exit request only shows the warning toast.
     */
    public boolean exitArmed = true;


    public ConstraintLayout settingsBar = null;


    public String classTitle = "";
    /**
     * Sets the number of days between consecutive lessons, from 1 to 6. It also steps the "day N"
     * counter in each row.
     */
    public int duration = 1;
    /**
     * Date of the first table row. It starts as now and is replaced by the saved date or by the
     * settings bar choice.
     */
    public Calendar date = Calendar.getInstance();


    public TimeTableActivity() {
    }


    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_time_table);

        SharedPreferences sharedPreferences;
        try {
            sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            // When no date was saved, today's date and a one-day spacing are kept.
            String savedDate = sharedPreferences.getString("TimeTableDate", "");
            if (!savedDate.equals("")) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                // The pattern must match the one used in onDestroy. If parsing throws, the
                // exception is swallowed, date stays at now, and the saved duration is not read
                // either.
                date.setTime(dateFormat.parse(savedDate));
                duration = sharedPreferences.getInt("TimeTableDuration", 1);
            }
        } catch (Exception ignored) {}

        webView = findViewById(R.id.timetable_webView);

        // Page zoom is allowed through pinch gestures, with the on-screen zoom buttons hidden, and
        // the page is laid out to fit the view width.
        webView.getSettings().setUseWideViewPort(false);
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setDefaultTextEncodingName("UTF-8");
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setScrollbarFadingEnabled(false);

        // Both lists come from the launching intent under "cValue" and "cTitle". Titles are
        // rewritten in place before the spinner adapter is built, so spinner labels and table
        // titles match.
        lessonValues = getIntent().getStringArrayListExtra("cValue");
        lessonTitles = getIntent().getStringArrayListExtra("cTitle");

        for (int i = 0; i < lessonTitles.size(); i++) {
            lessonTitles.set(i, lessonTitles.get(i).replace("|", ": "));
        }

        // Shown in the page heading after the fixed Persian caption.
        classTitle = getIntent().getStringExtra("cClassTitle");

        settingsBar = findViewById(R.id.timetable_mediabar);

        settingsBar.setVisibility(ConstraintLayout.GONE);

        ExtendedFloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                exitActivity(TimeTableActivity.this);
            }
        });

        final ExtendedFloatingActionButton setFab = findViewById(R.id.setfab);
        setFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settingsBar.setVisibility(ConstraintLayout.VISIBLE);
                setFab.hide();
            }
        });

        final ExtendedFloatingActionButton confirmfab = findViewById(R.id.confirmfab);
        confirmfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                settingsBar.setVisibility(ConstraintLayout.GONE);
                setFab.show();

                // Spinner positions are zero-based, so adding 1 turns them into a lesson number
                // and a day count. For example, duration position 0 means one day.
                int lessonNumber = ((Spinner) findViewById(R.id.lesson_spinner)).getSelectedItemPosition();
                int days = ((Spinner) findViewById(R.id.duration_spinner)).getSelectedItemPosition();

                lessonNumber += 1;
                days += 1;

                // A spinner with no selection reports -1, which becomes 0 after the increment and
                // is raised to 1 here.
                if (lessonNumber < 1)
                    lessonNumber = 1;
                if (days < 1)
                    days = 1;

                // The new spacing is kept in the field, so loadTimetable and the next onDestroy
                // use it.
                duration = days;

                date = Calendar.getInstance();
                // Moves the start back so the chosen lesson lands on today. With lesson position 2
                // (lessonNumber 3) and 2 days, the start is 4 days ago, and rows fall on -4, -2 and 0
                // days. This holds only when no earlier entry is skipped in loadTimetable.
                date.add(Calendar.DATE, (-days) * (lessonNumber - 1));
                loadTimetable();
            }
        });

        findViewById(R.id.btnDialogClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                settingsBar.setVisibility(ConstraintLayout.GONE);
                setFab.show();
            }
        });

        ArrayAdapter<String> courseTitles = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, lessonTitles);
        Spinner spinner = findViewById(R.id.lesson_spinner);
        spinner.setAdapter(courseTitles);

        // Labels for one to six days, in order. Position p means p+1 days in the confirm handler.
        ArrayList<String> values = new ArrayList<>();
        values.add("یک روز");
        values.add("دو روز");
        values.add("سه روز");
        values.add("چهار روز");
        values.add("پنج روز");
        values.add("شش روز");

        ArrayAdapter<String> durations = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, values);
        spinner = findViewById(R.id.duration_spinner);
        spinner.setAdapter(durations);

        loadTimetable();
    }

    public void onDestroy() {
        try {
            // Writes to the same preferences file and keys that onCreate reads.
            SharedPreferences sharedPref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
            String dateString = dateFormat.format(date.getTime());
            editor.putString("TimeTableDate", dateString);
            editor.putInt("TimeTableDuration", duration);
            editor.apply();
        } catch (Exception ignored) {}


        super.onDestroy();
    }


    /**
     * Rebuilds the whole page on each call. The page has a heading with the class title and
     * today's Persian date, one row per lesson with its day number, date, title and value, and a
     * footer with the version code. The base URL passed to the WebView lets the stylesheet and
     * images, named without a path, load from the app's asset folder.
     */
    public final void loadTimetable() {

        // Works on a clone, so stepping through rows leaves date, the value onDestroy saves,
        // unchanged.
        Calendar rowDate = (Calendar) date.clone();


        StringBuilder tBuilder = new StringBuilder("<!DOCTYPE html> ");
        tBuilder.append("<html xmlns=\"http://www.w3.org/1999/xhtml\"> ");
        tBuilder.append("<head> ");
        tBuilder.append("<meta charset=\"utf-8\" /> ");
        tBuilder.append("<title>آکادمی آنلاین نمونه</title>");
        tBuilder.append("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />");
        tBuilder.append("<meta http-equiv=\"Content-Language\" content=\"fa\" />");
        tBuilder.append("<link rel=\"stylesheet\" type=\"text/css\" href=\"ABF71D15.css\" media=\"all\"/>");
        tBuilder.append("</head> ");


        tBuilder.append("<body> ");

        tBuilder.append("<div class=\"p-fa\" style=\"font-size: medium; margin-top:1em;\">");

        tBuilder.append("<p style=\"margin: .2em .5em .2em .5em;\">");
        tBuilder.append("جدول برنامه ریزی دوره آموزشی ");
        tBuilder.append(classTitle);
        tBuilder.append("</p>");

        tBuilder.append("<p style=\"margin: .2em .5em .2em .5em;\">");
        tBuilder.append("تاریخ : ");
        // The heading shows today's date, not the plan's start date.
        PersianDateFormatter dateFormatter = new PersianDateFormatter();
        Calendar current = Calendar.getInstance();
        tBuilder.append(dateFormatter.formatPersianDate(current, " "));
        tBuilder.append(" </p>");

        tBuilder.append("<div class=\"DivLogoFa\"><img src=\"").append("ABF71D51.png").append("\" /><span>");
        tBuilder.append("جدول برنامه ریزی درسهای دوره آموزشی").append("</span></div>");

        tBuilder.append("<div class=\"DivBorder p-fa\">");

        tBuilder.append("<table border=\"1\" style=\"width:100%; border-collapse: collapse; \">");
        tBuilder.append("<tr>");
        tBuilder.append(
                "<td colspan=\"2\" style=\"text-align: center; color: #FFFFFF; background-color: #1E88E5; padding: .5em;\">");
        tBuilder.append("تاریخ").append("</td>");
        tBuilder.append(
                "<td style=\"text-align: center; color: #FFFFFF; background-color: #1E88E5; padding: .5em;\">");
        tBuilder.append("سر فصل").append("</td>");
        tBuilder.append("</tr>");

        // Day counter for the first column. With duration 2, the rows read day 1, day 3, day 5.
        int i = 1;

        for (int q = 0; q < lessonTitles.size(); q++) {
            String lesson = lessonTitles.get(q);

            // The fixed "other lessons" title gets no row and advances neither the day counter nor
            // rowDate, so every later lesson moves up one slot.
            if (!lesson.equals("سایر درسها")) {
                tBuilder.append("<tr><td style=\"text-align: center; color: #FFFFFF; background-color: #2196F3; padding: .2em .5em .2em .5em; font-size: small; white-space: nowrap;\">");
                tBuilder.append("روز ").append(i).append("</td>");
                i += duration;


                tBuilder.append("<td style=\"text-align: center; color: #FFFFFF; background-color: #2196F3; padding: .2em .5em .2em .5em; font-size: small;\">");
                // Each row prints rowDate before it moves forward by duration days, so the first
                // row shows date itself.
                tBuilder.append(new PersianDateFormatter().formatPersianDate(rowDate, "<br />")).append("</td>");

                rowDate.add(Calendar.DAY_OF_MONTH, duration);

                tBuilder.append("<td style=\"text-align: right; color: #212121;padding: .2em 1em .2em 1em; line-height: 150%; font-size: small;\">");
                tBuilder.append(lesson).append("<br />");
                // lessonValues must be at least as long as lessonTitles, because it is read by the same
                // index.
                tBuilder.append("<span style=\"direction: ltr;\">(").append(lessonValues.get(q).replace("|", ": ")).append(")</span>");
                tBuilder.append("</td></tr>");

            }
        }


        tBuilder.append("</table>");

        tBuilder.append("</div>");
        tBuilder.append("</div>");
        tBuilder.append("<br />");

        tBuilder.append("<div style=\"font-size: x-small; margin: 1em .5em 0 .5em; border-top: 1px #dbdbdb solid; border-bottom: 1px #dbdbdb solid; padding: .5em; color: #757575; min-height: 48px;\"><img alt=\"\" src=\"ABF71D10.png\" style=\"float: left; margin-right: 1em; width: 48px; height: auto;\" /><p style=\"padding: 0 1em 0 1em;\"><span style=\"font-size: small;\">");
        tBuilder.append("Sample Online Academy ver ");
        // Stays 0 if the package lookup fails.
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (Exception ignored) {}
        tBuilder.append(versionCode);

        tBuilder.append("</span><br />All rights reserved, Copyright \u00a9 Jane Doe 2001-2020.</p></div>");

        tBuilder.append("</body></html>");

        String summary = tBuilder.toString();

        // Relative file names in the markup resolve under this asset folder.
        webView.loadDataWithBaseURL("file:///android_asset/Data/res/", summary, "text/html", "UTF-8", null);
    }


    /**
     * Static entry point used by the exit button; it routes through the same two-step confirmation
     * as Back.
     */
    public static void exitActivity(TimeTableActivity activity) {
        activity.confirmExit();
    }

    public void onBackPressed() {
        // Back first closes an open settings bar and shows the settings button again. Only when
        // the bar is closed does Back count toward exiting.
        if (settingsBar.getVisibility() == ConstraintLayout.VISIBLE) {
            settingsBar.setVisibility(ConstraintLayout.GONE);

            final ExtendedFloatingActionButton setFab = findViewById(R.id.setfab);
            setFab.setVisibility(ExtendedFloatingActionButton.VISIBLE);
        } else
            confirmExit();
    }

    public final void confirmExit() {
        Toast toast = Toast.makeText(getBaseContext(), "جهت خروج گزینه بازگشت را مجددا انتخاب نمایید.", Toast.LENGTH_SHORT);

        // The first request shows the toast and opens a five-second window in which a second
        // request exits.
        if (exitArmed) {
            toast.show();

            exitTimer = new CountDownTimer(5000, 5000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    toast.show();
                }

                @Override
                public void onFinish() {
                    TimeTableActivity.this.exitArmed = true;
                }
            };
            exitTimer.start();

            exitArmed = false;
        } else {
            if (exitTimer != null) {
                exitTimer.cancel();
                toast.cancel();
                exitTimer = null;
            }
            // Finishes only this activity, unlike SpeechActivity, which calls
            // AppExitHelper.exitApp.
            finish();
        }
    }


}
