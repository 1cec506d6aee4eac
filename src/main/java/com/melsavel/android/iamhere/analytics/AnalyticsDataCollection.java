/*
 * Sends analytics events to Firebase through a lazily created singleton. addItem checks
 * connectivity and, when online, logs the event at once under its category; events added while
 * offline are not sent. The private helpers keep events as Gson JSON in a SharedPreferences store
 * keyed by event id, mirrored in the aData list, and they need prefs and aData to be set before
 * use.
 */
package com.melsavel.android.iamhere.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.melsavel.android.iamhere.connectionchange.Connectivity;
import com.melsavel.android.iamhere.data.Constants;

import java.util.List;
import java.util.Map;

public class AnalyticsDataCollection {
    private static final String TAG = "AnalyticsDataCollection";
    private static AnalyticsDataCollection INSTANCE;
    private SharedPreferences prefs;
    private List<AnalyticsData> aData;


    public static AnalyticsDataCollection getInstance() {
        if (INSTANCE == null)
            INSTANCE = new AnalyticsDataCollection();

        return INSTANCE;
    }

    public void init(Context context) {
    }


    /**
     * Rebuilds the list from scratch: every entry in the store is parsed as JSON for an
     * AnalyticsData, so the store must hold nothing else.
     */
    private void loadDataFromPrefs() {
        this.aData.clear();

        Gson gson = new Gson();

        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            AnalyticsData data = gson.fromJson(prefs.getString(entry.getKey(), null), AnalyticsData.class);
            aData.add(data);
        }
    }

    private void saveSingleItem(AnalyticsData data) {
        this.aData.add(data);

        String json = new Gson().toJson(data);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(data.getId(), json);
        editor.apply();
    }

    /**
     * Removes only the stored copy; the aData list keeps the item. Errors are logged, not thrown.
     */
    private void removeSingleItemFromPrefs(AnalyticsData data) {
        SharedPreferences.Editor editor = prefs.edit();
        try {
            editor.remove(data.getId());
            editor.apply();
        } catch (Exception e) {
            Log.i(TAG, e.getMessage());
            e.printStackTrace();
        }
    }

    public void sendData(Context context) {
    }

    public void addItem(AnalyticsData data, Context context) {
        if (isOnline(context)) {
            sendSingleItem(data, context);
        }
    }

    /**
     * Returns true once the event is passed to logEvent, and false when there is no connection.
     */
    private boolean sendSingleItem(AnalyticsData data, Context context) {
        if (isOnline(context)) {
                FirebaseAnalytics firebaseAnalytics = Analytics.getFirebaseAnalytics(context);
                firebaseAnalytics.logEvent(data.getCategory(), data.getBundle());
        } else
            return false;
        return true;
    }

    /**
     * True only when Constants.shouldStopCollecting() is true and the store or the list is still
     * unset.
     */
    public boolean shouldInit() {
        return Constants.shouldStopCollecting() && (prefs == null || aData == null);
    }

    private boolean isOnline(Context context) {

        return Connectivity.isConnected(context);
    }
}
