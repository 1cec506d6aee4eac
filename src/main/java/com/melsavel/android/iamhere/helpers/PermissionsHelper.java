/*
 * Checks at runtime whether the app holds permissions. One method checks every entry of
 * Constants.permissions and stops at the first one not granted, so an empty list yields true. The
 * other checks SEND_SMS alone.
 */
package com.melsavel.android.iamhere.helpers;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.melsavel.android.iamhere.data.Constants;

public class PermissionsHelper {
    public static boolean checkPermissions(Context context) {
        boolean result = true;
        for (String perm :
                Constants.permissions) {
            result = result && (ContextCompat.checkSelfPermission(context, perm)
                    == PackageManager.PERMISSION_GRANTED);
            if (!result) { return false; }
        }
        return result;
    }

    public static boolean checkSmsPermission(Context context) {
        return ContextCompat.checkSelfPermission(context, Manifest.permission.SEND_SMS)
                == PackageManager.PERMISSION_GRANTED;
    }
}
