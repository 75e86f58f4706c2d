/*
 * Reads and writes single strings in the private "valrelia_sdk" preferences file; a missing key
 * reads as empty, and each put commits synchronously.
 */
package com.valrelia.android.utils;

import android.content.Context;

/**
 * The SDK's own small settings.
 */
public class PreferenceUtils {
    private static final String NAME = "valrelia_sdk";

    public static String getString(Context context, String key) {
        return context.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "");
    }

    public static void putString(Context context, String key, String value) {
        context.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
    }
}
