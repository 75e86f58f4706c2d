/*
 * Process-wide mutable strings that the SDK's requests read: the game's merchant, app and server
 * ids and its key, SDK and game versions, facts about the device, and the current zone and role.
 * init fills every field except the zone and role fields from its arguments, the activity and the
 * device. The zone and role fields start empty and are set by later calls.
 */
package com.valrelia.android.model;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.valrelia.android.SdkBootstrap;

import java.io.File;

/**
 * The game's ids, the device's and the logged-in role's, read by the requests. Every value is a
 * string, empty until set, since each one is signed into the requests.
 */
public class Constants {
    public static final String DEFAULT_USER_NAME = "";
    public static final String DEFAULT_AVATAR = "";

    public static String zoneId = "";
    public static String zoneName = "";
    public static String roleId = "";
    public static String roleName = "";

    public static String merchantId = "";
    public static String appId = "";
    public static String gameId = "";
    public static String serverId = "";
    public static String appKey = "";
    public static String gameKey = "";
    public static String signKey = "";
    public static String channel = "";
    public static String channelId = "";
    public static String customerUserId = "";

    public static String sdkVersion = "";
    public static String sdkVer = "";
    public static String sdkType = "";
    public static String platformType = "";
    public static String sdkLogType = "1";
    public static String gameVersion = "";
    public static String appVer = "";
    public static String isRoot = "0";
    public static String udid = "";
    public static String supportAbis = "";
    public static String dp = "";

    /**
     * Takes the ids in the order BSGameSdkCenter.init passes them.
     */
    public static void init(Activity activity, String merchant_id, String app_id, String server_id, String app_key,
                            String sdkName, String sdk_version, boolean isGoogleSdk, String version) {
        merchantId = merchant_id;
        appId = app_id;
        // gameId is an alias of appId, and gameKey and signKey are aliases of appKey, so each
        // group holds the same value.
        gameId = app_id;
        serverId = server_id;
        appKey = app_key;
        gameKey = app_key;
        signKey = app_key;
        sdkVersion = sdk_version;
        sdkVer = version;
        sdkType = isGoogleSdk ? "1" : "0";
        // SdkBootstrap.sdkInfo is dereferenced here, so it must already be set, or init throws
        // NullPointerException.
        platformType = SdkBootstrap.sdkInfo.getPLATFORM();
        try {
            // If the package info is not found, gameVersion is left empty rather than failing
            // init; appVer copies whichever value results.
            gameVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            gameVersion = "";
        }
        appVer = gameVersion;
        String androidId = Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
        // ANDROID_ID may be null, so udid falls back to empty; customerUserId then mirrors udid.
        udid = androidId == null ? "" : androidId;
        customerUserId = udid;
        // Only checks whether an su binary exists at either of two system paths; finding either
        // one sets "1".
        isRoot = new File("/system/bin/su").exists() || new File("/system/xbin/su").exists() ? "1" : "0";
        // Joins every supported ABI with commas, for example "arm64-v8a,armeabi-v7a".
        supportAbis = TextUtils.join(",", Build.SUPPORTED_ABIS);
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Width by height in pixels; for example, 1080 and 2400 give "1080*2400".
        dp = metrics.widthPixels + "*" + metrics.heightPixels;
    }
}
