/*
 * Converts a Gregorian Calendar value into a Persian weekday name followed by a year/month/day in
 * the Persian solar calendar. toPersianDate does the arithmetic from the day of the Gregorian
 * year. formatPersianDate wraps it and, if it throws, falls back to the weekday name and the
 * Gregorian date, using format as the separator.
 */
package app.classroom;

import java.util.Calendar;

public class PersianDateFormatter
{

    public String formatPersianDate(Calendar calendar, String format)
	{
		String st = "";
		try {
			st = toPersianDate(calendar, format);
		} catch (Exception e) {
			// The default case covers SATURDAY.
			int weekday = calendar.get(Calendar.DAY_OF_WEEK);
			String dayOfWeek = "";
			switch (weekday) {
				case Calendar.SUNDAY:
					dayOfWeek = "یکشنبه"; break;
				case Calendar.MONDAY:
					dayOfWeek = "دوشنبه"; break;
				case Calendar.TUESDAY:
					dayOfWeek = "سه شنبه"; break;
				case Calendar.WEDNESDAY:
					dayOfWeek = "چهارشنبه"; break;
				case Calendar.THURSDAY:
					dayOfWeek = "پنجشنبه"; break;
				case Calendar.FRIDAY:
					dayOfWeek = "جمعه"; break;
				default:
					dayOfWeek = "شنبه"; break;
			}
			st = new StringBuilder(dayOfWeek).append(format)
					   .append(calendar.get(Calendar.YEAR)).append("/").append(calendar.get(Calendar.MONTH) + 1).append("/").append(calendar.get(Calendar.DATE)).toString();
		}
        return st;
	}

    public final String toPersianDate(Calendar cal, String separator) 
    {
		int gYear = cal.get(Calendar.YEAR);

		if (gYear < 1900) {
			gYear += 1900;
		}

		int gMonth = cal.get(Calendar.MONTH) + 1;
		int gDay = cal.get(Calendar.DATE);
		int weekday = cal.get(Calendar.DAY_OF_WEEK);
		// Days before each month in a common year and in a leap year; any year divisible by 4
		// counts as leap here.
		int[] marchYear = { 0, 31, 59, 90, 120, 151, 181, 212, 243, 273, 304, 334 };
		int[] leapYear = { 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335 };
		// Day of the Gregorian year on which the Persian year begins
		int newYearDay = 79;
		int gdNum;
		boolean beforeNewYear;
		int pMonth;
		int pDay;
		if ((gYear % 4) != 0) {
			gdNum = marchYear[gMonth - 1] + gDay;
			beforeNewYear = gdNum <= newYearDay;
			if (beforeNewYear) {
				gdNum += (gYear > 1996 && (gYear % 4) == 1) ? 11 : 10;
			}
		} else {
			gdNum = leapYear[gMonth - 1] + gDay;
			if (gYear < 1996) {
				newYearDay = 80;
			}
			beforeNewYear = gdNum <= newYearDay;
			if (beforeNewYear) {
				gdNum += 10;
			}
		}
		if (beforeNewYear) {
			// last months of the previous Persian year
			pDay = gdNum % 30;
			// Months 10 to 12 are counted as 30 days: a shifted value of 70 gives day 10 of month
			// 2+10 = 12, while 60 leaves remainder 0 and so gives month 2+9 = 11, day 30.
			pMonth = (gdNum / 30) + ((pDay != 0) ? 10 : 9);
			if (pDay == 0) {
				pDay = 30;
			}
			// Days before the new year belong to the previous Persian year, hence 622 instead of
			// 621.
			gYear -= 622;
		} else {
			gdNum -= newYearDay;
			// The first 186 days fill six 31-day months; day 187 becomes 1 after subtracting 186,
			// giving month 0+7 = 7, day 1.
			if (gdNum > 186) {
				// months of 30 days
				gdNum -= 186;
				pDay = gdNum % 30;
				pMonth = (gdNum / 30) + ((pDay != 0) ? 7 : 6);
				if (pDay == 0) {
					pDay = 30;
				}
			} else {
				// months of 31 days
				pDay = gdNum % 31;
				// For example 40 gives remainder 9, so month 1+1 = 2, day 9; 62 leaves remainder
				// 0, so month 2, day 31.
				pMonth = (gdNum / 31) + ((pDay != 0) ? 1 : 0);
				if (pDay == 0) {
					pDay = 31;
				}
			}
			gYear -= 621;
		}

		String day = "";
		switch (weekday) {
		case Calendar.SUNDAY:
			day = "یکشنبه";
			break;
		case Calendar.MONDAY:
			day = "دوشنبه";
			break;
		case Calendar.TUESDAY:
			day = "سه شنبه";
			break;
		case Calendar.WEDNESDAY:
			day = "چهارشنبه";
			break;
		case Calendar.THURSDAY:
			day = "پنج شنبه";
			break;
		case Calendar.FRIDAY:
			day = "جمعه";
			break;
		case Calendar.SATURDAY:
			day = "شنبه";
			break;
		}

		return day + separator + gYear + "/" + pMonth + "/" + pDay;
    }
}
