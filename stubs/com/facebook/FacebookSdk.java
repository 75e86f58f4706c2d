// Stand-in for the Facebook SDK's FacebookSdk: only tracks whether it was initialized.
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    private static boolean initialized;

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    public static synchronized void sdkInitialize(Context applicationContext) {
        if (applicationContext == null) {
            throw new IllegalArgumentException("applicationContext is null");
        }
        initialized = true;
    }
}
