/*
 * Reads and writes longs in a SharedPreferences file the caller names, so one key can hold
 * different values in different files. Writes are applied without blocking.
 */
package com.dranero.reward.util;

import android.content.Context;

public class ShareUtils {

    // -1: nothing stored, so an empty file never counts as finished
    public static long getLong(Context context, String key, String prefsName) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).getLong(key, -1);
    }

    public static void putLong(Context context, String key, long value, String prefsName) {
        context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putLong(key, value).apply();
    }
}
