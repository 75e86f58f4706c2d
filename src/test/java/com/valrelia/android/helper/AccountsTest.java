/*
 * Drives the SDK's account flows the way the game does, through BSGameSdkCenter calls. Their
 * results arrive as named callbacks that GameScript.await collects. When a call shows the login or
 * register dialog, GameScript.answerDialog fills in the account and presses a button. The tests
 * cover register, login, login checks, user info and logout, login by a stored token, guest login,
 * wrong password and cancel, a session the server drops while the check thread runs, exit stopping
 * the check threads, and register with no network. Each test launches a fresh game in init and
 * stops it in stop.
 */
package com.valrelia.android.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;

import com.calravik.a3.BSGameSdkCenter;
import com.calravik.a3.GameScript;
import com.valrelia.android.SdkBootstrap;
import com.valrelia.android.ValreLia;
import com.valrelia.android.api.CheckThreadBase;
import com.valrelia.android.api.ThirdPartyCheckThread;
import com.valrelia.android.model.AccountStore;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AccountsTest {
    private GameScript game;

    @Before
    public void init() throws Exception {
        game = GameScript.launch();
        game.init();
    }

    @After
    public void stop() {
        game.stop();
    }

    /** The callback's message, which for a success is the SDK's JSON text. */
    private static JSONObject body(JSONObject message) throws Exception {
        // The success text is JSON held as a string under "message", so it is parsed a second
        // time. A plain-text message would make this throw JSONException.
        return new JSONObject(message.getString("message"));
    }

    /**
     * Starts the SDK login, answers its dialog with the account, password and button, then waits
     * for the Login callback. In these tests, positive logs in, neutral logs in as a guest and
     * negative cancels.
     */
    private JSONObject login(String account, String password, int button) throws Exception {
        BSGameSdkCenter.login();
        game.answerDialog(account, password, button);
        return game.await("Login");
    }

    @Test
    public void registerLoginCheckUserInfoAndLogoutAsTheGameCallsThem() throws Exception {
        BSGameSdkCenter.register();
        game.answerDialog("carol", "c4rol", AlertDialog.BUTTON_POSITIVE);
        JSONObject register = game.await("Register");
        assertEquals(10010, register.getInt("code"));
        String uid = body(register).getString("uid");
        assertEquals("carol", game.server.user(uid).get("username"));

        // before and after bracket the login, so the lastLoginTime read later must fall inside
        // that window.
        long before = System.currentTimeMillis();
        JSONObject login = login("carol", "c4rol", AlertDialog.BUTTON_POSITIVE);
        long after = System.currentTimeMillis();
        assertEquals(10010, login.getInt("code"));
        assertEquals(uid, body(login).getString("uid"));
        assertEquals("carol", body(login).getString("nickname"));
        String token = body(login).getString("access_token");
        assertEquals(32, token.length());
        // The SDK keeps the logged-in account in the demouser preferences. Logout later clears uid
        // there.
        SharedPreferences demouser = game.activity.getSharedPreferences("demouser", Context.MODE_PRIVATE);
        assertEquals("carol", demouser.getString("username", null));
        assertEquals(uid, demouser.getString("uid", null));

        BSGameSdkCenter.checkLogin();
        assertTrue(game.await("IsLogin").getBoolean("value"));
        BSGameSdkCenter.getUserInfo();
        JSONObject info = body(game.await("GetUserInfo"));
        assertEquals(uid, info.getString("uid"));
        assertEquals(token, info.getString("access_token"));
        assertLoggedInBetween(before, after, info);

        BSGameSdkCenter.logout();
        assertEquals("You have logged out.", game.await("Logout").getString("message"));
        assertEquals(null, demouser.getString("uid", null));
        BSGameSdkCenter.checkLogin();
        assertFalse(game.await("IsLogin").getBoolean("value"));
        // The server ended the session too.
        BSGameSdkCenter.getUserInfo();
        // -101 after logout shows that the token was also dropped on the server, not just
        // forgotten locally.
        assertEquals(-101, game.await("GetUserInfo").getInt("code"));
    }

    @Test
    public void aStoredSessionLogsInByTokenWithoutTheDialog() throws Exception {
        game.server.addAccount("dave", "d4ve");
        String uid = body(login("dave", "d4ve", AlertDialog.BUTTON_POSITIVE)).getString("uid");

        // No dialog is answered here, so a Login callback with the same uid must come from the
        // stored session.
        BSGameSdkCenter.login();
        JSONObject again = game.await("Login");
        assertEquals(10010, again.getInt("code"));
        assertEquals(uid, body(again).getString("uid"));

        // A session the server no longer knows asks for the account again.
        game.server.expireTokens(uid);
        // This call only completes because the dialog is answered again after the tokens expired.
        assertEquals(uid, body(login("dave", "d4ve", AlertDialog.BUTTON_POSITIVE)).getString("uid"));
    }

    private static void assertLoggedInBetween(long before, long after, JSONObject info) throws Exception {
        // lastLoginTime is a decimal string of epoch milliseconds, since it is compared with
        // System.currentTimeMillis; parseLong throws NumberFormatException on anything else.
        long lastLogin = Long.parseLong(info.getString("lastLoginTime"));
        assertTrue(before <= lastLogin && lastLogin <= after);
    }

    @Test
    public void guestLogin() throws Exception {
        long before = System.currentTimeMillis();
        JSONObject login = login("", "", AlertDialog.BUTTON_NEUTRAL);
        long after = System.currentTimeMillis();
        assertEquals(10010, login.getInt("code"));
        String uid = body(login).getString("uid");
        // A guest's nickname is "guest_" followed by its uid, so uid 42 gives guest_42. The server
        // keeps no username for it.
        assertEquals("guest_" + uid, body(login).getString("nickname"));
        assertEquals("", game.server.user(uid).get("username"));
        // A guest counts as a tourist login and not as an account login, yet IsLogin below still
        // reports true.
        assertTrue(SdkBootstrap.LoginState.checkIsTouristLogined(game.activity));
        assertFalse(SdkBootstrap.LoginState.checkIsLogined(game.activity));
        BSGameSdkCenter.checkLogin();
        assertTrue(game.await("IsLogin").getBoolean("value"));
        BSGameSdkCenter.getUserInfo();
        JSONObject info = body(game.await("GetUserInfo"));
        assertEquals(uid, info.getString("uid"));
        assertLoggedInBetween(before, after, info);
    }

    @Test
    public void aWrongPasswordOrCancelEndsInTheLoginFailure() throws Exception {
        game.server.addAccount("erin", "right");
        JSONObject wrong = login("erin", "wrong", AlertDialog.BUTTON_POSITIVE);
        assertEquals(-629, wrong.getInt("code"));
        assertEquals("account or password is wrong", wrong.getString("message"));
        assertFalse(SdkBootstrap.LoginState.checkIsLogined(game.activity));

        JSONObject cancelled = login("erin", "right", AlertDialog.BUTTON_NEGATIVE);
        // Pressing cancel ends the login with code -1, and no session is left behind.
        assertEquals(-1, cancelled.getInt("code"));
        BSGameSdkCenter.checkLogin();
        assertFalse(game.await("IsLogin").getBoolean("value"));
    }

    @Test
    public void aRefusedSessionCheckEndsInAccountInvalid() throws Exception {
        String uid = game.server.addAccount("frank", "fr4nk");
        login("frank", "fr4nk", AlertDialog.BUTTON_POSITIVE);
        // Logging in again by the stored token starts the token check.
        BSGameSdkCenter.login();
        game.await("Login");
        // The tokens expire only after the second Login callback, so the check thread has started
        // with a token the server now refuses.
        game.server.expireTokens(uid);
        // The check waits a minute before it asks the server; an interrupt cuts that short.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            // Only live ThirdPartyCheckThread instances are interrupted; threads of other types
            // are left alone.
            if (thread instanceof ThirdPartyCheckThread && thread.isAlive()) {
                thread.interrupt();
            }
        }
        JSONObject invalid = game.await("AccountInvalid");
        assertEquals(10010, invalid.getInt("code"));
        assertFalse(SdkBootstrap.LoginState.checkIsLogined(game.activity));
        // The stored user is cleared as well, not just the logged-in flag.
        assertEquals("", new AccountStore(game.activity).getUser().uid);
    }

    @Test
    public void exitStopsTheSessionCheck() throws Exception {
        game.server.addAccount("gus", "gu5");
        login("gus", "gu5", AlertDialog.BUTTON_POSITIVE);
        CountDownLatch exited = new CountDownLatch(1);
        ValreLia.getInstance().exit(exited::countDown);
        assertTrue(exited.await(10, TimeUnit.SECONDS));
        // The 100 ms pause lets the check threads leave their run methods, since the exit callback
        // can arrive before they have ended.
        Thread.sleep(100);
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread instanceof CheckThreadBase && thread.isAlive());
        }
    }

    @Test
    public void offlineRegisterShowsTheNetworkDialogAndFails() throws Exception {
        ConnectivityManager manager = (ConnectivityManager) game.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the SDK shows its network dialog instead of the register form.
        // Pressing that dialog's positive button ends the register with 2002.
        shadowOf(manager).setActiveNetworkInfo(null);
        BSGameSdkCenter.register();
        game.dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        JSONObject register = game.await("Register");
        assertEquals(2002, register.getInt("code"));
        assertEquals("No network connection.", register.getString("message"));
    }
}
