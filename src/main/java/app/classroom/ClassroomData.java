/*
 * Holds the course model that BookViewActivity renders: fixed part codes to match against, a
 * CourseInfo with header fields and lesson lists, and per-title status and icon lists. readString
 * reads one string in the form writeUTF wrote it, so values must be read back in the order they
 * were written.
 */
package app.classroom;

import android.content.Context;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The course read from the asset "Classroom/cls": its header, its lessons and the part codes that
 * BookViewActivity renders.
 */
public class ClassroomData {

    /**
     * Part codes; each must equal the matching tag in BookViewActivity.
     */
    public final String rangeKey = "<bookviewer>";
    public final String helpCode = "<runhelp>";
    public final String schoolCode = "<runclassroom>";
    public final String reportCode = "<runreport>";
    public final String timetableCode = "<timetable>";
    public final String skipKey = "<skip>";

    public final Context context;
    public final CourseInfo info = new CourseInfo();
    /**
     * One status and one icon name per lesson title.
     */
    public final ArrayList<String> statuses = new ArrayList<>();
    /**
     * Index k of statuses and iconNames belongs to index k of info.lessonTitles, so the three
     * lists must grow together.
     */
    public final ArrayList<String> iconNames = new ArrayList<>();

    public ClassroomData(Context context) {
        this.context = context;
    }

    /**
     * The file is written with DataOutputStream.writeUTF.
     */
    public String readString(DataInputStream dis) throws IOException {
        // readUTF reads a two-byte length and then that many bytes of modified UTF-8, and throws
        // EOFException at the end of the stream.
        return dis.readUTF();
    }

    /**
     * Inner class, so each instance belongs to one ClassroomData; fields not yet read stay empty
     * or zero, never null.
     */
    public class CourseInfo {
        public String title = "";
        public String subtitle = "";
        public int grade = 0;
        public int term = 0;
        public final ArrayList<String> lessonTitles = new ArrayList<>();
        public final ArrayList<String> lessonValues = new ArrayList<>();
        public final List<LessonEntry> lessons = new ArrayList<>();
    }

    /**
     * The parts of one lesson, index-aligned: part i has codes(i), titles(i) and values(i).
     */
    public class LessonEntry {
        /**
         * Append to all three lists for each part; a part index is valid only below the size of
         * the shortest list.
         */
        public final ArrayList<String> codes = new ArrayList<>();
        public final ArrayList<String> titles = new ArrayList<>();
        public final ArrayList<String> values = new ArrayList<>();
    }
}
