/*
 * Shared configuration for the app: preference and analytics key strings, unit-conversion factors,
 * boolean feature switches, limits, Android permission names and icon glyph strings, all reached
 * through static members of one class and its three nested classes. Most members are compile-time
 * constants, but several are non-final and can be reassigned at runtime by any caller. Static
 * initialization turns four character-entity strings into single-character strings, and two small
 * static methods return settings.
 */
package com.melsavel.android.iamhere.data;

import android.Manifest;

import java.util.Arrays;
import java.util.List;

/**
 * Primitive and String fields that are static final with constant initializers are copied into the
 * bytecode of classes that read them, so changing one needs those classes recompiled; the
 * non-final fields are read live.
 */
public class Constants {

    public static  int count = 0;
    public static final String SERVICE_ACTIVE="SERVICE_ACTIVE_TIME";
    public static final String GPS_ACTIVE="GPS_ACTIVE_TIME";
    public static final String ICON = "ICON";
    public static final String COLOR = "COLOR";
    public static final String BACKGROUND_SERVICE_KILLED="BACKGROUND_SERVICE_KILLED";
    public static final String BACKGROUND_UPDATES_RUNNING="BACKGROUND_UPDATES_RUNNING";
    /**
     * Same text as the platform's connectivity-change broadcast action, so a receiver can filter
     * on it.
     */
    public static final String CONNECTIVITY_ACTION = "android.net.conn.CONNECTIVITY_CHANGE";
    public static final  String USED_DEFAULT_ICON = "USED_DEFAULT_ICON";
    public static final  String USED_OTHER_ICONS = "USED_OTHER_ICONS";
    public static final  String USED_TEMPLATE_MESSAGE = "USED_TEMPLATE_MESSAGE";
    public static final  String USED_CUSTOM_COLOR = "USED_CUSTOM_COLOR";
    public static final  String USED_DEFAULT_COLORS = "USED_DEFAULT_COLORS";
    public static final  String USED_GOOGLE_SEARCH = "USED_GOOGLE_SEARCH";
    public static final  String NUMBER_OF_ZONES_CHANGED = "NUMBER_OF_ZONES_CHANGED";
    public static final  String ZONE_TOO_FAR = "ZONE_TOO_FAR";
    public static final  String ZONE_REUSED = "ZONE_REUSED";
    /**
     * The preference or analytics key is the string value ending in ZONE, not the field name.
     */
    public static final  String NUMBER_OF_CONTACTS_ADDED_TO_GEOFENCE = "NUMBER_OF_CONTACTS_ADDED_TO_ZONE";
    /**
     * As above, the stored key text says GEOFENCE while the field name says ZONE.
     */
    public static final  String TYPED_ZONE_NAME = "TYPED_GEOFENCE_NAME";
    public static final  String YES = "YES";
    public static final  String NO = "NO";
    /**
     * A speed in km/h divided by 3.6 gives m/s, for example 36 km/h / 3.6 = 10 m/s.
     */
    public static final float kphTomps = 3.6f;
    /**
     * Milliseconds in a second: 90000 ms / this = 90 seconds.
     */
    public static final long milisToSeconds = 1000;
    /**
     * The cast applies to 1 before the division, so the result is the double 1/60000; without it,
     * integer division would give 0. Example: 90000 ms * this = 1.5 minutes.
     */
    public static final double milisToMinutes = (double) 1/60000;
    public static float defaultAcc = 15;
    public static final  String VERSION = "_v_29";
    private static final  String MANUALLY = "_manual";
    private static final  String GOOGLE_PLAY = "_google_play";
    private static final  String APTOIDE = "_aptoide";
    private static final  String GET_JAR = "_get_jar";
    public static final  String AMAZON = "_amazon";
    public static final boolean TEST_MODE = false;
    public static final boolean saveAnalyticsData = false;
    public static final boolean SHOW_TESTING_TOASTS=false;
    public static final boolean useNdk = false;
    /**
     * Evaluates to "download_statistics_v_29_manual"; it is the only statistics key here that also
     * carries a distribution suffix.
     */
    public static final String DOWNLOAD_STATISTICS = "download_statistics"+VERSION+MANUALLY;
    public static final String ZONES_STATISTICS =  "zones_statistics"+VERSION;
    public static final String SMS_STATISTICS  = "sms_statistics"+VERSION;
    public static final String EXCEPTION_STATISTICS  = "exception_statistics"+VERSION;
    public static final String GPS_STATISTICS  = "gps_statistics"+VERSION;
    /**
     * VERSION already starts with an underscore, so the key becomes "BATTERY_CONSUMED__v_29" with
     * two underscores.
     */
    public static final String BATTERY_CONSUMED  = "BATTERY_CONSUMED_"+VERSION;
    public static final String FEATURES_USAGE_STATISTICS  = "features_usage_statistics"+VERSION;
    private static final int maxGeofencesInTestMode = 3;
    private static final int maxGeofencesRegular = 5;
    private static final boolean shouldStopCollecting = false;
    public static final String COMMERCIALS_URL = "http://ads.example/ads.json";
    public static final String SMS_EXCEPTION = "sms_ex";
    public static final boolean addToSpeedStack = true;
    public static boolean useTransitionHelper = true;
    public static final boolean showExpirationDate = true;
    public static  final  String OPEN_MESSAGES = "send_sms";
    public static  final  boolean  syncitAds = false;
    public static final boolean  SMS_OR_NOTIFICATION = true;
    public static  final String SMS_FREQUENCY = "SMS_FREQUENCY";
    public static boolean osmDroid = true;
    public static final String updatesRunningKey = "updatesRunning";
    public static final String startCollectingAction="START_COLLECTING";
    public static final String filePath = "/storage/emulated/0/MotionLogWork.txt";
    public static final boolean useRegression = true;
    public static final boolean useSpline = true;
    public static final String contactListActivity = "ContactListActivity";
    public static final String mapsActivity = "MapsActivity";
    public static final String addGeofenceFragment = "AddGeofenceFragment";
    public static final String BACKGROUND_SERVICE_ACTION = "CService";
    private static final int UPDATE_INTERVAL_IN_SECONDS = 2;
    /**
     * The qualified name allows a reference to MILLISECONDS_PER_SECOND, which is declared further
     * down. Because that field is a compile-time constant, this reads 1000 rather than a default
     * 0: 1000 * 2 = 2000 ms.
     */
    public static final long UPDATE_INTERVAL =
            Constants.MILLISECONDS_PER_SECOND * UPDATE_INTERVAL_IN_SECONDS;
    public static final int SECONDS_TO_STOP_COLLECTING = 60;
    public static int movingTimeOut = 30000; // 30 sec
    public static final String SEND_MESSAGE = "Send Message";

    public static  final int SPEED_WHEN_SPEED_IS_ZERO = 1;

    private static String value_Sms = "&#xf075;";
    private static String value_WhatsApp = "&#xf232;";
    private static String value_Gmail = "&#xf1a0;";
    private static String value_IamHere = "&#xf041;";


    /*Strip the entity markup, leaving the hex code*/
    private static String hex_Sms = value_Sms.replace("&#x","").replace(";","");
    /**
     * These fields are not constants, so they initialize in textual order. The value_ fields must
     * stay above the hex_ fields, and the hex_ fields above the icon_ fields, or they would read
     * null.
     */
    private static String hex_WhatsApp = value_WhatsApp.replace("&#x","").replace(";","");
    private static String hex_Gmail = value_Gmail.replace("&#x","").replace(";","");
    private static String hex_IamHere = value_IamHere.replace("&#x","").replace(";","");

    /*Convert the hex code to a character*/
    public static String icon_Sms = "" + (char) Long.parseLong(hex_Sms, 16);
    /**
     * Long.parseLong reads the stripped text as base 16, and the char cast keeps the low 16 bits.
     * Concatenating with "" makes a one-character String.
     */
    public static String icon_WhatsApp = "" + (char) Long.parseLong(hex_WhatsApp, 16);
    public static String icon_Gmail = "" + (char) Long.parseLong(hex_Gmail, 16);
    public static String icon_IamHere = "" + (char) Long.parseLong(hex_IamHere, 16);


    public static final boolean adMob = false;

    // Milliseconds per second
    private static final int MILLISECONDS_PER_SECOND = 1000;

    //test mode
    public static final boolean ALWAYS_IN_THE_ZONE = false;

    public static final boolean ALWAYS_MOVING_TIMER_ENABLED = true;
    public static final boolean REMOVE_POINTS = true;
    public static final boolean REALTIME_LOCATION = true;
    public static final boolean ALWAYS_MOVING=false;
    public static final boolean ALWAYS_VALID_LOCATION=false;
    public static final boolean WRITE_LOG_FILES = false;
    public static final boolean DRAW_ACCURACY_CIRCLE = true;
    public static final boolean IGNORE_HDOP = true;
    public static final boolean SEND_API_REQUESTS = true;
    /**
     * Arrays.asList gives a fixed-size list: set works, but add or remove throws
     * UnsupportedOperationException. The field is non-final, so the whole list can be replaced.
     */
    public static List<String> permissions = Arrays.asList(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    );

    /**
     * With TEST_MODE false, this returns 5; in test mode it returns 3.
     */
    public static int getMaxActiveGeofencesNumber(){
        return TEST_MODE ? maxGeofencesInTestMode:maxGeofencesRegular;
    }

    public static boolean shouldStopCollecting() {
        return true;
    }

    /**
     * Preference file names and keys. Geofences is the only non-final member, so it alone can be
     * reassigned at runtime.
     */
    public static class SharedPrefs{

        public static String Geofences = "SHARED_PREFS_GEOFENCES";
        public static final String ComplexGeofences = "SHARED_PREFS_COMPLEX_GEOFENCES";
        public static final String AnalyticsData = "ANALYTICS_DATA";
        public static final String token ="token";
        public static final String currentUser ="currentUser";
    }

    /**
     * Private, so these names are visible only inside Constants and its nested classes.
     */
    private static class Strings{

        public static String Latitude = "latitude";
        public static String Longitude = "longitude";
    }

    /**
     * Degree bounds for coordinates: latitude spans -90 to 90 and longitude spans -180 to 180. The
     * fields are non-final and can be changed at runtime.
     */
    public static class Geometry{

        public static double MaxLatitude = 90d;
        public static double MaxLongitude = 180d;
        public static double MinLatitude = -90d;
        public static double MinLongitude = -180d;
    }
}
