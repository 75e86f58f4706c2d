/*
 * Getters for the SDK's platform, type, name, Google flag and two version strings.
 */
package com.valrelia.android.dynamic;

/**
 * The SDK's fixed values.
 */
public interface IConstant {
    String getPLATFORM();

    String getTYPE();

    String getSDK_NAME();

    boolean isGoogleSDK();

    String getSDK_Version();

    String getVersion();
}
