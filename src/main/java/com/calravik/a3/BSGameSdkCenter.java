/*
 * Bridges a Unity game to the ValreLia game SDK through static methods that share one instance
 * built by init. init stores the merchant, app, server and key values, then builds the SDK and a
 * main-looper Handler on the UI thread; it must finish before the other calls, which reach
 * sharedInstance.gameSdk directly (only login checks for null). Each SDK listener turns its result
 * into a BSGameSdkCallBack.callback(name, code, payload) call, passing 10010 in every success
 * branch and the SDK's own error code otherwise, with JSON text as payload for login, user info
 * and pay. Login, logout and register also rewrite the "demouser" preferences file, and a
 * successful login starts DataCollect with the stored ids.
 */
package com.calravik.a3;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.widget.Toast;

import com.valrelia.android.ValreLia;
import com.valrelia.android.callbacklistener.AccountCallBackListener;
import com.valrelia.android.callbacklistener.CallbackListener;
import com.valrelia.android.callbacklistener.ValreLiaError;
import com.valrelia.android.callbacklistener.OrderCallbackListener;
import com.valrelia.android.dc.DataCollect;
import com.valrelia.android.dc.domain.model.DataParamsModel;
import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BSGameSdkCenter {

    /**
     * Created anew by each init call and read by the SDK wrappers; a second init replaces it,
     * dropping the earlier handler, preferences and SDK reference.
     */
    private static BSGameSdkCenter sharedInstance;
    /**
     * Bound to the main looper, because initHandler runs on the main thread in both init branches;
     * showToast uses it to get toasts onto the UI thread from any thread.
     */
    private Handler mHandler;
    /**
     * Opened on the "demouser" file; login writes the account into it, and logout and register
     * clear it.
     */
    private SharedPreferences preferences;
    public static final int OK = 1;
    public static String temp = "temp_sdfsdfsdf";
    public static String TAG = "[sdk] " + BSGameSdkCenter.class.getSimpleName();
    /**
     * Captured from UnityPlayer.currentActivity by initHandler and refreshed after each toast;
     * trackEvent passes it to the SDK, so it stays null until init has reached initHandler.
     */
    private static Context context;

    /**
     * Kept after init so the posted init runnable and the DataCollect setup in login can read them
     * after init has returned.
     */
    private String merchant_id;
    private String app_id;
    private String server_id;
    private String app_key;
    /**
     * Also passed to ValreLia.initialize; when it is false, showToast drops its message.
     */
    private boolean debug = true;
    private ValreLia gameSdk;

    /**
     * new Handler() with no looper argument binds to the calling thread's looper, which is why
     * both init branches call this only on the main thread.
     */
    private void initHandler() {
        BSGameSdkCenter.context = UnityPlayer.currentActivity;
        this.mHandler = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // what == 1 marks a toast request whose text is carried in obj, as sent by
                // showToast and makeToast.
                if (msg.what == 1) {
                    Toast.makeText(MainActivity.currentActivity, (String) msg.obj, Toast.LENGTH_SHORT).show();
                    // 初始化context
                    BSGameSdkCenter.context = UnityPlayer.currentActivity;
                }
            }
        };
    }

    /**
     * The outcome arrives as an "Init" callback (10010 on success, 10012 when initialize returns
     * null) rather than a return value, because off the main thread the work is posted and init
     * returns before it runs.
     */
    public static void init(final boolean debug, String merchant_id, String app_id, String server_id, String app_key) {
        sharedInstance = new BSGameSdkCenter();
        sharedInstance.preferences = MainActivity.currentActivity.getSharedPreferences("demouser", Context.MODE_PRIVATE);
        sharedInstance.merchant_id = merchant_id;
        sharedInstance.app_id = app_id;
        sharedInstance.server_id = server_id;
        sharedInstance.app_key = app_key;
        sharedInstance.debug = debug;

        // Shared by both branches; it forwards the SDK's unexpected-logout notice to the game as
        // "AccountInvalid".
        AccountCallBackListener accountListenr = new AccountCallBackListener() {

            @Override
            public void onAccountInvalid() {
                BSGameSdkCallBack.callback("AccountInvalid", 10010, "account is invalid");
            }
        };

        // myLooper is null on a thread without a looper, so the null test sends such threads to
        // the posted branch, the same as any non-main looper thread.
        if (Looper.myLooper() != null && Looper.myLooper().equals(Looper.getMainLooper())) {
            Log.d(TAG, "call gamesdk init in main looper");
            sharedInstance.initHandler();
            sharedInstance.gameSdk = ValreLia.initialize(debug, MainActivity.currentActivity, merchant_id,
                    app_id, server_id, app_key, sharedInstance.mHandler);

            if (sharedInstance.gameSdk != null) {
                //设置意外登出响应类
                sharedInstance.gameSdk.setAccountListener(accountListenr);
                //成功
                BSGameSdkCallBack.callback("Init", 10010, "init gamesdk success");
            } else {
                //失败
                BSGameSdkCallBack.callback("Init", 10012, "init gamesdk failed");
            }
        } else {
            Log.d(TAG, "call gamesdk init in background looper");
            // Posting to the main looper keeps SDK initialization on the UI thread and makes
            // initHandler create its Handler there.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    sharedInstance.initHandler();
                    // Reads the ids back from sharedInstance; they hold the same values as the
                    // parameters, which were stored before the post.
                    sharedInstance.gameSdk = ValreLia.initialize(debug, MainActivity.currentActivity, sharedInstance.merchant_id,
                            sharedInstance.app_id, sharedInstance.server_id, sharedInstance.app_key, sharedInstance.mHandler);

                    if (sharedInstance.gameSdk != null) {
                        //设置意外登出响应类
                        sharedInstance.gameSdk.setAccountListener(accountListenr);
                        //成功
                        BSGameSdkCallBack.callback("Init", 10010, "init gamesdk success");
                    } else {
                        //失败
                        BSGameSdkCallBack.callback("Init", 10012, "init gamesdk failed");
                    }
                }
            });
        }
    }

    /**
     * Reports "IsLogin" with a Boolean payload rather than text; a bundle without "logined" counts
     * as not logged in.
     */
    public static void checkLogin() {
        sharedInstance.gameSdk.isLogin(new CallbackListener() {
            @Override
            public void onSuccess(Bundle data) {
                Log.d(TAG, "onSuccess");
                boolean logined = data.getBoolean("logined", false);
                BSGameSdkCallBack.callback("IsLogin", 10010, logined);
            }

            @Override
            public void onFailed(ValreLiaError error) {
                BSGameSdkCallBack.callback("IsLogin", error.getErrorCode(), error.getErrorMessage());
                Log.d(TAG, "onFailed\n" +
                        "ErrorCode : " + error.getErrorCode() + "\n" +
                        "ErrorMessage : " + error.getErrorMessage());
            }

            @Override
            public void onError(ValreLiaError error) {
                BSGameSdkCallBack.callback("IsLogin", error.getErrorCode(), error.getErrorMessage());
                Log.d(TAG, "onError\n" +
                        "ErrorCode : " + error.getErrorCode() + "\n" +
                        "ErrorMessage : " + error.getErrorMessage());
            }

        });
    }


    public static void login() {
        Log.d(TAG, "BSGameSdkCenter: login");
        // Only login guards against a missing init, replying with code -1 instead of throwing.
        if (sharedInstance == null || sharedInstance.gameSdk == null) {
            BSGameSdkCallBack.callback("Login", -1, "ValreLiaCenter is null");
            return;
        }
        sharedInstance.gameSdk.login(new CallbackListener() {

            @Override
            public void onError(ValreLiaError error) {
                //错误
                BSGameSdkCallBack.callback("Login", error.getErrorCode(), error.getErrorMessage());
                Log.d(TAG, "onError\n" +
                        "ErrorCode : " + error.getErrorCode() + "\n" +
                        "ErrorMessage : " + error.getErrorMessage());
            }

            @Override
            public void onSuccess(Bundle data) {
                Log.d(TAG, "onSuccess");
                //成功 ，获取登录信息
                String uid = data.getString("uid");
                String username = data.getString("username");
                String access_token = data.getString("access_token");
                String expire_times = data.getString("expire_times");
                String refresh_token = data.getString("refresh_token");
                String nickname = data.getString("nickname");
                // Android's JSONObject.put removes a key whose value is null, so this empty
                // default keeps "nickname" in the JSON the game receives, while other null fields
                // are left out.
                if (nickname == null) {
                    nickname = "";
                }
                JSONObject json = new JSONObject();
                try {
                    json.put("uid", uid);
                    json.put("username", username);
                    json.put("access_token", access_token);
                    json.put("expire_times", expire_times);
                    json.put("refresh_token", refresh_token);
                    json.put("nickname", nickname);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Clears the previous account first, then stores username, uid and nickname;
                // commit writes synchronously, so the stored account is on disk before the game is
                // told of the login.
                sharedInstance.preferences.edit().clear().commit();
                sharedInstance.preferences.edit().putString("username", username).commit();
                sharedInstance.preferences.edit().putString("uid", uid).commit();
                sharedInstance.preferences.edit().putString("nickname", nickname).commit();
                // The game is notified before DataCollect starts, so collector setup does not
                // delay the login reply.
                BSGameSdkCallBack.callback("Login", 10010, json.toString());

                Log.d(TAG, "[sdk] DataCollect init begin");
                // DataCollect gets the same merchant, app and server ids used at init plus the new
                // uid, so collection is started for the account that just logged in.
                DataParamsModel dataParamsModel = new DataParamsModel();
                dataParamsModel.setMerchant_id(sharedInstance.merchant_id);
                dataParamsModel.setApp_id(sharedInstance.app_id);
                dataParamsModel.setServer_id(sharedInstance.server_id);
                dataParamsModel.setUid(uid);
                DataCollect dataCollect = DataCollect.getInstance();
                dataCollect.dCInit(MainActivity.currentActivity, dataParamsModel);
                Log.d(TAG, "[sdk] DataCollect init ended");
            }

            @Override
            public void onFailed(ValreLiaError error) {
                //失败
                BSGameSdkCallBack.callback("Login", error.getErrorCode(), error.getErrorMessage());
                Log.d(TAG, "onFailed\n" +
                        "ErrorCode : " + error.getErrorCode() + "\n" +
                        "ErrorMessage : " + error.getErrorMessage());
            }
        });
    }

    public static void logout() {
        // Success wipes the whole preferences file, including the account written by login, and
        // passes the SDK's "tips" text, null if absent, as the payload.
        sharedInstance.gameSdk.logout(new CallbackListener() {

            @Override
            public void onSuccess(Bundle data) {
                Log.d(TAG, "onSuccess");
                //成功  获取登出信息
                String tips = data.getString("tips");

                sharedInstance.preferences.edit().clear().commit();

                BSGameSdkCallBack.callback("Logout", 10010, tips);
            }

            @Override
            public void onFailed(ValreLiaError error) {
                Log.d(TAG, "onFailed\n" +
                        "ErrorCode : " + error.getErrorCode() + "\n" +
                        "ErrorMessage : " + error.getErrorMessage());
                // 登出失败
                BSGameSdkCallBack.callback("Logout", error.getErrorCode(), error.getErrorMessage());
            }

            @Override
            public void onError(ValreLiaError error) {
                Log.d(TAG, "onError\n" +
                        "ErrorCode : " + error.getErrorCode() + "\n" +
                        "ErrorMessage : " + error.getErrorMessage());
                //登出错误
                BSGameSdkCallBack.callback("Logout", error.getErrorCode(), error.getErrorMessage());
            }
        });
    }

    public static void getUserInfo() {
        // Leaves preferences untouched; unlike login, null fields are simply left out of the JSON,
        // and last_login_time is sent under the key lastLoginTime.
        sharedInstance.gameSdk.getUserInfo(new CallbackListener() {
            @Override
            public void onSuccess(Bundle data) {
                String uid = data.getString("uid");
                String username = data.getString("username");
                String access_token = data.getString("access_token");
                String expire_times = data.getString("expire_times");
                String refresh_token = data.getString("refresh_token");
                String last_login_time = data.getString("last_login_time");
                String avatar = data.getString("avatar");
                String s_avatar = data.getString("s_avatar");


                Log.d(TAG, "onSuccess\n" +
                        "uid: " + uid + " " +
                        "username: " + username + " " +
                        "expire_times: " + expire_times + " " +
                        "lastLoginTime: " + last_login_time);
                //成功  获取用户信息
                JSONObject json = new JSONObject();
                try {
                    json.put("uid", uid);
                    json.put("username", username);
                    json.put("access_token", access_token);
                    json.put("expire_times", expire_times);
                    json.put("refresh_token", refresh_token);
                    json.put("lastLoginTime", last_login_time);
                    json.put("avatar", avatar);
                    json.put("s_avatar", s_avatar);

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                BSGameSdkCallBack.callback("GetUserInfo", 10010, json.toString());
            }

            @Override
            public void onFailed(ValreLiaError error) {
                Log.d(TAG, "onFailed\n" +
                        "ErrorCode : " + error.getErrorCode() + "\n" +
                        "ErrorMessage : " + error.getErrorMessage());
                // 获取用户信息失败
                BSGameSdkCallBack.callback("GetUserInfo", error.getErrorCode(), error.getErrorMessage());
            }

            @Override
            public void onError(ValreLiaError error) {
                Log.d(TAG, "onError\n" +
                        "ErrorCode : " + error.getErrorCode() + "\n" +
                        "ErrorMessage : " + error.getErrorMessage());
                //获取用户信息错误
                BSGameSdkCallBack.callback("GetUserInfo", error.getErrorCode(), error.getErrorMessage());
            }
        });
    }

    public static void register() {
        // Success clears the stored account without writing a new one; the payload is the SDK's
        // "result" string.
        sharedInstance.gameSdk.register(new CallbackListener() {

            @Override
            public void onError(ValreLiaError error) {
                //错误
                Log.d(TAG, "onError\n" +
                        "ErrorCode : " + error.getErrorCode() + "\n" +
                        "ErrorMessage : " + error.getErrorMessage());
                BSGameSdkCallBack.callback("Register", error.getErrorCode(), error.getErrorMessage());
            }

            @Override
            public void onSuccess(Bundle data) {
                Log.d(TAG, "onSuccess");
                //成功
                sharedInstance.preferences.edit().clear().commit();

                BSGameSdkCallBack.callback("Register", 10010, data.getString("result"));
            }

            @Override
            public void onFailed(ValreLiaError error) {
                //失败
                Log.d(TAG, "onFailed\n" +
                        "ErrorCode : " + error.getErrorCode() + "\n" +
                        "ErrorMessage : " + error.getErrorMessage());
                BSGameSdkCallBack.callback("Register", error.getErrorCode(), error.getErrorMessage());
            }
        });
    }

    /**
     * Forwarded to the SDK without a listener, so the game gets no callback for role creation.
     */
    public static void createRole(String userId, String userName) {
        sharedInstance.gameSdk.createRole(userId, userName);
    }

    /**
     * Also forwarded without a listener; nothing is reported back to the game.
     */
    public static void notifyZone(String zoneId, String zoneName, String zoneStatus, String extra) {
        sharedInstance.gameSdk.notifyZone(zoneId, zoneName, zoneStatus, extra);
    }

    /**
     * Any missing key or non-numeric fee throws JSONException; the catch below sends it as a "Pay"
     * failure with code -1, so the game does not wait for a result that never comes.
     */
    public static void pay(String jsonStr) {
        try {
            // Parsing all fields before calling the SDK means a bad order reaches the catch below
            // before any payment is started.
            JSONObject json = new JSONObject(jsonStr);
            String uid = json.getString("uid");
            String username = json.getString("username");
            // The game sends the role id under the key "role".
            String roleId = json.getString("role");
            String serverId = json.getString("serverId");
            final int total_fee = json.getInt("total_fee");
            final int game_money = json.getInt("game_money");
            String out_trade_no = json.getString("out_trade_no");
            String subject = json.getString("subject");
            String body = json.getString("body");
            String extension_info = json.getString("extension_info");
            // notify_url and order_sign are read only so that their absence fails the parse; their
            // values are not passed to the SDK.
            json.getString("notify_url");
            json.getString("order_sign");
            // Kept as strings to echo back in the success JSON, where a total_fee of 150 comes
            // back as "150"; they are final so the listener can capture them.
            final String str_total_fee = Integer.toString(total_fee);
            final String str_game_money = Integer.toString(game_money);
            // The currency argument is fixed at "TWD", whatever the order JSON holds.
            sharedInstance.gameSdk.pay(uid, username, roleId, serverId, total_fee, game_money,
                    out_trade_no, subject, body, extension_info, "TWD", new OrderCallbackListener() {

                        @Override
                        public void onSuccess(String trade_no, String bs_trade_no) {
                            Log.d(TAG, "onSuccess");
                            //交易成功，获取商户交易号和BS的交易号
                            JSONObject json = new JSONObject();
                            try {
                                json.put("bs_trade_no", bs_trade_no);
                                // The SDK's trade_no goes back under out_trade_no, the key the
                                // game sent it with, next to the SDK's own bs_trade_no.
                                json.put("out_trade_no", trade_no);
                                json.put("total_fee", str_total_fee);
                                json.put("game_money", str_game_money);
                                BSGameSdkCallBack.callback("Pay", 10010, json.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.d(TAG, "pay success " + trade_no + bs_trade_no);
                        }

                        @Override
                        public void onFailed(String trade_no, ValreLiaError error) {
                            //交易失败
                            JSONObject json = new JSONObject();
                            try {
                                // Failure and error replies share one format: the SDK message plus
                                // out_trade_no, sent with the SDK's error code.
                                json.put("message", error.getErrorMessage());
                                json.put("out_trade_no", trade_no);
                                BSGameSdkCallBack.callback("Pay", error.getErrorCode(), json.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.d(TAG, "onFailed\n" +
                                    "ErrorCode : " + error.getErrorCode() + "\n" +
                                    "ErrorMessage : " + error.getErrorMessage());
                        }

                        @Override
                        public void onError(String trade_no, ValreLiaError error) {
                            //交易错误
                            JSONObject json = new JSONObject();
                            try {
                                json.put("message", error.getErrorMessage());
                                json.put("out_trade_no", trade_no);
                                BSGameSdkCallBack.callback("Pay", error.getErrorCode(), json.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            Log.d(TAG, "onError\n" +
                                    "ErrorCode : " + error.getErrorCode() + "\n" +
                                    "ErrorMessage : " + error.getErrorMessage());
                        }
                    });
        } catch (JSONException e) {
            e.printStackTrace();
            // Wraps the parse error text as {"message": ...} so the game parses failures in the
            // same shape as SDK failures.
            BSGameSdkCallBack.callback("Pay", -1, new JSONObject(Collections.singletonMap("message", e.getMessage())).toString());
        }
    }

    /**
     * Constant; it needs neither init nor the SDK.
     */
    public static String channel() {
        return "24";
    }

    public static void isRealNameAuth() {
    }

    public static void showToast(String msg) {
        // Silently does nothing unless init ran with debug true; the text travels as a what=1
        // message so the toast is made on the main looper whatever thread calls this.
        if (!sharedInstance.debug) {
            return;
        }

        Message m = new Message();
        m.what = 1;
        m.obj = msg;
        sharedInstance.mHandler.sendMessage(m);
    }

    /**
     * Sends the same what=1 message as showToast but without the debug check.
     */
    private void makeToast(String msg) {
        // 创建消息，通过Handler发送
        // msg.what属性可以用来作为消息的类型区分
        Message m = new Message();
        m.what = 1;
        m.obj = msg;
        mHandler.sendMessage(m);
    }

    public static void trackEvent(String eventName, String key1, String value1, String key2, String value2) {
        // 上报事件所要属性自定义
        Map<String, Object> map = new HashMap<>();
        // A HashMap, so equal key1 and key2 keep only the second value: ("lv", "1", "lv", "2")
        // reports lv=2.
        map.put(key1, value1);
        map.put(key2, value2);
        // Goes through ValreLia.getInstance() rather than sharedInstance.gameSdk, using the
        // context captured by initHandler.
        ValreLia.getInstance().trackEvent(context, eventName, map);
    }


}
