package com.weldevex.missions.utils;

import android.content.Context;
import android.text.format.DateFormat;

import com.weldevex.missions.Config;
import com.weldevex.missions.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

public class MyDateUtils {

    /**
     * Keyed by format string plus locale string. Each entry holds a separate SimpleDateFormat per
     * thread because SimpleDateFormat is not thread-safe.
     */
    static private Hashtable<String, ThreadLocal> dateFormatList = new Hashtable<>();

    static private SimpleDateFormat getDateFormat(final String formatString, final Locale locale) {
        ThreadLocal df = dateFormatList.get(formatString + locale.toString());
        if (df == null) {
            df = new ThreadLocal() {
                @Override
                protected synchronized Object initialValue() {
                    SimpleDateFormat dateFormat = new SimpleDateFormat(formatString, locale);
                    // UTC is only the starting zone. Every public caller sets its own zone before
                    // use, so a cached format keeps whichever zone the last call on that thread
                    // set.
                    dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                    return dateFormat;
                }
            };
            dateFormatList.put(formatString + locale.toString(), df);
        }
        return ((SimpleDateFormat) df.get());
    }

    /**
     * Convert {@link Date} to {@link String} representation in default {@link TimeZone}
     *
     * @param date   the Date
     * @param format the {@link String} format
     * @param locale the {@link Locale}
     * @return formatted string
     */
    static public String formatDateTime(final Date date, final String format, final Locale locale) {
        SimpleDateFormat sdf = getDateFormat(format, locale);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.format(date);
    }

    /**
     * Convert {@link Date} to {@link String} representation in given {@link TimeZone}
     *
     * @param date         the Date
     * @param format       the {@link String} format
     * @param locale       the {@link Locale}
     * @param timeZoneCode the timeZone ID
     * @return formatted string
     */
    static public String formatDateTime(final Date date, final String format, final Locale locale, final String timeZoneCode) {
        SimpleDateFormat sdf = getDateFormat(format, locale);
        sdf.setTimeZone(TimeZone.getTimeZone(timeZoneCode));
        return sdf.format(date);
    }

    /**
     * Convert {@link String} in default {@link TimeZone} to {@link Date}
     *
     * @param str    the {@link String}
     * @param format the {@link String} format
     * @param locale the {@link Locale}
     * @return parse result
     * @throws ParseException if str cannot be parsed
     */
    static public Date parseString(final String str, final String format, final Locale locale) throws ParseException {
        SimpleDateFormat sdf = getDateFormat(format, locale);
        sdf.setTimeZone(TimeZone.getDefault());
        return sdf.parse(str);
    }

    /**
     * Convert {@link String} in given {@link TimeZone} to {@link Date}
     *
     * @param str          the {@link String}
     * @param format       the {@link String} format
     * @param locale       the {@link Locale}
     * @param timeZoneCode the timeZone ID
     * @return parse result
     * @throws ParseException if str cannot be parsed
     */
    static public Date parseString(final String str, final String format, final Locale locale, final String timeZoneCode) throws ParseException {
        SimpleDateFormat sdf = getDateFormat(format, locale);
        sdf.setTimeZone(TimeZone.getTimeZone(timeZoneCode));
        return sdf.parse(str);
    }


    /**
     * Convert Date to String in local timezone
     *
     * @param ctx of activity
     * @param dt  the Date
     * @return formatted local date
     */
    static public String formatDateLocal(final Context ctx, final Date dt) {
        java.text.DateFormat df = DateFormat.getDateFormat(ctx);
        return df.format(dt);
    }

    /**
     * Convert Date to String in local timezone
     *
     * @param ctx of activity
     * @param dt  the Date
     * @return formatted local date and time
     */
    static public String formatDateTimeLocal(final Context ctx, final Date dt) {
        java.text.DateFormat df = DateFormat.getDateFormat(ctx);
        java.text.DateFormat tf = DateFormat.getTimeFormat(ctx);
        return df.format(dt) + " " + tf.format(dt);
    }

    /**
     * Convert Date to time in local timezone
     *
     * @param ctx of activity
     * @param dt  the Date
     * @return formatted local time
     */
    static public String formatTimeLocal(final Context ctx, final Date dt) {
        java.text.DateFormat tf = DateFormat.getTimeFormat(ctx);
        return tf.format(dt);
    }

    /**
     * Truncates to midnight in the default time zone, keeping the calendar day.
     */
    static public Date dateTimeToDate(Date date) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Adds calendar days rather than fixed 24-hour spans. A negative offset moves backward.
     */
    static public Date addDaysToDate(Date date, int offset) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.DATE, offset);
        return cal.getTime();
    }

    static public Date addSecsToDate(Date date, int offset) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.SECOND, offset);
        return cal.getTime();
    }

    static public Date addMiliSecsToDate(Date date, int offset) {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MILLISECOND, offset);
        return cal.getTime();
    }

    /**
     * Moves the date forward to the next minute that is a multiple of interval
     *
     * @param date     the Date
     * @param interval interval in minutes
     * @return Date
     */
    static public Date roundDateToNearestMinutes(Date date, int interval) {
        // Always moves forward, even from an exact multiple. With interval 15, 10:07 becomes 10:22
        // and 10:15 becomes 10:30. Seconds and milliseconds are kept. An interval of 0 throws
        // ArithmeticException from the modulo.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(Calendar.MINUTE, interval - cal.get(Calendar.MINUTE) % interval);
        return cal.getTime();
    }

    /**
     * Get the seconds between two dates
     *
     * @param date1 date1
     * @param date2 date2
     * @return seconds between, 0 if a date is null
     */
    static public long secsBetween(Date date1, Date date2) {
        if (date1 == null || date2 == null)
            return 0;
        // Positive when date2 is later. toSeconds truncates toward zero, so -1500 ms gives -1.
        long diffMillis = date2.getTime() - date1.getTime();
        return TimeUnit.MILLISECONDS.toSeconds(diffMillis);
    }

    /**
     * Get the full years between two dates
     *
     * @param date1 date1
     * @param date2 date2
     * @return years between
     */
    static public int yearsBetween(Date date1, Date date2) {
        Calendar dateOfBirth = Calendar.getInstance(Locale.US);
        dateOfBirth.setTime(date1);

        Calendar today = Calendar.getInstance(Locale.US);
        today.setTime(date2);

        // The year difference drops by one if date2 falls before the month and day of date1. A
        // birthday of 20 May checked on 19 May ten years later gives 9.
        int diff_year = today.get(Calendar.YEAR) - dateOfBirth.get(Calendar.YEAR);
        boolean diff_month = dateOfBirth.get(Calendar.MONTH) > today.get(Calendar.MONTH);
        boolean diff_day = dateOfBirth.get(Calendar.MONTH) == today.get(Calendar.MONTH) &&
                dateOfBirth.get(Calendar.DAY_OF_MONTH) > today.get(Calendar.DAY_OF_MONTH);

        if (diff_month || diff_day) {
            diff_year--;
        }
        return diff_year;
    }

    /**
     * Parse date to {@link String} by using following rules.
     * <p>
     * Current day: local time
     * Any other day: local date and time
     * </p>
     *
     * @param context of activity
     * @param date    date to parse
     * @return formatted {@link String}
     */
    static public String formatMessageDateTime(final Context context, final Date date) {
        final Date today = MyDateUtils.dateTimeToDate(new Date());
        final Date message = MyDateUtils.dateTimeToDate(date);
        // Both sides are truncated to midnight, so equality means the same calendar day in the
        // default zone.
        if (today.equals(message)) {
            return formatTimeLocal(context, date);
        } else {
            return formatDateTimeLocal(context, date);
        }
    }

    /**
     * Zero or negative input gives an empty string. 1–60 is shown as minutes, 61–1440 as truncated
     * hours, and anything above 1440 as truncated days. For example, 90 gives 1 hour, 1440 gives
     * 24 hours and 2000 gives 1 day.
     */
    static public String minutesToString(long minutes) {
        if (minutes <= 0) {
            return "";
        }

        if (minutes > 1440) {
            int days = (int) ((float) minutes / 1440f);
            String ret = Integer.toString(days) + " ";
            if (days > 1) {
                ret += Config.getApplicationContext().getString(R.string.days);
            } else {
                ret += Config.getApplicationContext().getString(R.string.day);
            }
            return ret;
        } else if (minutes > 60) {
            int hours = (int) ((float) minutes / 60f);
            String ret = Integer.toString(hours) + " ";
            if (hours > 1) {
                ret = ret + Config.getApplicationContext().getString(R.string.hours);
            } else {
                ret = ret + Config.getApplicationContext().getString(R.string.hour);
            }
            return ret;
        } else {
            return Long.toString(minutes) + " " + Config.getApplicationContext().getString(R.string.minutes);
        }
    }

    static public String secondsToString(long seconds) {
        // Negative input is clamped, so it shows as 0 seconds.
        if (seconds < 0) {
            seconds = 0;
        }
        if (seconds < 60) {
            return Long.toString(seconds) + " " + Config.getApplicationContext().getString(R.string.seconds);
        } else {
            // Leftover seconds are dropped. 119 seconds is passed on as 1 minute.
            return minutesToString(seconds / 60);
        }
    }
}
