/*
 * Runs the account calls synchronously and blocks the calling thread, so callers must use a worker
 * thread. Each call returns the JSON text built by result or error, or null on an HttpException or
 * IOException. Login takes one of three paths: the stored account token, a guest login, or the
 * account and password typed into the dialog. A successful login saves the session in AccountStore
 * or TouristStore and starts a CheckThreadBase checker, which logout and exit stop. Login state is
 * always read through SdkBootstrap.LoginState, and the account session is checked before the
 * tourist one.
 */
package com.valrelia.android.helper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.valrelia.android.SdkBootstrap;
import com.valrelia.android.api.ApiConfig;
import com.valrelia.android.api.CheckThreadBase;
import com.valrelia.android.api.SdkCheckThread;
import com.valrelia.android.api.ThirdPartyCheckThread;
import com.valrelia.android.api.TouristCheckThread;
import com.valrelia.android.api.ValreLiaAuth;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.model.AccountStore;
import com.valrelia.android.model.Constants;
import com.valrelia.android.model.TouristStore;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.utils.AppResources;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The account calls, run on a worker thread. Each gives the JSON text ValreLia reads: result 1
 * with the call's fields, else result 0 with error_code and error_msg; null when the server
 * could not be reached.
 */
public class LoginHelper {
    /**
     * askAccount returns the one-element array {GUEST} for the guest button. A typed answer always
     * has two elements, so an account typed as "guest" is still told apart by its length.
     */
    private static final String GUEST = "guest";
    private final Context context;

    public LoginHelper(Context context) {
        this.context = context;
    }

    /** Reads the login server's config saved by the last run. */
    public void init() {
        // Differs from load only in the index passed to loadLocalConfig: 0 here, 1 there.
        ApiConfig.getInstance().loadLocalConfig(context, 0);
    }

    /** Reads the pay server's config saved by the last run. */
    public void load() {
        ApiConfig.getInstance().loadLocalConfig(context, 1);
    }

    /** Fetches the server's config off the main thread. */
    public void prepare() {
        // Returns at once and nothing waits for the thread, so callers cannot tell when the
        // fetched config is in place.
        new Thread() {
            @Override
            public void run() {
                SdkBootstrap.authClient.loadConfig(context, "config", 0);
            }
        }.start();
    }

    /**
     * keyValues alternates String keys and values, so it must have an even length; an odd length
     * throws ArrayIndexOutOfBoundsException. A null value is stored as "" because JSONObject.put
     * with null removes the key. For example, result("uid", "7", "name", null) gives
     * {"result":1,"uid":"7","name":""}, and result() gives just {"result":1}.
     */
    static String result(Object... keyValues) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", 1);
            for (int i = 0; i < keyValues.length; i += 2) {
                json.put((String) keyValues[i], keyValues[i + 1] == null ? "" : keyValues[i + 1]);
            }
        } catch (JSONException e) {
            // If put fails, the fields added so far are still returned.
            LogUtils.printExceptionStackTrace(e);
        }
        return json.toString();
    }

    /**
     * Also used by OrderHelper. A null message leaves error_msg out, because JSONObject.put with
     * null removes the key.
     */
    static String error(int code, String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("result", 0);
            json.put("error_code", code);
            json.put("error_msg", message);
        } catch (JSONException e) {
            LogUtils.printExceptionStackTrace(e);
        }
        return json.toString();
    }

    /**
     * Callers pass the stored third_accessKey, or "" for a guest, as refreshToken.
     */
    private static String userResult(String uid, String username, String nickname, String accessToken,
                                     String expires, String refreshToken) {
        return result("uid", uid, "username", username, "nickname", nickname, "access_token", accessToken,
                "expire_times", expires, "refresh_token", refreshToken);
    }

    /**
     * Shows the account dialog on the main thread and waits for it: the account and password,
     * {GUEST} for the guest button, or null when cancelled.
     */
    private String[] askAccount(final boolean register) {
        // One-element holders let the main-thread listener hand its answer back. The latch's
        // countDown before await returns makes answer[0] visible to the waiting thread.
        final String[][] answer = new String[1][];
        final CountDownLatch closed = new CountDownLatch(1);
        // The dialog is built on the main thread while this thread blocks on the latch. If
        // askAccount ran on the main thread it would deadlock, because the posted runnable could
        // never run.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                final EditText account = new EditText(context);
                account.setHint(AppResources.getString("valrelia_account_hint"));
                final EditText password = new EditText(context);
                password.setHint(AppResources.getString("valrelia_password_hint"));
                password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                LinearLayout layout = new LinearLayout(context);
                layout.setOrientation(LinearLayout.VERTICAL);
                layout.addView(account);
                layout.addView(password);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Every button counts the latch down. Only the positive and neutral
                        // buttons set an answer, so the negative button returns null, the same as
                        // a cancel.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            // The account is trimmed but the password is kept exactly as typed.
                            answer[0] = new String[]{account.getText().toString().trim(), password.getText().toString()};
                        } else if (which == DialogInterface.BUTTON_NEUTRAL) {
                            answer[0] = new String[]{GUEST};
                        }
                        closed.countDown();
                    }
                };
                AlertDialog.Builder builder = new AlertDialog.Builder(context)
                        .setTitle(AppResources.getString(register ? "valrelia_register_title" : "valrelia_login_title"))
                        .setView(layout)
                        .setPositiveButton(AppResources.getString(register ? "valrelia_register_button" : "valrelia_login_button"), listener)
                        .setNegativeButton(AppResources.getString("valrelia_cancel_button"), listener)
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Back or a touch outside the dialog closes it with answer[0]
                                // still null.
                                closed.countDown();
                            }
                        });
                // The guest button appears only in the login dialog, and only when the config
                // enables guest registration.
                if (!register && ApiConfig.getInstance().isTouristRegisterEnabled()) {
                    builder.setNeutralButton(AppResources.getString("valrelia_guest_button"), listener);
                }
                builder.show();
            }
        });
        try {
            closed.await();
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns whatever was answered so far, normally null,
            // which callers treat as a cancel.
            Thread.currentThread().interrupt();
        }
        return answer[0];
    }

    public String register() {
        // Checked before any dialog is shown, so a closed registration never prompts.
        if (!ApiConfig.getInstance().isNamepwdRegisterEnabled()) {
            return error(-1, AppResources.getString("valrelia_register_closed"));
        }
        String[] account = askAccount(true);
        if (account == null) {
            return error(-1, AppResources.getString("valrelia_cancelled"));
        }
        try {
            // Registration saves no session and starts no checker. The result echoes the typed
            // account name and never includes the password.
            String uid = SdkBootstrap.authClient.register(context, account[0], account[1]);
            return result("uid", uid, "username", account[0]);
        } catch (ValreLiaExceptionCode e) {
            // An SDK or server code becomes error JSON. A network failure returns null instead.
            return error(e.mCode, e.getMessage());
        } catch (HttpException | IOException e) {
            LogUtils.printExceptionStackTrace(e);
            return null;
        }
    }

    /**
     * A stored account session logs in again by its token; otherwise the dialog asks.
     */
    public String login() {
        try {
            AccountStore store = new AccountStore(context);
            UserParcelable user = store.getUser();
            // Only an account session is renewed here; a stored tourist session always goes on to
            // the dialog.
            if (SdkBootstrap.LoginState.checkIsLogined(context)) {
                try {
                    // Renews the session with the stored access token. platform is then forced to
                    // 0 before saving, whatever value was stored.
                    ValreLiaAuth auth = SdkBootstrap.authClient.authForToken(context, "", user.access_token, "", "", 0, "");
                    user.platform = 0;
                    user.last_login_time = String.valueOf(System.currentTimeMillis());
                    store.saveByUid(user, auth);
                    CheckThreadBase.startChecking(new ThirdPartyCheckThread(context, user));
                    return userResult(user.uid, user.username, user.nickname, user.access_token, user.expire_in, user.third_accessKey);
                } catch (ValreLiaExceptionCode e) {
                    // The stored session is no longer valid: ask for the account instead.
                    LogUtils.printExceptionStackTrace(e);
                    // Ends the local account session and falls through to the dialog. An
                    // HttpException or IOException in this step is not caught here, and the whole
                    // login returns null.
                    SdkBootstrap.loginState.loginoutUser(context);
                }
            }
            String[] account = askAccount(false);
            if (account == null) {
                return error(-1, AppResources.getString("valrelia_cancelled"));
            }
            if (GUEST.equals(account[0]) && account.length == 1) {
                // The guest path keeps no username. Its result has "" for username and
                // refresh_token, and its session goes to TouristStore, not AccountStore.
                ValreLiaAuth auth = SdkBootstrap.authClient.touristLogin(context);
                TouristUserParceable tourist = new TouristUserParceable();
                tourist.uid = auth.userId;
                tourist.access_token = auth.accessKey;
                tourist.expire_in = auth.expires;
                tourist.long_expire_in = auth.longExpires;
                tourist.nickname = auth.userName;
                tourist.avatar = auth.avatar;
                tourist.s_avatar = auth.bigAvatar;
                tourist.activation = String.valueOf(auth.activated);
                tourist.last_login_time = String.valueOf(System.currentTimeMillis());
                new TouristStore(context).saveUser(tourist);
                CheckThreadBase.startChecking(new TouristCheckThread(context, tourist));
                return userResult(tourist.uid, "", tourist.nickname, tourist.access_token, tourist.expire_in, "");
            }
            // Password login uses Constants.appId.
            ValreLiaAuth auth = SdkBootstrap.authClient.authForPassword(context, account[0], account[1], Constants.appId, "", "");
            user = new UserParcelable();
            user.username = account[0];
            user.password = account[1];
            user.last_login_time = String.valueOf(System.currentTimeMillis());
            // saveByName copies the server's answer into user before saving, so the uid, nickname
            // and token read below are the server's.
            store.saveByName(user, auth);
            CheckThreadBase.startChecking(new SdkCheckThread(context, user, Constants.appId, ""));
            return userResult(user.uid, user.username, user.nickname, user.access_token, user.expire_in, user.third_accessKey);
        } catch (ValreLiaExceptionCode e) {
            return error(e.mCode, e.getMessage());
        } catch (HttpException | IOException e) {
            LogUtils.printExceptionStackTrace(e);
            return null;
        }
    }

    public String isLogin() {
        // True for either an account or a tourist session; the value is stored as a JSON boolean.
        return result("logined", SdkBootstrap.LoginState.checkIsLogined(context)
                || SdkBootstrap.LoginState.checkIsTouristLogined(context));
    }

    /** The logged-in user, with the profile the server holds. */
    public String getUserInfo() {
        try {
            if (SdkBootstrap.LoginState.checkIsLogined(context)) {
                AccountStore store = new AccountStore(context);
                UserParcelable user = store.getUser();
                // Passes the stored third_accessKey and platform. saveByUid then merges the
                // answer, so the fields read below include any updates.
                ValreLiaAuth auth = SdkBootstrap.authClient.authForToken(context, "", user.access_token, "",
                        user.third_accessKey, user.platform, "");
                store.saveByUid(user, auth);
                return result("uid", user.uid, "username", user.username, "access_token", user.access_token,
                        "expire_times", user.expire_in, "refresh_token", user.third_accessKey,
                        "avatar", user.avatar, "s_avatar", user.s_avatar, "last_login_time", user.last_login_time);
            }
            if (SdkBootstrap.LoginState.checkIsTouristLogined(context)) {
                TouristUserParceable tourist = new TouristStore(context).getUser();
                // The tourist answer is not saved. Username and avatars come from the server's
                // answer rather than from the store.
                ValreLiaAuth auth = SdkBootstrap.authClient.authForToken(context, "", tourist.access_token, "", "", 0, "");
                return result("uid", tourist.uid, "username", auth.userName, "access_token", tourist.access_token,
                        "expire_times", tourist.expire_in, "refresh_token", "",
                        "avatar", auth.avatar, "s_avatar", auth.bigAvatar, "last_login_time", tourist.last_login_time);
            }
            // -101 is the code this method uses when no session exists.
            return error(-101, AppResources.getString("valrelia_not_logged_in"));
        } catch (ValreLiaExceptionCode e) {
            return error(e.mCode, e.getMessage());
        } catch (HttpException | IOException e) {
            LogUtils.printExceptionStackTrace(e);
            return null;
        }
    }

    /**
     * Tells the server, then ends the local session. A session the server no longer knows (-101)
     * still ends.
     */
    public String logout() {
        // Which session is ended is decided before any network call. With no session at all, the
        // token read from the empty tourist store is never sent, because the guard below skips the
        // call.
        boolean account = SdkBootstrap.LoginState.checkIsLogined(context);
        String token = account ? new AccountStore(context).getUser().access_token
                : new TouristStore(context).getUser().access_token;
        try {
            if (account || SdkBootstrap.LoginState.checkIsTouristLogined(context)) {
                SdkBootstrap.authClient.logout(context, token);
            }
        } catch (ValreLiaExceptionCode e) {
            // -101 counts as already logged out and falls through to the local teardown. Any other
            // code returns early, leaving the local session and its checker in place.
            if (e.mCode != -101) {
                return error(e.mCode, e.getMessage());
            }
        } catch (HttpException | IOException e) {
            LogUtils.printExceptionStackTrace(e);
            return null;
        }
        // The checker is stopped before the stored session is removed.
        CheckThreadBase.stopChecking();
        if (account) {
            SdkBootstrap.loginState.loginoutUser(context);
        } else {
            SdkBootstrap.loginState.loginoutTourist(context);
        }
        return result();
    }

    public String exit() {
        // Stops the session checker only; the stored session stays, so isLogin still reports a
        // login afterwards.
        CheckThreadBase.stopChecking();
        return result();
    }
}
