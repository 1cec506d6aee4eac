/*
 * Maps between resource ids and names. getResourceName gives the full package:type/entry name.
 * getDrawableResourceId looks up a drawable in this app's package and returns 0 for null or
 * unknown names.
 */
package com.melsavel.android.iamhere.helpers;

import android.content.Context;

public class ResourcesHelper {
    public static String getResourceName(Context context, int resID) {
        return context.getResources().getResourceName(resID);
    }

    public static int getDrawableResourceId(Context context, String fullName) {
        if (fullName != null) {
            return context.getResources().getIdentifier(fullName, "drawable", context.getPackageName());
        } else {
            return 0;
        }
    }
}
