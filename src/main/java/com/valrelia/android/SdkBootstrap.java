/*
 * Keeps the SDK's shared objects in static fields that init fills on its first call, along with
 * login-state checks built on the account and tourist stores. A session counts as logged in while
 * the stored access token is non-empty. Logging out clears only that token and saves the user
 * back.
 */
package com.valrelia.android;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import com.valrelia.android.api.AuthClient;
import com.valrelia.android.dynamic.IConstant;
import com.valrelia.android.model.AccountStore;
import com.valrelia.android.model.TouristStore;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.model.TouristUserParceable;

/**
 * The SDK's shared parts, made once: its fixed values, the login state and the login server's
 * client.
 */
public class SdkBootstrap {
    public static IConstant sdkInfo;
    public static LoginState loginState;
    public static AuthClient authClient;

    /**
     * Synchronized and keyed on sdkInfo alone, so concurrent first calls still build the three
     * objects once. Later calls leave them as they are. Before the first call, all three fields
     * are null.
     */
    public static synchronized void init(Activity activity) {
        if (sdkInfo == null) {
            sdkInfo = new SdkInfo();
            loginState = new LoginState();
            authClient = new AuthClient();
        }
    }

    /**
     * A stored access token is a session; logging out drops the token.
     */
    public static class LoginState {
        public boolean isConnectingToInternet(Context context) {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A missing ConnectivityManager and a missing active network both read as offline,
            // rather than throwing.
            NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
            return info != null && info.isConnected();
        }

        public static boolean checkIsLogined(Context context) {
            // The store is read anew on each call. A token that is null or empty counts as no
            // session.
            return !TextUtils.isEmpty(new AccountStore(context).getUser().access_token);
        }

        public static boolean checkIsTouristLogined(Context context) {
            return !TextUtils.isEmpty(new TouristStore(context).getUser().access_token);
        }

        public void loginoutUser(Context context) {
            AccountStore store = new AccountStore(context);
            UserParcelable user = store.getUser();
            // Only the token is blanked. The rest of the stored user stays, so checkIsLogined
            // turns false while the account's other data is still there for the next login.
            user.access_token = "";
            store.saveUser(user);
        }

        public void loginoutTourist(Context context) {
            TouristStore store = new TouristStore(context);
            TouristUserParceable user = store.getUser();
            user.access_token = "";
            store.saveUser(user);
        }
    }
}
