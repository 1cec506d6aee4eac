package com.melsavel.android.iamhere.email.helper;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reports connectivity using the per-type NetworkInfo lookups for mobile and wifi only.
 */
public class InternetDetector {

    private Context mcontext;

    public InternetDetector(Context context) {
        this.mcontext = context;
    }

    /**
     * @return true - if 3G or wifi is connected, false otherwise
     */
    public boolean checkMobileInternetConn()   {
        ConnectivityManager connectivityManager = (ConnectivityManager) mcontext.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo networkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo wifiNetworkInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            // True when either network exists and is connected; a device may lack one of them,
            // such as a Wi-Fi-only tablet without a mobile radio.
            if ((networkInfo != null && networkInfo.isConnected()) || (wifiNetworkInfo != null && wifiNetworkInfo.isConnected())) {
                return true;
            } else {
                return false;
            }
        }
        // A missing ConnectivityManager also yields false.
        return false;
    }
}
