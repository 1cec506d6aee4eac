/*
 * Wraps the private "i_am_here" preferences file, which is separate from the "iamhere" file
 * Settings uses. It stores the first-launch flag, a download-action flag, the last shown image
 * index and an account name. One editor is created in the constructor and reused by every setter.
 */
package com.melsavel.android.iamhere.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefManager {
    // Shared preferences file name
    private static final String PREF_NAME = "i_am_here";

    private static final String IS_FIRST_TIME_LAUNCH = "IsFirstTimeLaunch";
    private static final String IS_DOWNLOAD_ACTION_SENT = "IsDownloadActionSent";
    private static final String PREF_ACCOUNT_NAME = "accountName";
    private static final String IMAGE_INDEX = "IMAGE_INDEX";

    int PRIVATE_MODE = Context.MODE_PRIVATE;

    SharedPreferences pref;
    SharedPreferences.Editor editor;

    // constructor
    public PrefManager(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        editor = pref.edit();
    }

    public void setFirstTimeLaunch(boolean isFirstTime) {
        editor.putBoolean(IS_FIRST_TIME_LAUNCH, isFirstTime);
        // commit blocks until the value is saved to disk, whereas setAccountName uses apply, which
        // writes in the background.
        editor.commit();
    }

    public boolean isFirstTimeLaunch() {
        // Defaults to true, so a fresh install counts as a first launch until false is stored.
        return pref.getBoolean(IS_FIRST_TIME_LAUNCH, true);
    }

    public boolean downloadActionSent() {
        return pref.getBoolean(IS_DOWNLOAD_ACTION_SENT, false);
    }

    public void setDownloadActionSent(boolean isDownloadActionSent) {
        editor.putBoolean(IS_DOWNLOAD_ACTION_SENT, isDownloadActionSent);
        editor.commit();
    }

    public void setLastShownImage(int index) {
        editor.putInt(IMAGE_INDEX, index);
        editor.commit();
    }

    public int getLastShownImage() {
        // Returns -1 when no index has been stored.
        return pref.getInt(IMAGE_INDEX, -1);
    }

    public String getAccountName() {
        return pref.getString(PREF_ACCOUNT_NAME, null);
    }

    public void setAccountName(String accountName) {
        editor.putString(PREF_ACCOUNT_NAME, accountName);
        editor.apply();
    }
}
