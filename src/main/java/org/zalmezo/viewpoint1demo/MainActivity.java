/*
 * Builds the course's home screen: it reads a binary course description from the app assets into a
 * ClassroomData, shows its lessons in a list, and opens lesson pages, help, the online school, the
 * timetable, a report and outside links from that list, toolbar buttons and the navigation drawer.
 * On API 23 and up, loading waits until the storage-permission dialog returns. onResume then
 * rebuilds a status string per lesson from the first line of a numbered file in external storage.
 * The adapter, the report and the timetable share the classroom lists, so their indexes must stay
 * aligned. Back needs two presses within five seconds to exit.
 */
package org.zalmezo.viewpoint1demo;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.classroom.ClassroomData;
import app.classroom.LessonsAdapter;

import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Holds the loaded course in classroom and wires every screen action to static helpers that take
 * this activity as context.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * True when the next back press should only show the exit prompt; it is false during the
     * five-second window in which a second press exits.
     */
    public boolean backPressArmed = true;
    /**
     * Timer that re-arms backPressArmed when the exit window ends; null when no window is running.
     */
    public CountDownTimer exitTimer = null;
    /**
     * Stays null until loadClassroom runs, and onResume skips its refresh while it is null.
     */
    public ClassroomData classroom = null;
    /**
     * List whose adapter reads lessonTitles, statuses and iconNames from classroom by position.
     */
    public ListView lessonListView;

    /**
     * When true, loadClassroom appends an extra item with its own icon after the parsed lessons.
     */
    public boolean showMoreItem = true;

    /**
     * Requests storage permission first when needed; otherwise it loads the course right away.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Runtime permissions exist only from API 23, so older devices go straight to loading.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int hasWritePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (hasWritePermission != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    requestPermissions(new String[] {
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    }, 100);
                    // Returns without loading, because onRequestPermissionsResult calls
                    // loadClassroom once the dialog is answered.
                    return;
                }
            }
        }
        loadClassroom();
    }

    /**
     * Recomputes one status per entry of lessonTitles each time the screen comes back, so progress
     * written by other screens shows in the list.
     */
    @Override
    public void onResume() {
        // Skipped while the permission dialog is still pending and nothing has been loaded yet.
        if (classroom != null) {
            Context context = classroom.context;

            // Cleared and refilled in title order, so statuses.get(i) always belongs to
            // lessonTitles.get(i).
            classroom.statuses.clear();
            File classroomFolder = null;
            for (int i = 0; i < classroom.info.lessonTitles.size(); i++) {
                String status = "";
                // The appended extra item has no file and gets a fixed descriptive status instead.
                if (classroom.info.lessonTitles.get(i).equals("سایر درسها"))
                    status = "مشاهده سایر درسهای دوره آموزشی";
                else {
                    // The folder is resolved once, on the first real lesson: external
                    // storage/ZalmeZo/app name with its "ZalmeZo " prefix removed/Q.
                    if (classroomFolder == null) {
                        try {
                            classroomFolder = new File(Environment.getExternalStorageDirectory() + File.separator + "ZalmeZo" + File.separator + context.getResources().getString(R.string.app_name).replace("ZalmeZo ", "") + File.separator + "Q");
                            if (!classroomFolder.exists())
                                classroomFolder.mkdirs();
                        } catch(Exception e){
                            classroomFolder = null;
                        }
                    }
                    FileInputStream fis = null;
                    BufferedReader reader = null;
                    try {
                        String firstLine = "";
                        // The name comes from the one-based lesson index and a fixed second number
                        // of 1, so index 0 reads "01 [01].t" and index 11 reads "12 [01].t".
                        File file = new File(classroomFolder, String.format(Locale.ENGLISH,"%02d [%02d].t", i + 1, 1));
                        if (file.exists()) {
                            fis = new FileInputStream(file);
                            reader = new BufferedReader(new InputStreamReader(fis));
                            firstLine = reader.readLine();
                        }
                        // A missing file leaves firstLine empty, and readLine gives null on an
                        // empty file; both cases, and any read error, show the cross mark.
                        if (firstLine == null || firstLine.equals(""))
                            status = "✕";
                        else
                            status = firstLine;
                    } catch(Exception e){
                        status = "✕";
                    }
                    finally
                    {
                        if(reader != null)
                            try { reader.close(); } catch (Exception ignored) { }
                        if(fis != null)
                            try { fis.close(); } catch (Exception ignored) { }
                    }
                }
                // One entry is added on every pass, including the extra item, which keeps the
                // sizes of the two lists equal.
                classroom.statuses.add(status);
            }
            ((LessonsAdapter)lessonListView.getAdapter()).notifyDataSetChanged();
        }
        // The parent onResume is called after the refresh.
        super.onResume();
    }

    /**
     * Parses the asset "Classroom/cls" in a fixed order: title, subtitle, two ints, alternating
     * lesson title/value strings up to the "null" marker, a default icon and then icon names up to
     * "null", then lesson items. Afterwards it builds the toolbar, drawer, list and buttons.
     */
    public final void loadClassroom() {
        classroom = new ClassroomData(this);
        boolean ok = false;
        // The body runs once; ok is set only after the whole parse succeeds, and any exception
        // leads to the error toast and finish().
        do {
            // These are reset before reading so that a failed read leaves known defaults.
            classroom.info.grade = 0;
            classroom.info.subtitle = "";
            classroom.info.title = "";
            // try-with-resources closes the asset stream on both success and failure.
            try (DataInputStream dis = new DataInputStream(classroom.context.getResources().getAssets().open("Classroom/cls"))) {
                boolean isTitle = false;

                // An empty asset skips all parsing but still counts as loaded, leaving every list
                // empty.
                if (dis.available() > 0) {
                    classroom.info.title = classroom.readString(dis);
                    classroom.info.subtitle = classroom.readString(dis);
                    try {
                        // A stored 11825 gives a grade of 12. If the int cannot be read, the grade
                        // stays 0 and parsing goes on.
                        classroom.info.grade = dis.readInt() - 11813;
                    } catch (Exception exception) {
                    }
                    try {
                        // The term is stored offset by the grade: with grade 12, a stored 13 gives
                        // a term of 1.
                        classroom.info.term = dis.readInt() - classroom.info.grade;
                    } catch (Exception exception) {
                    }

                    // Strings alternate, with the first of each pair going to lessonTitles and the
                    // second to lessonValues; the string "null" ends the list.
                    do {
                        String name = classroom.readString(dis);
                        if (name.equals("null"))
                            break;
                        isTitle = !isTitle;

                        if (isTitle)
                            classroom.info.lessonTitles.add(name);
                        else
                            classroom.info.lessonValues.add(name);
                    } while (true);

                    // The default icon replaces any empty icon name in the list that follows.
                    String defaultIcon = classroom.readString(dis);
                    do {
                        String iconName = classroom.readString(dis);
                        if (iconName.equals("null"))
                            break;
                        if (iconName.equals(""))
                            iconName = defaultIcon;
                        classroom.iconNames.add(iconName);
                    } while (true);


                    // Lesson items are read as code, title and value triples, and an empty or
                    // "null" code closes the current LessonEntry.
                    ClassroomData.LessonEntry lesson = classroom.new LessonEntry();
                    do {
                        String code = classroom.readString(dis);
                        // A closing marker on an entry with no items stops the parse, so a "null"
                        // or a blank right after a closed entry ends the list.
                        if (code.equals("null") || code.equals("")) {
                            if (lesson.codes.size() < 1)
                                break;

                            classroom.info.lessons.add(lesson);
                            // Parsing stops once there are as many entries as titles, which keeps
                            // lessons.get(i) matched with lessonTitles.get(i).
                            if (classroom.info.lessons.size() >= classroom.info.lessonTitles.size())
                                break;
                            lesson = classroom.new LessonEntry();
                            continue;
                        }

                        String title = classroom.readString(dis);
                        String value = classroom.readString(dis);
                        // The value has the form prefix-from-to, and it expands to one item per
                        // page: "p-3-5" adds p3, p4 and p5, each with the same code and title.
                        if (code.equals(classroom.rangeKey)) {
                            String prefix = value.substring(0, value.indexOf('-'));
                            value = value.substring(value.indexOf('-') + 1);
                            int from = Integer.parseInt(value.substring(0, value.indexOf('-')));
                            int to = Integer.parseInt(value.substring(value.indexOf('-') + 1));
                            int page = from;
                            while (page <= to) {
                                lesson.codes.add(code);
                                lesson.titles.add(title);
                                lesson.values.add(prefix + page);
                                page++;
                            }
                        } else if (!code.equals(classroom.skipKey)) {
                            lesson.codes.add(code);
                            lesson.titles.add(title);
                            lesson.values.add(value);
                        }
                    } while (true);
                }
                // Reached only when the whole parse finished without an exception.
                ok = true;
                break;
            } catch (Exception e) {
                // Any parse failure, such as a missing asset or a range without '-', ends up here
                // with ok still false.
                classroom.info.grade = 0;
            }
        } while(false);

        // The toast explains that the course app must be fully installed before the activity
        // closes.
        if (!ok) {
            Toast.makeText(this, "لطفا نرم افزار دوره آموزشی را بصورت كامل در سیستم خود نصب نمایید.", Toast.LENGTH_LONG).show();
            finish();
        }

        Toolbar toolbar = findViewById(R.id.toolbar);

        // Title
        TextView toolbar_title = findViewById(R.id.toolbar_title);
        // The toolbar text comes straight from the parsed course header.
        toolbar_title.setText(classroom.info.title);
        TextView toolbar_subtitle = findViewById(R.id.toolbar_subtitle);
        toolbar_subtitle.setText(classroom.info.subtitle);

        setSupportActionBar(toolbar);

        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        // The toggle links the toolbar's home button to the drawer, and syncState sets its icon to
        // match the drawer's state.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawer, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawer.addDrawerListener(toggle);
        toggle.syncState();

        NavigationView navigationView = findViewById(R.id.nav_view);
        // A null tint list keeps the menu icons in their own colours.
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @SuppressWarnings("StatementWithEmptyBody")
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                boolean result = false;
                // Each helper reports through its return value whether the drawer should close;
                // ids not in the switch leave result false and the drawer open.
                switch (item.getItemId()) {
                    case R.id.nav_site:
                        result = openLink(MainActivity.this, "http://www.examplesoft.example/", true);
                        break;
                    case R.id.nav_dictionary:
                        result = openDictionary(MainActivity.this);
                        break;
                    case R.id.nav_speech:
                        result = openSpeech(MainActivity.this);
                        break;
                    case R.id.nav_thanks:
                        result = openThanksPage(MainActivity.this);
                        break;
                    case R.id.nav_share:
                        result = shareApp(MainActivity.this);
                        break;
                }

                // The listener always returns true, so the tapped item shows as selected whether
                // or not its action ran.
                if (result) {
                    DrawerLayout drawer = findViewById(R.id.drawer_layout);
                    drawer.closeDrawer(Gravity.START);
                }
                //return true to display the item as the selected item
                return true;
            }
        });


        lessonListView = findViewById(R.id.lesson_ListView);

        // The extra item is added after parsing, so lessons has no entry at its position; the
        // click handler checks the title before it indexes lessons.
        if (showMoreItem) {
            classroom.info.lessonTitles.add("سایر درسها");
            classroom.iconNames.add("c_more");
        }
        // The adapter holds the same list objects that onResume later changes, which is why
        // notifyDataSetChanged alone refreshes it.
        LessonsAdapter subjectAdapter = new LessonsAdapter(this, classroom.info.lessonTitles, classroom.statuses, classroom.iconNames);
        lessonListView.setAdapter(subjectAdapter);
        lessonListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A negative position cannot index the lists, so it is ignored.
                if (position < 0)
                    return;
                try {
                    // The extra item opens a web page instead of a lesson.
                    if (classroom.info.lessonTitles.get(position).equals("سایر درسها"))
                        openUrl("http://www.examplesoft.example/Library/Software", true);
                    else {
                        // The list position indexes lessons directly, because the parse builds
                        // lessons in title order.
                        ClassroomData.LessonEntry lesson = classroom.info.lessons.get(position);
                        Intent intent = new Intent(MainActivity.this, BookViewActivity.class);
                        intent.putStringArrayListExtra("cCode", lesson.codes);
                        intent.putStringArrayListExtra("cValue", lesson.values);
                        intent.putStringArrayListExtra("cTitle", lesson.titles);
                        intent.putExtra("cClassTitle", classroom.info.title);
                        intent.putExtra("SelectedLesson", position);

                        startActivity(intent);
                        // The tapped row is marked checked once the lesson screen starts;
                        // exceptions from the launch are swallowed.
                        lessonListView.setItemChecked(position, true);
                    }
                } catch (Exception e){

                }
            }
        });

        // Each toolbar button hands off to a static helper, with this activity as context.
        ImageButton buttonSchool = findViewById(R.id.btnSchool);
        buttonSchool.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openSchool(MainActivity.this);
            }
        });

        ImageButton buttonHelp = findViewById(R.id.btnHelp);
        buttonHelp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openHelp(MainActivity.this);
            }
        });

        ImageButton buttonTimeTable = findViewById(R.id.btnTimeTable);
        buttonTimeTable.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openTimeTable(MainActivity.this);
            }
        });

        ImageButton buttonReport = findViewById(R.id.btnReport);
        buttonReport.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openReport(MainActivity.this);
            }
        });

        ImageButton buttonWindows = findViewById(R.id.btnWindows);
        buttonWindows.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openLink(MainActivity.this, "http://www.examplesoft.example/Course", true);
            }
        });

        ImageButton btnShare = findViewById(R.id.btnShare);
        btnShare.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareApp(MainActivity.this);
            }
        });

        // Speaker output is turned on for the course audio, and a missing audio service is
        // ignored.
        try {
            AudioManager dimsamAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            dimsamAudioManager.setSpeakerphoneOn(true);
        } catch (Exception ignored) {

        }
    }

    /**
     * Delegates to openUrl so that drawer items and buttons share the UTM handling.
     */
    public static boolean openLink(MainActivity ctx, String url, boolean addUTM) {
        return ctx.openUrl(url, addUTM);
    }

    /**
     * Loads whatever the grant result is, since the course is read from assets and not from
     * storage.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        loadClassroom();
    }

    /**
     * Returns true even when the launch fails, so the drawer still closes.
     */
    public static boolean openSpeech(MainActivity ctx){
        try {
            Intent speechIntent = new Intent(ctx, SpeechActivity.class);
            ctx.startActivity(speechIntent);
        }
        catch(Exception ignored) {
        }
        return true;
    }

    /**
     * Opens a fixed translate page without UTM tags, since addUTM is false.
     */
    public static boolean openThanksPage(MainActivity ctx){
        return ctx.openUrl("https://translate.google.com/m/translate#en/fa/Thank you very much for using ExampleSoft Program", false);
    }

    /**
     * Sends the subtitle, title and site address as plain text through the system share sheet.
     */
    public static boolean shareApp(MainActivity ctx) {
        try {
            String data = ctx.classroom.info.subtitle + "\n" + ctx.classroom.info.title + "\n\n\n" + "www.examplesoft.example/" + "\n";
            final Intent share_intent = new Intent();
            share_intent.setAction(Intent.ACTION_SEND);
            share_intent.putExtra(Intent.EXTRA_TEXT, data);
            share_intent.setType("text/plain");
            // Start the Intent
            ctx.startActivity(share_intent);
        }
        catch(Exception ignored) {
        }
        return true;
    }

    /**
     * Starts the dictionary app when its launch intent exists; otherwise it opens the dictionary's
     * web page.
     */
    public static boolean openDictionary(MainActivity ctx) {
        try {
            PackageManager manager = ctx.getPackageManager();
            Intent intent = manager.getLaunchIntentForPackage("org.zalmezo.tdictionary");
            if (intent != null) {
                ctx.startActivity(intent);
            } else {
                ctx.openUrl("http://www.examplesoft.example/TDictionary", true);
            }
        }
        catch(Exception ignored) {
        }
        return true;
    }

    /**
     * Opens BookViewActivity with a one-item lesson made of helpCode and empty title and value,
     * the same shape openSchool and openReport use.
     */
    public static boolean openHelp(MainActivity ctx){
        ArrayList<String> cCode = new ArrayList<>();
        ArrayList<String> cTitle = new ArrayList<>();
        ArrayList<String> cValue = new ArrayList<>();

        cCode.add(ctx.classroom.helpCode);
        cTitle.add("");
        cValue.add("");

        Intent intent = new Intent(ctx, BookViewActivity.class);
        intent.putStringArrayListExtra("cCode", cCode);
        intent.putStringArrayListExtra("cValue", cValue);
        intent.putStringArrayListExtra("cTitle", cTitle);
        intent.putExtra("cClassTitle", ctx.classroom.info.title);
        // -1 tells the viewer that no list lesson is selected.
        intent.putExtra("SelectedLesson", -1);

        ctx.startActivity(intent);
        return true;
    }

    /**
     * Checks connectivity first and either shows a centred error toast or opens the school page in
     * BookViewActivity.
     */
    public static boolean openSchool(MainActivity ctx){
        boolean online = false;
        try {
            ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            // if no network is available networkInfo will be null
            // otherwise check if we are connected
            if (activeNetwork != null && activeNetwork.isConnected()) {
                online = true;
            }
        } catch (Exception ignored) {
        }

        try {
            // Any failure in the connectivity check leaves online false, so the error toast shows.
            if (!online) {
                Toast toast = Toast.makeText(ctx.getBaseContext(), "خطا در ورود به آموزشگاه مجازی\n" +"اتصال به شبکه اینترنت را بررسی نمایید.", Toast.LENGTH_LONG);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            } else {
                ArrayList<String> cCode = new ArrayList<>();
                ArrayList<String> cTitle = new ArrayList<>();
                ArrayList<String> cValue = new ArrayList<>();

                cCode.add(ctx.classroom.schoolCode);
                cTitle.add("");
                cValue.add("");

                Intent intent = new Intent(ctx, BookViewActivity.class);
                intent.putStringArrayListExtra("cCode", cCode);
                intent.putStringArrayListExtra("cValue", cValue);
                intent.putStringArrayListExtra("cTitle", cTitle);
                intent.putExtra("cClassTitle", ctx.classroom.info.title);
                intent.putExtra("SelectedLesson", -1);

                ctx.startActivity(intent);
            }
        }
        catch(Exception ignored) {
        }
        return true;
    }

    /**
     * Opens TimeTableActivity with timetableCode, the parsed lesson values and the lesson titles.
     */
    public static boolean openTimeTable(MainActivity ctx){
        ArrayList<String> cCode = new ArrayList<>();
        ArrayList cTitle = new ArrayList<>();
        ArrayList cValue = new ArrayList<>();

        cCode.add(ctx.classroom.timetableCode);
        cTitle.add("");
        cValue.add("");

        Intent intent = new Intent(ctx, TimeTableActivity.class);
        intent.putStringArrayListExtra("cCode", cCode);
        // The course's own value and title lists are passed, not the placeholder lists built
        // above.
        intent.putStringArrayListExtra("cValue", ctx.classroom.info.lessonValues);
        intent.putStringArrayListExtra("cTitle", ctx.classroom.info.lessonTitles);
        intent.putExtra("cClassTitle", ctx.classroom.info.title);

        ctx.startActivity(intent);
        return true;
    }

    /**
     * Opens the report page with the status list as values, so onResume must have filled statuses
     * for the report to show lesson results.
     */
    public static boolean openReport(MainActivity ctx){
        ArrayList<String> cCode = new ArrayList<>();
        ArrayList cTitle = new ArrayList<>();
        ArrayList cValue = new ArrayList<>();

        cCode.add(ctx.classroom.reportCode);
        cTitle.add("");
        cValue.add("");

        Intent intent = new Intent(ctx, BookViewActivity.class);
        intent.putStringArrayListExtra("cCode", cCode);
        // statuses has one entry per title, so the two lists passed here line up by index.
        intent.putStringArrayListExtra("cValue", ctx.classroom.statuses);
        intent.putStringArrayListExtra("cTitle", ctx.classroom.info.lessonTitles);
        intent.putExtra("cClassTitle", ctx.classroom.info.title);
        intent.putExtra("SelectedLesson", -1);

        ctx.startActivity(intent);
        return true;
    }

    /**
     * Any parse or launch failure, for example no browser, is swallowed, and the method still
     * returns true.
     */
    public final boolean openUrl(String url, boolean addUTM) {
        try {
            if (addUTM)
                url = addUtmParams(url);
            Uri uri = Uri.parse(url);
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } catch (Exception ignored) {

        }
        return true;
    }

    /**
     * Adds tracking parameters, and it returns the url unchanged if something fails before the
     * append.
     */
    public final String addUtmParams(String url) {
        try {
            // Get "utm_medium" from app_name (string)
            String utm_medium = "elearning";
            try {
                // An app name of "Abc Def" gives a medium of "abcdef"; if the lookup fails,
                // "elearning" stays.
                utm_medium = getResources().getString(R.string.app_name).toLowerCase().replace(" ", "").trim();
            } catch (Exception ignored) {}

            // Get version code
            int versionCode = 0;
            try {
                // Stays 0 if the package lookup fails.
                versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (Exception ignored) {}

            // Add utm tags to url
            String utmTags = "utm_source=android&utm_medium=" + utm_medium + "&utm_campaign=android_application&utm_version=" + versionCode;
            // An existing query string is extended with '&' so that its parameters are kept.
            if (url.contains("?"))
                url = url + "&" + utmTags;
            else {
                if (!url.endsWith("/"))
                    url = url + "/";
                url = url + "?" + utmTags;
            }
        } catch (Exception ignored) {}
        return url;
    }

    /**
     * An open drawer is closed first; otherwise it takes two presses within five seconds to leave.
     */
    @Override
    public void onBackPressed() {
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(Gravity.START))
            drawer.closeDrawer(Gravity.START);
        else {
            final String exitMessage = "جهت خروج گزینه بازگشت را مجددا انتخاب نمایید.";
            final Toast exitToast = Toast.makeText(getBaseContext(), exitMessage, Toast.LENGTH_SHORT);
            // The first press shows the prompt and opens the window; a second press while
            // backPressArmed is false exits.
            if (backPressArmed) {
                exitToast.show();
                /// Setup 5 seconds timer.
                exitTimer = new CountDownTimer(5000, 5000) {
                    public void onTick(long elapsed) {
                        exitToast.show();
                    }

                    // When the window ends, the next press shows the prompt again and does not
                    // exit.
                    public void onFinish() {
                        backPressArmed = true;
                    }
                };
                exitTimer.start();
                // Cleared after the timer starts, so the next press takes the exit branch.
                backPressArmed = false;
            }
            else
            {
                // Stops the running window so that its onFinish cannot re-arm the flag after the
                // exit.
                if (exitTimer != null) {
                    exitTimer.cancel();
                    exitToast.cancel();
                    exitTimer = null;
                }
                // The default back handling finishes the activity.
                super.onBackPressed();
            }
        }
    }
}
