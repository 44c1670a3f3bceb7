/*
 * Stores question records as small text files with a .q suffix in a Q folder under external
 * storage. ensureQuestionDir creates and caches that folder, and saveQuestion calls it whenever no
 * folder is cached. saveQuestion writes one file per lesson and question, and readLines returns
 * the lines of such a file. Both directions use the platform default charset, since neither names
 * one.
 */
package app.classroom;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.zalmezo.viewpoint1demo.R;

public class QuestionStore {
    public Context context = null;
    public File questionDir = null;

    public File lastFile = null;

    public QuestionStore(Context context) {
        this.context = context;
    }

    /**
     * The path is the storage root, a fixed folder, the app name without its prefix, then Q; any
     * exception yields null, which is cached and returned.
     */
    public File ensureQuestionDir() {
        File questionPath = null;
        try {
            questionPath =
                    new File(
                            Environment.getExternalStorageDirectory()
                                    + File.separator
                                    + "Lumora"
                                    + File.separator
                                    + context.getResources().getString(R.string.app_name).replace("Lumora ", "")
                                    + File.separator
                                    + "Q");
            if (!questionPath.exists()) {
                questionPath.mkdirs();
            }
        } catch (Exception e) {
            questionPath = null;
        }
        questionDir = questionPath;
        return questionDir;
    }

    public List<String> readLines(File input) {
        List<String> lines = new ArrayList<String>();
        try {
            // A missing file or a name without the .q suffix returns an empty list, and a read
            // error returns the lines read before it.
            if (input.exists() && input.getName().endsWith(".q")) {
                FileInputStream fileIn = new FileInputStream(input);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fileIn));
                String line = "";
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
                reader.close();
                fileIn.close();
            }
        } catch (Exception ignore) {
        }
        return lines;
    }

    public boolean saveQuestion(int lesson, int question, List<String> lines) {
        // A null questionDir, including one left by an earlier failure, triggers another attempt
        // to create the folder.
        if (questionDir == null) {
            questionDir = ensureQuestionDir();
        }
        boolean done = false; //Open ".q" output file to write current lines...
        try {
            // Numbers are one-based and padded to two digits, so lesson 2, question 0 gives "03
            // [01].q"; an existing file with that name is overwritten.
            File f = new File(questionDir, String.format(Locale.ENGLISH, "%02d [%02d].q", lesson + 1, question + 1));
            FileOutputStream fOut = new FileOutputStream(f);
            OutputStreamWriter osW = new OutputStreamWriter(fOut);
            BufferedWriter writer = new BufferedWriter(osW);
            writer.write(String.valueOf(lesson + 1));
            writer.newLine();
            writer.write(lines.get(0));
            writer.newLine();
            writer.write(lines.get(1));
            writer.newLine();
            writer.write(lines.get(2));
            writer.newLine();
            writer.write(lines.get(3));
            writer.newLine();
            writer.write(lines.get(4));
            writer.newLine();
            writer.flush();
            writer.close();
            done = true;
        } catch (Exception e) {
            done = false;
        }
        return done;
    }
}
