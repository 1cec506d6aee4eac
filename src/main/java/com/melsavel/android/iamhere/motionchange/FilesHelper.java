/*
 * Gives the app one call per log topic, such as location stats, SMS, jobs or exceptions, and each
 * call names its own text file. Every call ends in the private append, whose body is empty, so
 * nothing is written whatever the flags hold. The storage helpers at the bottom check that
 * external storage is mounted and find the public documents folder, but no method in this class
 * calls them.
 */
package com.melsavel.android.iamhere.motionchange;

import android.location.Location;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class FilesHelper {

    /**
     * Gates appendLog only. No code in this class reassigns any of the four flags, so each gate
     * stays open.
     */
    private static boolean appendLogFile = true;
    private static boolean appendValidLocation = true;
    private static boolean appendJobLog = true;
    private static boolean appendMainServiceLog = true;

    public static void appendLog(String message) {
        if (appendLogFile) {
            append("LogFile.txt", message);
        }
    }

    /**
     * Takes a Location rather than text, and its body is empty, so the flag beside it never comes
     * into play.
     */
    public static void appendValidLocation(Location message) {
    }

    public static void appendJobLog(String message) {
        if (appendJobLog) {
            append("JobLogFile.txt", message);
        }
    }

    public static void appendMainServiceLog(String message) {
        if (appendMainServiceLog) {
            append("MainService.txt", message);
        }
    }

    /**
     * This method and the ones after it skip any flag check and pass straight to append.
     */
    public static void appendExceptionLog(String message) {
        append("ExceptionFile.txt", message);
    }

    public static void appendGpsServiceLog(String message) {
        append("GpsService.txt", message);
    }

    public static void appendServicesLog(String message) {
        append("AllServices.txt", message);
    }

    public static void appendLogService(String message) {
        append("OldLogService.txt", message);
    }

    public static void appendNewJobLog(String message) {
        append("NewJob.txt", message);
    }

    public static void appendDispatherJobLog(String message) {
        append("JobDispatcher.txt", message);
    }

    public static void appendActivityRecognitionLog(String message) {
        append("ActivityRecognition.txt", message);
    }

    public static void appendPowerSavingLog(String message) {
        append("PowerSaving.txt", message);
    }

    public static void appendSmsLog(String message) {
        append("Sms.txt", message);
    }

    public static void appendLocationStats(String message) {
        append("LocationStats.txt", message);
    }

    // File logging is disabled; messages are discarded.
    private static void append(String filename, String message) {
    }

    public static void appendSpeedStack(String message) {
        append("SpeedStack.txt", message);
    }

    public static void appendSpline(String message) {
        append("Spline.txt", message);
    }

    public static void appendThreadPoolLog(String message) {
        append("ThreadPool.txt", message);
    }

    /**
     * Answers true every time, with no runtime permission query.
     */
    private static boolean isStoragePermissionGranted() {
        return true;
    }

    /* Checks if external storage is available for read and write */
    private static boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // MEDIA_MOUNTED means mounted for both read and write. A read-only mount reports
        // MEDIA_MOUNTED_READ_ONLY, so this returns false for it.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private static File getPublicAlbumStorageDir() {
        // Get the user's public documents directory.
        File file = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_DOCUMENTS), "");

        // mkdirs also returns false when the folder already exists, so this error line is logged
        // in that case as well as on a real failure.
        if (!file.mkdirs()) {
            Log.e("", "Directory not created");
        }

        return file;
    }
}
