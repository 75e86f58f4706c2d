/*
 * Serves as the single entry point of the SDK. initialize builds one shared instance and sets up
 * resources, error codes, Facebook and AppsFlyer, and the constructor prepares login state and
 * resumes pending pay orders. Most account and payment calls start a worker thread that calls a
 * helper, parses its JSON reply and reports to the caller's listener: result 1 goes to onSuccess,
 * any other result goes to onFailed with the server's error_code and error_msg, and an empty or
 * unparseable reply goes to onError with code 2001. notifyZone stores zone and role in Constants,
 * and pay reads them later.
 */
package com.valrelia.android;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.valrelia.android.api.CollectApi;
import com.valrelia.android.api.CollectApiInit;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.callbacklistener.AccountCallBackListener;
import com.valrelia.android.callbacklistener.CallbackListener;
import com.valrelia.android.callbacklistener.ExitCallbackListener;
import com.valrelia.android.callbacklistener.ValreLiaError;
import com.valrelia.android.callbacklistener.OrderCallbackListener;
import com.valrelia.android.dynamic.IConstant;
import com.valrelia.android.dynamic.IValreLia;
import com.valrelia.android.helper.LoginHelper;
import com.valrelia.android.helper.OrderHelper;
import com.valrelia.android.model.AccountStore;
import com.valrelia.android.model.AppsFlyerListener;
import com.valrelia.android.model.Constants;
import com.valrelia.android.model.TouristStore;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.pay.MyCardPayManager;
import com.valrelia.android.utils.AppContext;
import com.valrelia.android.utils.AppResources;
import com.valrelia.android.utils.AppResources.ResourceIds;
import com.valrelia.android.utils.CalravikJNIUtils;
import com.valrelia.android.utils.LogUtils;
import com.valrelia.android.utils.PreferenceUtils;

import java.io.IOException;
import java.util.Map;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

public class ValreLia implements IValreLia {
	/**
	 * Set only by initialize and never cleared here, so getInstance returns null until initialize
	 * has run once.
	 */
	private static ValreLia instance = null;
	/**
	 * The activity given to initialize; worker threads use it for resources, stores, dialogs and
	 * connectivity checks.
	 */
	private Activity context;
	/**
	 * Posts the no-network dialog, because listeners in this class are otherwise called from
	 * worker threads.
	 */
	private Handler handler;
	public AccountCallBackListener mAccountCallBack;
	/**
	 * Static flag set by appsflyerInit; trackEvent does nothing while it is false, which is also
	 * its default.
	 */
	private static boolean appsflyerEnabled;
	/**
	 * Generic request-error text loaded at the end of the constructor and reused for every 2001
	 * error.
	 */
	private String errorMessage;

	public static ValreLia getInstance() {
		return instance;
	}

	/**
	 * Only the first call builds the instance; later calls ignore every argument and return the
	 * existing one. AppResources is set up before the constructor, which reads ResourceIds values,
	 * and the remaining setup runs after the instance exists.
	 */
	public static ValreLia initialize(boolean isDevelopeMode, Activity activity, String appId, String appKey, String appName, String channelId,
			Handler handler) {
		if (instance == null) {
            AppResources.init(activity.getApplicationContext());
            instance = new ValreLia(isDevelopeMode, activity, appId, appKey, appName, channelId, handler);
            ValreLiaExceptionCode.init();
            SdkSetup.init();
            facebookInit(activity);
            appsflyerInit(activity);
        }
		return instance;
	}

	/**
	 * Initializes the Facebook SDK and activates app-event logging only when it is not initialized
	 * yet. Any exception is logged and swallowed, and the return value reports whether the SDK
	 * ended up initialized.
	 */
	public static boolean facebookInit(Activity activity) {
		try {
			if (!FacebookSdk.isInitialized()) {
				FacebookSdk.sdkInitialize(activity.getApplicationContext());
				AppEventsLogger.activateApp(activity);
			}
		} catch (Exception e) {
			LogUtils.printExceptionStackTrace(e);
		}

		return FacebookSdk.isInitialized();
	}

    /**
     * Reads appsflyer_dev_key from the application's manifest meta-data; a missing or empty key
     * turns tracking off. Any Throwable, such as a null metaData bundle, is caught and logged, and
     * one thrown before the key check leaves the flag unchanged.
     */
    public static void appsflyerInit(Activity activity) {
        try {
            String appsFlyerDevKey = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("appsflyer_dev_key");
            LogUtils.d("AppsFlyer", "key:" + appsFlyerDevKey);

            if (TextUtils.isEmpty(appsFlyerDevKey)) {
                appsflyerEnabled = false;
                return;
            } else {
                appsflyerEnabled = true;
            }

            AppsFlyerListener conversionDataListener = new AppsFlyerListener();
            // The customer user id is set before init and startTracking, using whatever
            // Constants.customerUserId holds at this moment.
            AppsFlyerLib.getInstance().setCustomerUserId(Constants.customerUserId);
            AppsFlyerLib.getInstance().init(appsFlyerDevKey, conversionDataListener, activity.getApplicationContext());
            AppsFlyerLib.getInstance().startTracking(activity.getApplication());
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.printThrowableStackTrace(e);
        }
    }

    /**
     * Runs only from initialize. SdkBootstrap is initialized before its sdkInfo is read, because
     * Constants.init takes the SDK name, versions and Google flag from it.
     */
    @SuppressLint("NewApi")
    private ValreLia(boolean isDevelopeMode, Activity activity, String appId, String appKey, String appName, String channelId,
			Handler handler) {
        // A failure to load the native library is ignored, and setup continues without it.
        try {
            System.loadLibrary("komoeutils");
        } catch (Throwable ignored) {

        }
        AppContext.init(activity);
		SdkBootstrap.init(activity);
		IConstant constant = SdkBootstrap.sdkInfo;
        CalravikJNIUtils.httpDnsEnterprise();
		Constants.init(activity, appId, appKey, appName, channelId, constant.getSDK_NAME(), constant.getSDK_Version(), constant.isGoogleSDK(),
                constant.getVersion());
		this.context = activity;
		// Without a caller Handler, a new one is bound to the thread that runs initialize.
		this.handler = handler == null ? new Handler() : handler;
		LogUtils.d((SdkBootstrap.loginState.isConnectingToInternet(context) ? "已連接網路" : "未連接網路"));
        LogUtils.d("debug:" + this + " BSGame");
        // The helper's init, load and prepare steps run once, in this order, at startup; later
        // account calls each create a fresh LoginHelper.
        LoginHelper loginHelper = new LoginHelper(context);
        loginHelper.init();
        loginHelper.load();
        loginHelper.prepare();

        CollectApiInit.init(activity);

        // Startup also asks the pay manager to resume its pending orders.
        MyCardPayManager myCardPayManager = new MyCardPayManager(context);
        myCardPayManager.resumePendingOrders();

		errorMessage = context.getResources().getString(ResourceIds.requestErrorMessage);
	}

	@Override
	public void register(final CallbackListener listener) {
		new Thread() {

			public void run() {
				if (SdkBootstrap.loginState.isConnectingToInternet(context)) {
					LoginHelper loginHelper = new LoginHelper(context);
					String lastResponse = loginHelper.register();

					// A null or empty reply and a JSON parse failure both end in onError with code
					// 2001, while a parsed reply whose result is not 1 goes to onFailed.
					if (lastResponse != null && !lastResponse.equalsIgnoreCase("")) {
						try {
							JSONObject responseJson = new JSONObject(lastResponse);
							// getInt throws when result is missing or not numeric, and in the
							// failure branch a missing error_code or error_msg throws too; both
							// land in the catch as onError 2001.
							if (1 == responseJson.getInt("result")) {
								Bundle bd = new Bundle();
								bd.putString("result", lastResponse);
								listener.onSuccess(bd);
							} else {
								listener.onFailed(new ValreLiaError(responseJson.getInt("error_code"), responseJson.getString("error_msg")));
							}
						} catch (JSONException e) {
							LogUtils.printExceptionStackTrace(e);
							listener.onError(new ValreLiaError(2001, errorMessage));
						}
					} else {
						listener.onError(new ValreLiaError(2001, errorMessage));
					}
				} else {
					showErrorDialog(listener);
				}
			}
		}.start();
	}

	@Override
	public void login(final CallbackListener listener) {
		new Thread() {

			public void run() {
				LoginHelper loginHelper = new LoginHelper(context);
				String lastResponse = loginHelper.login();
				// 回應含有token，不寫入日誌
				LogUtils.e("login_response:" + (lastResponse == null ? "null" : "received"));
				if (lastResponse != null && !lastResponse.equalsIgnoreCase("")) {
					try {
						JSONObject responseJson = new JSONObject(lastResponse);
						if (1 == responseJson.getInt("result")) {
							Bundle bd = new Bundle();
							bd.putInt("result", 1);
							bd.putString("uid", responseJson.optString("uid")); /* 平台帳號uid */
							bd.putString("username", responseJson.optString("username")); /* 登入帳號 */
							bd.putString("nickname", responseJson.optString("nickname")); /* 遊戲暱稱 */
							bd.putString("access_token", responseJson.optString("access_token")); /* token */
							bd.putString("expire_times", responseJson.optString("expire_times"));
							bd.putString("refresh_token", responseJson.optString("refresh_token")); /* 重整token，用來在token過期時用來換取token */
							listener.onSuccess(bd);
						} else {
							listener.onFailed(new ValreLiaError(responseJson.getInt("error_code"), responseJson.getString("error_msg")));
						}
					} catch (JSONException e) {
						LogUtils.printExceptionStackTrace(e);
						listener.onError(new ValreLiaError(2001, errorMessage));
					}
				} else {
					listener.onError(new ValreLiaError(2001, errorMessage));
				}
			}
		}.start();
	}

	@Override
	public void setAccountListener(AccountCallBackListener callback) {
		this.mAccountCallBack = callback;
	}

    /**
     * Stores zone and role in Constants and reports them for the current user. An account login
     * takes precedence over a tourist login; with neither, nothing is stored or sent.
     */
    public void notifyZone(final String zoneId, final String zoneName, final String roleName, final String roleId) {
        new Thread() {
            @Override
            public void run() {

                try {
                    // The tourist check runs first but is only consulted when the account check
                    // fails.
                    boolean isTourist = SdkBootstrap.loginState.checkIsTouristLogined(context);
                    if (!SdkBootstrap.loginState.checkIsLogined(context)) {
                        if (!isTourist) {
                            return;
                        }
                        Constants.zoneId = zoneId;
                        Constants.zoneName = zoneName;
                        Constants.roleId = roleId;
                        Constants.roleName = roleName;

                        TouristStore touristStore = new TouristStore(context);
                        TouristUserParceable user = touristStore.getUser();
                        // Tourist path: the report uses the tourist store's uid and token instead
                        // of the account store's.
                        SdkBootstrap.authClient.reportZone(context, String.valueOf(user.uid), user.access_token, zoneId, zoneName,
                                roleName, roleId);
                        return;
                    }


                    Constants.zoneId = zoneId;
                    Constants.zoneName = zoneName;
                    Constants.roleId = roleId;
                    Constants.roleName = roleName;

                    AccountStore store = new AccountStore(context);
                    UserParcelable user = store.getUser();
                    SdkBootstrap.authClient.reportZone(context, String.valueOf(user.uid), user.access_token, zoneId, zoneName,
                            roleName, roleId);
                } catch (ValreLiaExceptionCode e) {
                    LogUtils.printExceptionStackTrace(e);
                }
            }
        }.start();

    }

    @Override
    public void pay(final String orderSign, final String itemId, final String itemName,
                    final String itemInfo, final int price, final int count, final String appOrderId,
                    final String callbackInfo, final String extra, final String notifyUrl,
                    final String additionalInfo, final OrderCallbackListener orderListener) {

        CollectApi collectApi = new CollectApi(context, Constants.zoneId, Constants.gameKey, Constants.appId, String.valueOf(orderSign),
                Constants.channel, Constants.serverId, Constants.appKey,
                Constants.channelId);
        String currency = "";
        collectApi.submit(0, String.valueOf(price), String.valueOf(count), "", appOrderId, callbackInfo, 9000,
                "user_start_pay", -9999, currency, "mycard");

        // notifyZone is the call in this class that sets Constants.roleId; if it is empty, onError
        // 8001 is returned synchronously on the caller's thread.
        if (TextUtils.isEmpty(Constants.roleId)) {
            orderListener.onError(appOrderId, new ValreLiaError(8001, context.getResources().getString(ResourceIds.roleNotSetMessage)));
            return;
        }

        new Thread() {
            public void run() {
                LogUtils.d("-------------------->" + orderSign + " " + itemId + " " + itemName);
                if (SdkBootstrap.loginState.isConnectingToInternet(context)) {
                    OrderHelper orderHelper = new OrderHelper(context);
                    String lastResponse = orderHelper.createOrder(orderSign, itemId, itemName, itemInfo, price, count,
                            appOrderId, callbackInfo, extra, notifyUrl, additionalInfo);

                    if (lastResponse == null || lastResponse.equalsIgnoreCase("")) {
                        orderListener.onError(appOrderId, new ValreLiaError(2001, errorMessage));
                        return;
                    }

                    try {
                        JSONObject responseJson = new JSONObject(lastResponse);
                        if (1 == responseJson.getInt("result")) {
                            // On success the server's bs_trade_no is returned alongside the app's
                            // own order id; a missing bs_trade_no throws and ends as onError 2001.
                            String bs_trade_no = responseJson.getString("bs_trade_no");
                            orderListener.onSuccess(appOrderId, bs_trade_no);
                        } else {
                            orderListener.onFailed(appOrderId, new ValreLiaError(responseJson.getInt("error_code"),
                                    responseJson.getString("error_msg")));
                        }
                    } catch (JSONException e) {
                        LogUtils.printExceptionStackTrace(e);
                        orderListener.onError(appOrderId, new ValreLiaError(2001, errorMessage));
                    }
                } else {
                    // Adapts the dialog's callback to the order listener by adding appOrderId. The
                    // dialog only ever calls onError, so onSuccess is left empty.
                    showErrorDialog(new CallbackListener() {
                        @Override
                        public void onSuccess(Bundle values) {

                        }

                        @Override
                        public void onFailed(ValreLiaError error) {
                            orderListener.onFailed(appOrderId, error);
                        }

                        @Override
                        public void onError(ValreLiaError error) {
                            orderListener.onError(appOrderId, error);
                        }
                    });
                }
            }
        }.start();
	}

	@Override
	public void isLogin(final CallbackListener listener) {
		new Thread() {

			public void run() {
				LoginHelper loginHelper = new LoginHelper(context);
				String lastResponse = loginHelper.isLogin();

				if (lastResponse != null && !lastResponse.equalsIgnoreCase("")) {
					try {
						JSONObject responseJson = new JSONObject(lastResponse);
						if (1 == responseJson.getInt("result")) {
							Bundle bd = new Bundle();
							bd.putInt("result", 1);
							bd.putBoolean("logined", responseJson.getBoolean("logined"));
							listener.onSuccess(bd);
						} else {
							listener.onFailed(new ValreLiaError(responseJson.getInt("error_code"), responseJson.getString("error_msg")));
						}
					} catch (JSONException e) {
						LogUtils.printExceptionStackTrace(e);
						listener.onError(new ValreLiaError(2001, errorMessage));
					}
				} else {
					listener.onError(new ValreLiaError(2001, errorMessage));
				}
			}
		}.start();
	}

	@Override
	public void getUserInfo(final CallbackListener listener) {
		new Thread() {

			public void run() {
				LoginHelper loginHelper = new LoginHelper(context);
				String lastResponse = loginHelper.getUserInfo();

				if (lastResponse != null && !lastResponse.equalsIgnoreCase("")) {
					try {
						JSONObject responseJson = new JSONObject(lastResponse);
						if (1 == responseJson.getInt("result")) {
							Bundle bd = new Bundle();
							bd.putInt("result", 1);
							bd.putString("uid", responseJson.optString("uid"));
							bd.putString("username", responseJson.optString("username"));
							bd.putString("access_token", responseJson.optString("access_token"));
							bd.putString("expire_times", responseJson.optString("expire_times"));
							bd.putString("refresh_token", responseJson.optString("refresh_token"));
							bd.putString("last_login_time", responseJson.optString("last_login_time"));
							bd.putString("s_avatar", responseJson.optString("s_avatar"));
							bd.putString("avatar", responseJson.optString("avatar"));
							listener.onSuccess(bd);
						} else {
							listener.onFailed(new ValreLiaError(responseJson.getInt("error_code"), responseJson.getString("error_msg")));
						}
					} catch (JSONException e) {
						LogUtils.printExceptionStackTrace(e);
						listener.onError(new ValreLiaError(2001, errorMessage));
					}
				} else {
					listener.onError(new ValreLiaError(2001, errorMessage));
				}
			}
		}.start();
	}

	@Override
	public void logout(final CallbackListener listener) {
		new Thread() {

			public void run() {
				LoginHelper loginHelper = new LoginHelper(context);
				String lastResponse = loginHelper.logout();

				if (lastResponse != null && !lastResponse.equalsIgnoreCase("")) {
					try {
						JSONObject responseJson = new JSONObject(lastResponse);
						if (1 == responseJson.getInt("result")) {
							Bundle bd = new Bundle();
							bd.putInt("result", 1);
							bd.putString("tips", context.getResources().getString(ResourceIds.logoutTips));
							listener.onSuccess(bd);
						} else {
							listener.onFailed(new ValreLiaError(responseJson.getInt("error_code"), responseJson.getString("error_msg")));
						}
					} catch (JSONException e) {
						LogUtils.printExceptionStackTrace(e);
						listener.onError(new ValreLiaError(2001, errorMessage));
					}
				} else {
					listener.onError(new ValreLiaError(2001, errorMessage));
				}
			}
		}.start();
	}

	@Override
    @Deprecated
	public void exit(final ExitCallbackListener listener) {
		new Thread() {

			public void run() {
				LoginHelper loginHelper = new LoginHelper(context);
				String lastResponse = loginHelper.exit();

				if (lastResponse != null && !lastResponse.equalsIgnoreCase("")) {
					try {
						JSONObject responseJson = new JSONObject(lastResponse);
						if (1 == responseJson.getInt("result")) {
							listener.onExit();
						}
					} catch (Exception e) {
						LogUtils.printExceptionStackTrace(e);
					}
				}
			}
		}.start();
	}

	@Override
    public void createRole(final String roleId, final String roleName) {

        String status = PreferenceUtils.getString(context, "collectApi_create_role");
        if (!TextUtils.isEmpty(status)) {
            return;
        }

        new Thread() {
            @Override
            public void run() {
                try {
                    boolean isTourist = SdkBootstrap.loginState.checkIsTouristLogined(context);
                    if (SdkBootstrap.loginState.checkIsLogined(context)) {

                        SdkBootstrap.authClient.setRole(context, roleId, roleName);

                        AccountStore store = new AccountStore(context);
                        UserParcelable user = store.getUser();
                        CollectApi api = new CollectApi(context, "" + user.uid);
                        api.createRole(roleId, roleName);
                        return;
                    }

                    if (!isTourist) {
                        return;
                    }

                    SdkBootstrap.authClient.setRole(context, roleId, roleName);

                    TouristStore store = new TouristStore(context);
                    TouristUserParceable user = store.getUser();
                    CollectApi api = new CollectApi(context, "" + user.uid);
                    api.createRole(roleId, roleName);
                } catch (ValreLiaExceptionCode | HttpException | IOException e) {
                    LogUtils.printExceptionStackTrace(e);
                }
            }
        }.start();
    }

	/**
	 * 回傳目前SDK版本
	 */
	public String SdkVersion() {
		// Reads the same sdkInfo source that the constructor passed to Constants.init.
		return SdkBootstrap.sdkInfo.getSDK_Version();
	}

	/**
	 * 透過AppsFlyer追蹤事件
	 *
	 * @param context
	 *            調用者的context
	 * @param eventName
	 *            事件名稱
	 * @param eventValues
	 *            事件的描述值
	 */
	public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        // Returns silently when appsflyerInit found no dev key or has not run yet.
        if (!appsflyerEnabled) {
            return;
        }

	    try {
            AppsFlyerLib.getInstance().trackEvent(context.getApplicationContext(), eventName, eventValues);
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtils.printThrowableStackTrace(e);
        }
	}

	/**
	 * Callers run on worker threads, so the dialog is built and shown through the handler instead.
	 * Confirming and cancelling both report error 2002 with the localized network message.
	 */
	protected void showErrorDialog(final CallbackListener listener) {
		handler.post(new Runnable() {

			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setTitle(ResourceIds.networkDialogTitle);
				builder.setMessage(ResourceIds.networkDialogMessage);
				builder.setPositiveButton(ResourceIds.confirmButton, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						listener.onError(new ValreLiaError(2002, context.getResources().getString(ResourceIds.networkErrorMessage)));
					}
				});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

					public void onCancel(DialogInterface dialog) {
						listener.onError(new ValreLiaError(2002, context.getResources().getString(ResourceIds.networkErrorMessage)));
					}
				});
				builder.show();
			}
		});
	}

    /**
     * Returns the activity given to initialize, not its application context.
     */
    public Activity getContext() {
        return context;
    }
}
