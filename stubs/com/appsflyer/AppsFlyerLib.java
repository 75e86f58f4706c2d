// Stand-in for the AppsFlyer SDK's AppsFlyerLib: records tracked events locally, no network.
package com.appsflyer;

import android.app.Application;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public final List<String> trackedEvents = Collections.synchronizedList(new ArrayList<String>());

    private volatile String customerUserId;
    private volatile String devKey;
    private volatile AppsFlyerConversionListener listener;
    private volatile Context context;
    private volatile boolean initialized;
    private volatile boolean trackingStarted;

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void setCustomerUserId(String id) {
        customerUserId = id;
    }

    public AppsFlyerLib init(String devKey, AppsFlyerConversionListener listener, Context context) {
        this.devKey = devKey;
        this.listener = listener;
        this.context = context;
        initialized = true;
        return this;
    }

    public void startTracking(Application application) {
        if (!initialized) {
            throw new IllegalStateException("AppsFlyerLib.init was not called");
        }
        trackingStarted = true;
    }

    /**
     * Only appends the event to trackedEvents and prints it, sending nothing; the real
     * AppsFlyerLib reports tracked events to AppsFlyer's servers.
     */
    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        if (!trackingStarted) {
            return;
        }
        String line = eventName + " " + eventValues;
        trackedEvents.add(line);
        System.out.println("AppsFlyer trackEvent: " + line);
    }
}
