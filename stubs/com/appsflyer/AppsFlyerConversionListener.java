// Stand-in for the AppsFlyer SDK's AppsFlyerConversionListener: conversion data callbacks.
package com.appsflyer;

import java.util.Map;

public interface AppsFlyerConversionListener {
    void onConversionDataSuccess(Map<String, Object> conversionData);

    void onConversionDataFail(String error);
}
