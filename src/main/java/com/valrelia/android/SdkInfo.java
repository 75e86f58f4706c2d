/*
 * Holds fixed SDK identity values and returns each one unchanged through the matching IConstant
 * getter, so every instance reports the same platform, type, name, Google flag, SDK version and
 * version tag.
 */
package com.valrelia.android;

import com.valrelia.android.dynamic.IConstant;

public class SdkInfo implements IConstant {
    public final String platform;
    public final String type;
    public final String sdkName = "ValreLia";
    public final boolean googleSdk = true;
    public final String sdkVersion = "1.2.0";
    public final String version = "v0.1";
    /**
     * Only platform and type are assigned here, both to fixed strings; the other fields are set
     * where they are declared.
     */
    public SdkInfo() {

        platform = "3";
        type = "1";
    }

    @Override
    public String getPLATFORM() {
        return platform;
    }

    @Override
    public String getTYPE() {
        return type;
    }

    @Override
    public String getSDK_NAME() {
        return sdkName;
    }

    @Override
    public boolean isGoogleSDK() {
        return googleSdk;
    }

    @Override
    public String getSDK_Version() {
        return sdkVersion;
    }

    @Override
    public String getVersion() {
        return version;
    }
}
