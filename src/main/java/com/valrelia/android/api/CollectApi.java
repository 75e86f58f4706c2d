/*
 * Sends data-collection events as signed gameInfoc calls through AuthClient.Call. Each instance
 * holds base fields set by its constructor, and each event merges them with its own values and the
 * event name. record sends on a new thread when called on the main looper, otherwise inline, and
 * only logs failures. createRole instead sends on the calling thread and stores the role id in
 * preferences once the call succeeds. The static helpers read device and network facts from the
 * platform.
 */
package com.valrelia.android.api;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.PreferenceUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpException;

/**
 * Data collection: each event goes to the gameInfoc servers with the fields this instance was
 * made with. An event made on the main thread is sent off it.
 */
public class CollectApi {
    private final Context context;
    /**
     * Filled only by the constructors and copied into each request, so events never change it.
     */
    private final Map<String, String> fields = new HashMap<>();

    public CollectApi(Context context) {
        this.context = context;
    }

    /**
     * A null uid is kept as null here and goes out as an empty string, because Call.fetch blanks
     * null values before signing.
     */
    public CollectApi(Context context, String uid) {
        this(context);
        fields.put("uid", uid);
    }

    public CollectApi(Context context, String appId, String merchantId, String serverId, String uid,
                      String channelId, String sdkVersion, String appKey, String gameVersion) {
        this(context, uid);
        fields.put("app_id", appId);
        fields.put("merchant_id", merchantId);
        fields.put("server_id", serverId);
        fields.put("channel_id", channelId);
        fields.put("sdk_version", sdkVersion);
        fields.put("app_key", appKey);
        fields.put("game_version", gameVersion);
    }

    private void post(String event, Map<String, String> values) throws ValreLiaExceptionCode, IOException, HttpException {
        // Copying keeps the shared fields unchanged between events. Values override fields of the
        // same name, and event overrides both. For example, fields uid=u1 plus values uid=u2 sends
        // uid=u2.
        Map<String, String> params = new HashMap<>(fields);
        params.putAll(values);
        params.put("event", event);
        // With checked as the parser, a server error code becomes a ValreLiaExceptionCode. send
        // falls back along the gameInfoc server list and lets IOException and HttpException
        // through.
        new AuthClient.Call<>(context, "gameInfoc", params, AuthClient::checked).send();
    }

    /** Sends one event; failures are only logged. */
    public void record(final String event, final Map<String, String> values) {
        Runnable send = new Runnable() {
            @Override
            public void run() {
                try {
                    post(event, values);
                } catch (ValreLiaExceptionCode | IOException | HttpException e) {
                    LogUtils.printExceptionStackTrace(e);
                }
            }
        };
        // Android forbids network calls on the main thread, so those events move to a new thread
        // and record returns at once. On any other thread, record returns only after the request
        // has finished.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            new Thread(send).start();
        } else {
            send.run();
        }
    }

    public void submit(int type, String price, String count, String orderNo, String outTradeNo, String subject,
                       int state, String event, int result, String currency, String way) {
        // int arguments go out as their String.valueOf text, so state 2 is sent as "2". Null
        // strings are sent empty.
        record(event, AuthClient.params("type", type, "price", price, "count", count, "order_no", orderNo,
                "out_trade_no", outTradeNo, "subject", subject, "state", state, "result", result,
                "currency", currency, "way", way));
    }

    /** An account whose session the server refused. */
    public void report(int type, String username, int platform, int code) {
        // Every call uses the fixed event name login_invalid, whatever the type or code.
        record("login_invalid", AuthClient.params("type", type, "username", username, "platform", platform, "code", code));
    }

    public void report(String type, String time, String value, String extra, String event) {
        record(event, AuthClient.params("type", type, "time", time, "value", value, "extra", extra));
    }

    /**
     * msg serves as the event name. The only difference from reportPayEvent is the kind value,
     * verify instead of pay.
     */
    public void reportVerifyEvent(String orderNo, String tradeSeq, int state, String msg, int result,
                                  String resultMsg, String way) {
        record(msg, AuthClient.params("kind", "verify", "order_no", orderNo, "fac_trade_seq", tradeSeq, "state", state,
                "result", result, "result_msg", resultMsg, "way", way));
    }

    public void reportPayEvent(String orderNo, String tradeSeq, int state, String msg, int result,
                               String resultMsg, String way) {
        record(msg, AuthClient.params("kind", "pay", "order_no", orderNo, "fac_trade_seq", tradeSeq, "state", state,
                "result", result, "result_msg", resultMsg, "way", way));
    }

    /**
     * Sent once: after it succeeds "collectApi_create_role" holds the role id.
     */
    public void createRole(String roleId, String roleName) throws HttpException, IOException {
        // Unlike record, this blocks the calling thread. Only a ValreLiaExceptionCode is caught
        // here; IO and HTTP failures reach the caller. In either failure case the preference stays
        // unset.
        try {
            post("create_role", AuthClient.params("role_id", roleId, "role_name", roleName));
            PreferenceUtils.putString(context, "collectApi_create_role", roleId);
        } catch (ValreLiaExceptionCode e) {
            LogUtils.printExceptionStackTrace(e);
        }
    }

    public static void appendDeviceInfo(Map<String, String> params) {
        params.put("brand", Build.BRAND);
        params.put("device", Build.DEVICE);
        params.put("os_sdk", String.valueOf(Build.VERSION.SDK_INT));
    }

    public static String getModel(Context context) {
        return Build.MODEL;
    }

    public static String getNetworkType(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing manager, no active network, or a disconnected one all give "none". Otherwise
        // the platform's type name is returned, such as WIFI or MOBILE.
        return info == null || !info.isConnected() ? "none" : info.getTypeName();
    }

    public static String getOperators(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String name = manager == null ? null : manager.getNetworkOperatorName();
        // A missing telephony manager or a null operator name gives an empty string instead of
        // null.
        return name == null ? "" : name;
    }

    public static String getPlatformVersion(Context context) {
        return Build.VERSION.RELEASE;
    }
}
