/*
 * Wraps one named SharedPreferences file; subclasses such as TouristStore use the protected
 * preferences field directly for writes that span several keys.
 */
package com.valrelia.android.model;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * One named preferences file of the SDK's.
 */
public class BasePreference {
    protected final SharedPreferences preferences;

    @SuppressWarnings("deprecation")
    public BasePreference(Context context, String name, boolean multiProcess) {
        preferences = context.getSharedPreferences(name, multiProcess ? Context.MODE_MULTI_PROCESS : Context.MODE_PRIVATE);
    }

    public String getValue(String key) {
        // A missing key reads as the empty string, never null.
        return preferences.getString(key, "");
    }

    public void putValue(String key, String value) {
        // commit writes synchronously, so the value is stored before this returns.
        preferences.edit().putString(key, value).commit();
    }
}
