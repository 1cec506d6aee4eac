/*
 * A lazily created singleton that holds an in-memory permissions flag and reads or writes the last
 * shown image index in the private "iamhere" preferences file. The flag is never saved, so it
 * starts as false in each new process. The image index persists and reads -1 when unset.
 */
package com.melsavel.android.iamhere.helpers;

import android.content.Context;
import android.content.SharedPreferences;

public class Settings {

    private static Settings INSTANCE;

    private boolean isAllowPermissions = false;
    private static final String PREF_NAME = "iamhere";
    // All Shared Preferences Keys

    private static final String IMAGE_INDEX = "IMAGE_INDEX";
    // Shared pref mode
    private static final int PRIVATE_MODE = Context.MODE_PRIVATE;

    public static Settings getInstance() {
        if(INSTANCE == null) {
            INSTANCE = new Settings();
        }
        return INSTANCE;
    }

    /**
     * The context is passed in on each call, so the singleton keeps no Context reference.
     */
    private SharedPreferences getPref(Context context) {
        return context.getSharedPreferences(
                PREF_NAME,
                PRIVATE_MODE);
    }

    public void setLastShownImage(Context context, int imageIndex) {
        SharedPreferences pref = getPref(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(IMAGE_INDEX, imageIndex);
        editor.apply();
    }

    public void setAllowPermissions(boolean allowPermissions) {
        this.isAllowPermissions = allowPermissions;
    }
    public boolean getAllowPermissions() {
        return isAllowPermissions;
    }

    public int getLastShownImage(Context context) {
        return getPref(context).getInt(IMAGE_INDEX, -1);
    }
}
