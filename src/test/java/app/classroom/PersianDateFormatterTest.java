/*
 * Checks PersianDateFormatter.formatPersianDate against known Gregorian-to-Persian dates. The
 * output is the weekday name, the separator passed in, then year/month/day without zero padding.
 * The cases pin the new-year boundary in common and leap years, the change from 31-day to 30-day
 * months, and January dates.
 */
package app.classroom;

import static org.junit.Assert.assertEquals;

import java.util.GregorianCalendar;

import org.junit.Test;

public class PersianDateFormatterTest {

    private static String persian(int year, int month, int day) {
        // GregorianCalendar counts months from 0, so month - 1 lets cases use calendar months:
        // (2026, 12, 14) becomes December 14.
        return new PersianDateFormatter().formatPersianDate(new GregorianCalendar(year, month - 1, day), "|");
    }

    @Test
    public void givesWeekdayAndPersianDate() {
        assertEquals("دوشنبه|1405/9/23", persian(2026, 12, 14));
    }

    @Test
    public void newYearBeginsOnTheRightDay() {
        // A common year
        assertEquals("دوشنبه|1401/12/29", persian(2023, 3, 20));
        assertEquals("سه شنبه|1402/1/1", persian(2023, 3, 21));
        // A leap year
        assertEquals("سه شنبه|1402/12/29", persian(2024, 3, 19));
        assertEquals("چهارشنبه|1403/1/1", persian(2024, 3, 20));
        // The year after a leap year ends with day 30
        assertEquals("پنج شنبه|1403/12/30", persian(2025, 3, 20));
        assertEquals("جمعه|1404/1/1", persian(2025, 3, 21));
        // A leap year before 1996 starts a day later
        assertEquals("جمعه|1370/12/30", persian(1992, 3, 20));
        assertEquals("شنبه|1371/1/1", persian(1992, 3, 21));
    }

    @Test
    public void monthsOf31Then30Days() {
        assertEquals("شنبه|1403/6/31", persian(2024, 9, 21));
        assertEquals("یکشنبه|1403/7/1", persian(2024, 9, 22));
        // Month 10 begins on 21 December here, so 1 January lands on day 11 or 12 depending on the
        // day the Persian year began.
        assertEquals("شنبه|1403/10/1", persian(2024, 12, 21));
        assertEquals("دوشنبه|1402/10/11", persian(2024, 1, 1));
        assertEquals("چهارشنبه|1403/10/12", persian(2025, 1, 1));
    }
}
