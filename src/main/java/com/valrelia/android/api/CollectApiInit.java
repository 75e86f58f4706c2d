/*
 * Sends CollectApi an "sdk_init" record that carries the activity's package name.
 */
package com.valrelia.android.api;

import android.app.Activity;

/**
 * The SDK's start-up record.
 */
public class CollectApiInit {
    public static void init(Activity activity) {
        new CollectApi(activity).record("sdk_init", AuthClient.params("package", activity.getPackageName()));
    }
}
