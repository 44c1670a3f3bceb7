/*
 * Round-trips one saved result through QuestionStore and checks that a file not named as a
 * question file reads back empty.
 */
package org.zalmezo.viewpoint1demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.classroom.QuestionStore;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class QuestionStoreTest {

    @Test
    public void savedResultsReadBackAndOtherFilesAreSkipped() throws Exception {
        QuestionStore store = new QuestionStore(RuntimeEnvironment.getApplication());
        // Indices are zero-based and file names one-based: lesson 0, part 4 is saved as "01
        // [05].q".
        assertTrue(store.saveQuestion(0, 4, Arrays.asList("1403|9|25", "10:30", "40", "7", "2")));
        File saved = new File(store.ensureQuestionDir(), "01 [05].q");
        // readLines returns a leading "1" followed by the saved fields in order.
        assertEquals(Arrays.asList("1", "1403|9|25", "10:30", "40", "7", "2"), store.readLines(saved));

        File other = new File(store.questionDir, "01 [01].t");
        // Renaming the saved file to a ".t" name keeps its contents. Reading it now returns
        // nothing, so only question files are parsed.
        assertTrue(saved.renameTo(other));
        assertEquals(0, store.readLines(other).size());
    }
}
