package com.valrelia.android.api;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's start-up record.
 */
public class CollectApiInit {
    public static void init(Activity activity) {
        Map<String, String> values = new HashMap<>();
        values.put("package", activity.getPackageName());
        new CollectApi(activity).record("sdk_init", values);
    }
}
