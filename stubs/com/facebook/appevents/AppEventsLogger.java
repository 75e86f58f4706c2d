// Stand-in for the Facebook SDK's AppEventsLogger: counts app activations.
package com.facebook.appevents;

import android.app.Activity;

import com.facebook.FacebookSdk;

import java.util.concurrent.atomic.AtomicInteger;

public class AppEventsLogger {
    public static final AtomicInteger activations = new AtomicInteger();

    public static void activateApp(Activity activity) {
        if (!FacebookSdk.isInitialized()) {
            throw new IllegalStateException("FacebookSdk is not initialized");
        }
        // Only counts the call, where the real AppEventsLogger logs an app-activation event to
        // Facebook.
        activations.incrementAndGet();
    }
}
