/*
 * Stand-in for the AdMob library's settings, which can't be had here: it keeps nothing and asks
 * no ad server; each call is only written to the log.
 */
package com.admob.android.ads;

import android.util.Log;

import java.util.Arrays;

public final class AdManager {
    private static final String TAG = "AdManager";

    public static void setPublisherId(String publisherId) {
        Log.i(TAG, "publisher id " + publisherId);
    }

    public static void setTestDevices(String[] devices) {
        Log.i(TAG, "test devices " + Arrays.toString(devices));
    }

    public static void setAllowUseOfLocation(boolean allow) {
        Log.i(TAG, "use of location " + allow);
    }
}
