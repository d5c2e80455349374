/*
 * Shared constants: the SharedPreferences file name, the keys kept in it, the notification ids and
 * two limits. The ids matter by value, because ReminderNotificationBuilder builds the clean
 * reminder only for CLEAN_NOTIFICATION_ID and the boost reminder for any other id.
 */
package com.fenraren.cleanfastco.Constants;

/**
 * Names of the app's settings, notification ids and limits.
 */
public class AppConstants {
    public static final String PREFS_NAME = "cleanfastco_prefs";

    public static final String KEY_SCAN_RESULT = "scan_result";
    public static final String KEY_PROCESS_WIDTH = "process_width";
    public static final String KEY_PROCESS_HEIGHT = "process_height";
    public static final String KEY_RATE_STATE = "rate_state";
    public static final String KEY_LAST_BOOST_TIME = "last_boost_time";
    public static final String KEY_BOOST_ADS_COUNT = "boost_ads_count";
    public static final String KEY_TREE_URI = "sd_card_tree_uri";

    public static final String PREF_NOTIFICATION = "notification_enabled";
    public static final String PREF_CLEAN_REMINDER = "clean_reminder_enabled";
    public static final String PREF_LANGUAGE = "language";
    public static final String PREF_LAUNCH_COUNT = "launch_count";
    public static final String PREF_LAST_CLEAN_TIME = "last_clean_time";
    public static final String PREF_RATE_SHOWN = "rate_shown";
    public static final String PREF_REMINDER_COUNT = "reminder_count";

    /**
     * ReminderNotificationBuilder also uses these ids as PendingIntent request codes, so each
     * reminder keeps its own pending intent.
     */
    public static final int CLEAN_NOTIFICATION_ID = 1001;
    public static final int BOOSTER_NOTIFICATION_ID = 1002;
    public static final int SHOW_BOOSTER_NOTIFICATION_ID = 1003;

    /** A boost within this time counts as fresh: 5 minutes. */
    public static final long BOOST_INTERVAL_MILLIS = 5 * 60 * 1000;
    public static final int MAX_ADS_CLICKS = 3;
}
