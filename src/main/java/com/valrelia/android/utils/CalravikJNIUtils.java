package com.valrelia.android.utils;

import com.valrelia.android.api.asynchttp.HttpDNSConfig;

/**
 * The native library that would hold the HTTP DNS account can't be had, so the resolver is set
 * up with its default servers.
 */
public class CalravikJNIUtils {
    public static void httpDnsEnterprise() {
        HttpDNSConfig.init();
    }
}
