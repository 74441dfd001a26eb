package org.bitbucket.selmezo.android.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class KLDateUtils {

    public static class PostDate {
        public Date nextUpdateOn;
        public String text;
    }

    /**
     * There is one ThreadLocal per format and locale key, because SimpleDateFormat keeps mutable
     * state and must not be shared between threads.
     */
    private static Hashtable<String, ThreadLocal> dateFormatList
            = new Hashtable<String, ThreadLocal>();

    private static SimpleDateFormat getDateFormat(
            final String formatString, final Locale locale) {
        ThreadLocal dateFormatThreadLocal = dateFormatList.get(formatString
                + locale.toString());

        if (dateFormatThreadLocal == null) {
            dateFormatThreadLocal = new ThreadLocal() {
                @Override
                protected synchronized Object initialValue() {
                    SimpleDateFormat sdf = new SimpleDateFormat(
                            formatString, locale);
                    // UTC is only the starting zone. Every public caller sets its own zone before
                    // use, because the cached instance keeps whatever zone the last caller on this
                    // thread set.
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return sdf;
                }
            };

            dateFormatList.put(formatString + locale.toString(),
                    dateFormatThreadLocal);
        }

        return (SimpleDateFormat) dateFormatThreadLocal.get();
    }

    public static String formatDateTime(Date date, String format,
                                        Locale locale) {
        SimpleDateFormat fmt = getDateFormat(format, locale);
        fmt.setTimeZone(TimeZone.getDefault());

        return fmt.format(date);
    }

    public static String formatDateTime(Date date, String format,
                                        Locale locale, String timeZone) {
        SimpleDateFormat fmt = getDateFormat(format, locale);
        fmt.setTimeZone(TimeZone.getTimeZone(timeZone));

        return fmt.format(date);
    }

    /**
     * A null date gives an empty string.
     */
    public static String formatDateLocalLong(Date date) {
        if (date == null)
            return "";

        // The format can be "ccc, MMM d" (ddth)
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        int d = cal.get(Calendar.DAY_OF_MONTH);
        String dth = "th";

        // 11th, 12th and 13th keep the "th" suffix
        if (d < 11 || d > 13) {
            // Only the last digit picks the suffix: 1 gives st, 22 gives nd, 23 gives rd and 30
            // gives th.
            switch (d % 10) {
                case 1:
                    dth = "st";
                    break;
                case 2:
                    dth = "nd";
                    break;
                case 3:
                    dth = "rd";
                    break;
            }
        }

        // Calendar and the formatter both use the default time zone, so the day number and its
        // suffix refer to the same day.
        return formatDateTime(date, "ccc, MMM d", Locale.US) + dth;
    }

    public static Date parseString(String date, String format, Locale locale)
            throws ParseException {
        SimpleDateFormat fmt = getDateFormat(format, locale);
        fmt.setTimeZone(TimeZone.getDefault());

        Date d = fmt.parse(date);

        return d;
    }

    public static Date parseString(String date, String format, Locale locale,
                                   String timeZone) throws ParseException {
        SimpleDateFormat fmt = getDateFormat(format, locale);
        fmt.setTimeZone(TimeZone.getTimeZone(timeZone));

        return fmt.parse(date);
    }


    /**
     * Get system date format from {@link DateFormat}
     *
     * @param c Android app context
     * @return formatted date represented in system format
     */
    public static String formatDateLocal(Context c, Date date) {
        String result = android.text.format.DateFormat.getDateFormat(c).format(date);
        return result;
    }

    /**
     * Returns string representing a time stamp.
     *
     * @param c    Android context
     * @param date Stamp value
     * @return String representing a date in format from DateFormat class.
     */
    public static String formatDateTimeLocal(Context c, Date date) {
        String result = android.text.format.DateFormat.getDateFormat(c).format(date)
                + " " + android.text.format.DateFormat.getTimeFormat(c).format(date);
        return result;
    }


    /**
     * Returns string representing time value
     *
     * @param c    Android app context
     * @param date Date object
     * @return Formatted time
     */
    public static String formatTimeLocal(Context c, Date date) {
        return android.text.format.DateFormat.getTimeFormat(c).format(date);
    }

    /**
     * Returns just date (cut time) from timestamp
     *
     * @param date Date for trimming
     * @return Date with zeroed time part
     */
    public static Date dateTimeToDate(Date date) {
        // Midnight is taken in the default time zone, so the result depends on the device zone.
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTime();
    }

    /**
     * Add days to date
     *
     * @param date Date to add days to
     * @param days number of days to add (if days is negative number, days
     *             subtracted from date).
     * @return Computed date
     */
    public static Date addDaysToDate(Date date, int days) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.DAY_OF_MONTH, days);

        return c.getTime();
    }

    /**
     * Add seconds to date.
     *
     * @param date
     * @param seconds Number of seconds to add (it can be negative number).
     * @return
     */
    public static Date addSecsToDate(Date date, int seconds) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.SECOND, seconds);
        return c.getTime();
    }

    /**
     * Add mili seconds to date.
     *
     * @param date
     * @param miliSeconds Number of mili seconds to add (it can be negative
     *                    number).
     * @return
     */
    public static Date addMiliSecsToDate(Date date, int miliSeconds) {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        c.add(Calendar.MILLISECOND, miliSeconds);
        return c.getTime();
    }

    /**
     * Round date to nearest minutes (round up)
     *
     * @param date
     * @param nearest specify round to value
     * @return
     */
    public static Date roundDateToNearestMinutes(Date date, int nearest) {
        // This rounds up to the next multiple of nearest and keeps seconds and milliseconds. A
        // minute already on a multiple still moves a full step: with 15, 10:07 becomes 10:15 and
        // 10:15 becomes 10:30. nearest must not be 0.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int minutesPastStep = calendar.get(Calendar.MINUTE) % nearest;
        calendar.add(Calendar.MINUTE, nearest - minutesPastStep);
        return calendar.getTime();
    }

    /**
     * Format date to be used as section header in ListView
     *
     * @param date
     * @return
     */
    public static String formatSectionDate(Date date) {
        // Both sides are cut to local midnight, so only the calendar day is compared.
        Date cleanDate = KLDateUtils.dateTimeToDate(date);
        Date today = KLDateUtils.dateTimeToDate(new Date());

        // Formatting date
        String sectionText;

        if (cleanDate.equals(today)) {
            sectionText = "Today";
        } else {
            // tommorrow
            Calendar c = Calendar.getInstance();
            c.setTime(today);
            c.add(Calendar.DAY_OF_MONTH, 1);
            Date tommorow = c.getTime();

            if (cleanDate.equals(tommorow)) {
                sectionText = "Tomorrow";
            } else {
                // yesterday
                c.setTime(today);
                c.add(Calendar.DAY_OF_MONTH, -1);
                Date yesterday = c.getTime();

                if (cleanDate.equals(yesterday))
                    sectionText = "Yesterday";
                else
                    sectionText = KLDateUtils.formatDateTime(cleanDate, "E d MMM",
                            Locale.getDefault());
            }
        }
        return sectionText;
    }

    /**
     * Seconds between dates
     *
     * @param dateStart
     * @param dateEnd
     * @return
     */
    public static long secsBetween(Date dateStart, Date dateEnd) {
        // Null on either side gives 0. The result is negative when dateEnd is earlier, and it
        // truncates toward zero, so 1999 ms gives 1.
        if (dateStart != null && dateEnd != null) {
            long diff = dateEnd.getTime() - dateStart.getTime();
            return TimeUnit.MILLISECONDS.toSeconds(diff);
        } else {
            return 0;
        }
    }

    /**
     * Formats post (or any other activity) date in time ago format
     *
     * @param date
     * @return
     */
    public static PostDate formatPostDate(Context context, Date date) {
        PostDate result = new PostDate();

        if (date == null) {
            // Long.MAX_VALUE as nextUpdateOn means the text never needs refreshing.
            result.nextUpdateOn = new Date(Long.MAX_VALUE);
            result.text = "n/a";
        } else {
            Date now = new Date();
            // A date in the future gives a negative elapsed value and is shown as "just now".
            long elapsed = KLDateUtils.secsBetween(date, now);
            if (elapsed < 5) { // time less than 5 sec
                result.nextUpdateOn = KLDateUtils.addSecsToDate(now, 5);
                result.text = "just now";
            } else if (elapsed < 60) { // less than 1 min
                // The refresh lands on the minute boundary: 42 s elapsed gives a refresh in 18 s.
                result.nextUpdateOn = KLDateUtils.addSecsToDate(now, 60 - (int) elapsed);
                result.text = String.format("%d seconds ago", elapsed);
            } else if (elapsed < 3600) { // less than 1 hour (change in rounded minute)
                result.nextUpdateOn = KLDateUtils.addSecsToDate(now, 30);
                // %.0f rounds half up, so 90 s reads "2 minutes ago" and 150 s reads "3 minutes
                // ago". Refreshing every 30 s keeps the rounded minute current.
                result.text = String.format("%.0f minutes ago", (double) elapsed / 60);
            } else if (elapsed < 86400) { // less than 1 day (hour will change in 30 min)
                result.nextUpdateOn = KLDateUtils.addSecsToDate(now, 1800);
                result.text = String.format("%.0f hours ago", (double) elapsed / 3600);
            } else { // date (won't be updated never, probably)
                result.nextUpdateOn = new Date(Long.MAX_VALUE);
                result.text = formatDateTimeLocal(context, date);
            }
        }
        return result;
    }

    /**
     * Number of years between dates.
     *
     * @param dateStart
     * @param dateEnd
     * @return
     */
    public static int yearsBetween(Date dateStart, Date dateEnd) {
        // This counts whole years. It takes the difference of calendar years, minus one when the
        // end falls before the start's month and day. An end one day short of the anniversary
        // gives one year less.
        Calendar cStart = Calendar.getInstance(Locale.US);
        cStart.setTime(dateStart);

        Calendar cEnd = Calendar.getInstance(Locale.US);
        cEnd.setTime(dateEnd);

        int diff = cEnd.get(Calendar.YEAR) - cStart.get(Calendar.YEAR);

        if (cStart.get(Calendar.MONTH) > cEnd.get(Calendar.MONTH) ||
                (cStart.get(Calendar.MONTH) == cEnd.get(Calendar.MONTH) &&
                        cStart.get(Calendar.DAY_OF_MONTH) > cEnd.get(Calendar.DAY_OF_MONTH))) {
            diff--;
        }

        return diff;
    }

    /**
     * Prepares date time format for message depending if it is old message.
     *
     * @param context
     * @param date
     * @return
     */
    public static String formatMessageDateTime(Context context, Date date) {
        // A date on the same local day shows the time only; any other day shows both date and
        // time.
        if (KLDateUtils.dateTimeToDate(new Date())
                .equals(KLDateUtils.dateTimeToDate(date))) {
            return KLDateUtils.formatTimeLocal(context, date);
        } else {
            return KLDateUtils.formatDateTimeLocal(context, date);
        }
    }

    /**
     * Returns a minutes transformed to a human readable text. For example, if
     * minutes value is 120, then 2 hours will be returned. If minutes is 2880,
     * 2 days will be returned.
     *
     * @param minutes
     * @return
     */
    public static String minutesToString(long minutes) {
        String value = "";

        // Zero or negative minutes give an empty string. The boundaries are exclusive: 60 gives
        // "60 min", 1440 gives "24 hours" and 2880 gives "2 days". Larger units are truncated, so
        // 2000 gives "1 day".
        if (minutes > 0) {
            if (minutes > 1440) {
                int days = (int) ((float) minutes / 1440.0f);
                value = Integer.toString(days) + " day";
                if (days > 1)
                    value += "s";
            } else if (minutes > 60) {
                int hours = (int) ((float) minutes / 60.0f);
                value = Integer.toString(hours) + " hour";
                if (hours > 1)
                    value += "s";
            } else if (minutes > 0) {
                value = Long.toString(minutes) + " min";
            }
        }

        return value;
    }

    /**
     * Returns a seconds transformed to a human readable text. If seconds is
     * less than 60, seconds is returned, or if seconds is greater or equals
     * than 60, {@link KLDateUtils#minutesToString(long)} will be called.
     *
     * @param seconds
     * @return
     */
    public static String secondsToString(long seconds) {
        // Negative input is clamped to "0 sec". From 60 on, the value goes on as whole minutes, so
        // 150 gives "2 min".
        if (seconds < 0)
            seconds = 0;
        if (seconds < 60) {
            return Long.toString(seconds) + " sec";
        } else {
            return KLDateUtils.minutesToString((int) (seconds / 60));
        }
    }
}
