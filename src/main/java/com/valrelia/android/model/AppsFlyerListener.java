/*
 * Receives the install attribution callbacks from AppsFlyer and only logs them. A conversion map
 * is logged at debug level under the "AppsFlyer" tag, and a failure message at error level.
 */
package com.valrelia.android.model;

import com.appsflyer.AppsFlyerConversionListener;
import com.valrelia.android.utils.LogUtils;

import java.util.Map;

/**
 * Logs the install attribution AppsFlyer reports.
 */
public class AppsFlyerListener implements AppsFlyerConversionListener {
    @Override
    public void onConversionDataSuccess(Map<String, Object> conversionData) {
        LogUtils.d("AppsFlyer", "conversion: " + conversionData);
    }

    @Override
    public void onConversionDataFail(String error) {
        LogUtils.e("AppsFlyer", "conversion failed: " + error);
    }
}
