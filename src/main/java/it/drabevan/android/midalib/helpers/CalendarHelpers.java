/*
 * Static helpers that turn Calendar values into display strings, compare them by calendar day, and
 * build them from today's date or from Unix timestamps. fromTS takes seconds and fromTSm takes
 * milliseconds, and both return null for their marker values.
 */
package it.drabevan.android.midalib.helpers;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

public class CalendarHelpers {

    public static String formatDate(Calendar d) {
        return d.get(Calendar.DAY_OF_MONTH) + " " + d.getDisplayName(Calendar.MONTH, Calendar.LONG, Locale.getDefault()) + " " + d.get(Calendar.YEAR);
    }

    public static String formatShortDate(Calendar d){
        // %ty gives a two-digit year, so the result reads dd/mm/yy.
        return String.format("%1$td/%1$tm/%1$ty", d);
    }

    public static String formatTime(Calendar d){
        return String.format("%1$tH:%1$tM", d);
    }

    public static String formatShortDatePlusTime(Calendar d){
        // Only this formatter accepts null, and it returns a placeholder for it.
        if (d == null) return "---";
        return String.format("%1$td/%1$tm/%1$ty %1$tH:%1$tM", d);
    }

    public static boolean areSameDay(Calendar first, Calendar second)
    {
        return
                first.get(Calendar.YEAR) == second.get(Calendar.YEAR)
                && first.get(Calendar.MONTH) == second.get(Calendar.MONTH)
                && first.get(Calendar.DAY_OF_MONTH) == second.get(Calendar.DAY_OF_MONTH);
    }

    /**
     * Ritorna la data odierna spostata di un numero di giorni
     * @param daysOffSet
     * @return
     */
    public static Calendar dateTodayOffset(int daysOffSet)
    {
        Calendar calendar = new GregorianCalendar();
        // add carries into month and year, so an offset of -1 on the first of a month gives the
        // last day of the previous month.
        calendar.add(Calendar.DAY_OF_MONTH,daysOffSet);
        return calendar;
    }

    public static Calendar fromTS(long ts)
    {
        if (ts == -1) return null;
        Calendar calendar = new GregorianCalendar();
        // Seconds are scaled to milliseconds; only -1 counts as absent here, so 0 yields the
        // epoch.
        calendar.setTimeInMillis(ts * 1000);
        return calendar;
    }

    public static Calendar fromTSm(long ts)
    {
        if (ts == -1 || ts == 0) return null;
        Calendar calendar = new GregorianCalendar();
        calendar.setTimeInMillis(ts);
        return calendar;
    }

}
