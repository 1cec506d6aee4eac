/*
 * Time helpers for the app. They split millisecond spans into minutes or into
 * day/hour/minute/second parts, format timestamps as text, and store the moment of the last step
 * in a private SharedPreferences file. saveLastStepTime writes the current time and
 * getLastStepTime reads it back. zoneExpirationString turns a ComplexGeofence's expiration date
 * into a countdown from the current clock.
 */
package com.melsavel.android.iamhere.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.melsavel.android.iamhere.ComplexGeofence;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateTimeUtils {

    public static void printDifference(Date startDate, Date endDate) {
        // The span is split by repeated division and remainder, so 90061000 ms gives 1 day, 1
        // hour, 1 minute and 1 second. If endDate precedes startDate, every part is zero or
        // negative.
        long different = endDate.getTime() - startDate.getTime();
        System.out.println("startDate : " + startDate);
        System.out.println("endDate : " + endDate);
        System.out.println("different : " + different);
        long secondsInMilli = 1000;
        long minutesInMilli = secondsInMilli * 60;
        long hoursInMilli = minutesInMilli * 60;
        long daysInMilli = hoursInMilli * 24;
        long elapsedDays = different / daysInMilli;
        different = different % daysInMilli;
        long elapsedHours = different / hoursInMilli;
        different = different % hoursInMilli;
        long elapsedMinutes = different / minutesInMilli;
        different = different % minutesInMilli;
        long elapsedSeconds = different / secondsInMilli;
        System.out.printf(
                "%d days, %d hours, %d minutes, %d seconds%n",
                elapsedDays,
                elapsedHours,
                elapsedMinutes,
                elapsedSeconds);
    }

    /**
     * Minutes elapsed since date, rounded to two decimals by millisToMinutes; a future date gives
     * a negative value.
     */
    private static float minutesFromDate(Date date) {
        return millisToMinutes(new Date().getTime() - date.getTime());
    }

    /**
     * Both names are fixed, so the save and get methods address the same stored long.
     */
    private static final String stepPrefName = "StepTimePref";
    private static final String stepKey = "step_date";

    public static void saveLastStepTime(Context context) {
        setCurrentDateToPrefs(stepPrefName, context, stepKey);
    }

    public static Date getLastStepTime(Context context) {
        return getLastDateFromPrefs(stepPrefName, context, stepKey);
    }

    private static void setCurrentDateToPrefs(String prefName, Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(
                prefName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Date date = new Date();
        editor.putLong(key, date.getTime());
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    private static Date getLastDateFromPrefs(String prefName, Context context, String key) {
        SharedPreferences preferences = context.getSharedPreferences(
                prefName, Context.MODE_PRIVATE);
        Date date = new Date();
        // The default is the current time, so when nothing has been saved the returned Date is now
        // and an interval computed from it is about zero.
        long timeInMillis = preferences.getLong(key, date.getTime());
        return new Date(timeInMillis);
    }

    public static float millisToMinutes(long millis) {
        // Rounds to two decimals by formatting to text and parsing it back. Example: 90000 ms
        // gives "1.50", returned as 1.5. The point is the one parseFloat reads, whatever the
        // device's locale.
        String minutesText = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(millis / 1000f / 60f);
        return Float.parseFloat(minutesText);
    }

    public static String currentTime() {
        long nowTime = System.currentTimeMillis();
        // Formats now as day.month hours:minutes:seconds with US symbols and no year.
        SimpleDateFormat sdfFull = new SimpleDateFormat("dd.MM HH:mm:ss", Locale.US);
        return sdfFull.format(nowTime);
    }

    public static String millisToStringDate(long millis) {
        String hourMin = new SimpleDateFormat("HH:mm", Locale.US).format(millis);
        // Any time outside today's local date gets the "tomorrow at" prefix, whatever its actual
        // day; only HH:mm is shown.
        if (!DateUtils.isToday(millis)) {
            return "tomorrow at " + hourMin;
        } else {
            return "at " + hourMin;
        }

    }

    public static String millisToStringDateInPast(long millis) {
        return new SimpleDateFormat("dd.MM.yy HH:mm", Locale.US).format(millis);
    }

    public static void logToNewJobFileWithInterval(Context context, String job, String file, String jobInfo) {
    }

    public static void logToDispatherFileWithInterval(Context context, String s, String job, String jobInfo) {
    }

    public static void logToActivityRecognitionWithInterval(Context context, String type, String activity, String interval) {
    }

    /**
     * Shows the remaining time as hours : minutes : seconds without zero padding; the hours may
     * pass 24.
     */
    public static String zoneExpirationString(ComplexGeofence cg) {
        // Example: 3,723,000 ms remaining gives 1 : 2 : 3. An expiration already past gives
        // negative parts.
        long remaining = formatTime(cg.getExpirationDate());
        long seconds = (remaining / 1000) % 60;
        long minutes = (remaining / (1000 * 60)) % 60;
        long hours   = remaining / (1000 * 60 * 60);
        return "The zone ends for " + hours + " : " + minutes + " : " + seconds;
    }

    /**
     * The time from now to expirationDate, dates included. A parse failure of the HH:mm:ss
     * round trip yields 0.
     */
    private static long formatTime(long expirationDate) {

        Date startTime = new Date(expirationDate);
        Date endDate = new Date();

        endDate.getTime();

        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        String startTimeMod = sdf.format(startTime);
        String endTimeMod = sdf.format(endDate);

        sdf = new SimpleDateFormat("HH:mm:ss");
        long difference = 0L;
        try {
            Date mDate1 = sdf.parse(startTimeMod);
            Date mDate2 = sdf.parse(endTimeMod);
            // The difference uses the full Date values, so an expiry tomorrow at the same clock
            // time gives about 86,400,000 ms.
            difference = startTime.getTime() - endDate.getTime();
        } catch (Exception e) {
        }
        return difference;
    }

    /**
     * Milliseconds since date; a future date gives a negative result.
     */
    public static long intervalFrom(long date) {
        return new Date().getTime() - date;
    }
}
