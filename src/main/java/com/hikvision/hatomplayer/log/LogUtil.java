/*
 * Writes info and error messages to the Android log under the HatomPlayer tag.
 */
package com.hikvision.hatomplayer.log;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "HatomPlayer";

    public static void info(String msg) {
        Log.i(TAG, msg);
    }

    public static void error(String msg) {
        Log.e(TAG, msg);
    }
}
