/*
 * Passes debug messages straight to Log.d.
 */
package com.dranero.reward.util;

import android.util.Log;

public class EmarLogger {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }
}
