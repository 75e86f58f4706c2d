package com.valrelia.android;

import com.valrelia.android.utils.AppContext;

/**
 * The pay side's start-up: fetches the pay server's config off the main thread, after which
 * ApiConfig.payConfigLoaded is true.
 */
public class SdkSetup {
    public static void init() {
        new Thread() {
            @Override
            public void run() {
                SdkBootstrap.authClient.loadConfig(AppContext.getContext(), "payConfig", 1);
            }
        }.start();
    }
}
