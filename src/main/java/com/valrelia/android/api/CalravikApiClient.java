package com.valrelia.android.api;

/**
 * The request code's name for the one ApiConfig.
 */
public class CalravikApiClient {
    public static ApiConfig sdkConfig = ApiConfig.getInstance();
}
