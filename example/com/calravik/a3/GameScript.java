package com.calravik.a3;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;
import com.valrelia.android.api.ApiConfig;
import com.valrelia.android.api.CalravikApiClient;
import com.valrelia.android.api.CheckThreadBase;
import com.valrelia.android.helper.OrderHelper;
import com.valrelia.android.model.Constants;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import jp.co.telsavik.mankai.AndroidBattery;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.SdkServer;

/**
 * Plays the Unity game's part, which can't run here: MainActivity starts under Robolectric, the
 * stand-in server plays the SDK's servers, and the game's calls go to BSGameSdkCenter and
 * AndroidBattery as its scripts make them. Each message that reaches the game is printed.
 * Run with: mvn -q test -Dtest=GameScript [-Daccount=NAME -Dpassword=PWD -Dpay='{...}']
 */
@RunWith(RobolectricTestRunner.class)
public class GameScript {
    public static final String MERCHANT_ID = "1";
    public static final String APP_ID = "1001";
    public static final String SERVER_ID = "10";
    public static final String APP_KEY = "a3-demo-app-key";
    /** The action of the intent that asks the system for permissions. */
    static final String REQUEST_PERMISSIONS = "android.content.pm.action.REQUEST_PERMISSIONS";

    public SdkServer server;
    public MainActivity activity;
    private int read;
    private AlertDialog answered;

    /**
     * Starts as a new process would: the stand-in server, MainActivity, and the config files
     * that name the server, written before the SDK is built.
     */
    public static GameScript launch() throws Exception {
        forgetLastProcess();
        GameScript game = new GameScript();
        game.server = new SdkServer(APP_KEY);
        String url = game.server.start();
        game.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A first launch asks for the permissions, and the player allows them all.
        answerPermissions(game.activity, PackageManager.PERMISSION_GRANTED);
        // The host starts what MainActivity asked for: the game's activity.
        Robolectric.buildActivity(UnityActivity.class, shadowOf(game.activity).getNextStartedActivity()).setup();
        write(game.activity, "bsgamesdk-config.ini",
                "{\"config_login_http\":\"" + url + "\",\"config_gameinfoc\":\"" + url + "\",\"http_list\":\"" + url + "\"}");
        write(game.activity, "bsgamesdk-pay-config.ini", "{\"config_pay_http\":\"" + url + "\"}");
        return game;
    }

    /** Answers MainActivity's permission request as the system does, through its result. */
    public static void answerPermissions(MainActivity activity, int grant) {
        Intent request = shadowOf(activity).getNextStartedActivity();
        assertEquals(REQUEST_PERMISSIONS, request.getAction());
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        Arrays.fill(results, grant);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
    }

    private static void write(Context context, String file, String content) throws Exception {
        try (FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The SDK's singletons live as long as the process; tests share one JVM. */
    private static void forgetLastProcess() throws Exception {
        CheckThreadBase.stopChecking();
        for (String[] f : new String[][]{{"com.valrelia.android.ValreLia", "instance"},
                {"com.valrelia.android.api.ApiConfig", "instance"}, {"com.calravik.a3.BSGameSdkCenter", "context"}}) {
            Field field = Class.forName(f[0]).getDeclaredField(f[1]);
            field.setAccessible(true);
            field.set(null, null);
        }
        Field configLoaded = ApiConfig.class.getDeclaredField("configLoaded");
        configLoaded.setAccessible(true);
        configLoaded.set(null, false);
        ApiConfig.payConfigLoaded = false;
        CalravikApiClient.sdkConfig = ApiConfig.getInstance();
        Constants.zoneId = Constants.zoneName = Constants.roleId = Constants.roleName = "";
        OrderHelper.payHandler = null;
        UnityPlayer.messages.clear();
    }

    public void stop() {
        CheckThreadBase.stopChecking();
        server.stop();
    }

    /** Runs the main looper once. */
    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper until the next message for that method reaches the game, and gives
     * its JSON.
     */
    public JSONObject await(String method) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            synchronized (UnityPlayer.messages) {
                for (int i = read; i < UnityPlayer.messages.size(); i++) {
                    String[] m = UnityPlayer.messages.get(i);
                    if (m[1].equals(method)) {
                        read = i + 1;
                        return new JSONObject(m[2]);
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + method + " message reached the game");
    }

    /** BSGameSdkCenter.init as the game calls it, with this run's ids; gives the Init message. */
    public JSONObject init() throws Exception {
        BSGameSdkCenter.init(Boolean.parseBoolean(arg("debug", "true")), MERCHANT_ID, APP_ID, SERVER_ID, APP_KEY);
        return await("Init");
    }

    /** BSGameSdkCenter.login with the account typed into the SDK's dialog; gives the Login message. */
    public JSONObject login(String account, String password) throws Exception {
        BSGameSdkCenter.login();
        answerDialog(account, password, AlertDialog.BUTTON_POSITIVE);
        return await("Login");
    }

    /** Waits for the SDK's next account dialog. */
    public AlertDialog dialog() throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            idle();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            if (dialog != null && dialog != answered && dialog.isShowing()) {
                answered = dialog;
                return dialog;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no dialog was shown");
    }

    /** Types the account and password into the next dialog as a player would, and presses button. */
    public void answerDialog(String account, String password, int button) throws Exception {
        AlertDialog dialog = dialog();
        ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
        ((EditText) fields.getChildAt(0)).setText(account);
        ((EditText) fields.getChildAt(1)).setText(password);
        dialog.getButton(button).performClick();
        idle();
    }

    private static String arg(String name, String fallback) {
        String value = System.getProperty(name);
        return value == null || value.isEmpty() ? fallback : value;
    }

    private static void show(String what, Object value) {
        System.out.println("game reads " + what + ": " + value);
    }

    @Test
    public void play() throws Exception {
        String account = arg("account", "player1");
        String password = arg("password", "secret-1");
        GameScript game = launch();
        try {
            game.play(account, password);
        } finally {
            game.stop();
        }
    }

    private void play(String account, String password) throws Exception {
        System.out.println("stand-in server: " + server.url());
        init();
        BSGameSdkCenter.register();
        answerDialog(account, password, AlertDialog.BUTTON_POSITIVE);
        await("Register");
        String uid = new JSONObject(login(account, password).getString("message")).getString("uid");
        BSGameSdkCenter.checkLogin();
        await("IsLogin");
        BSGameSdkCenter.getUserInfo();
        await("GetUserInfo");

        BSGameSdkCenter.createRole("role-1", "Knight");
        BSGameSdkCenter.notifyZone("zone-1", "Zone One", "Knight", "role-1");
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end && !server.user(uid).containsKey("zone_id")) {
            Thread.sleep(20);
        }
        show("what the server keeps for " + uid, server.user(uid));

        String pay = arg("pay", new JSONObject().put("uid", uid).put("username", account).put("role", "role-1")
                .put("serverId", SERVER_ID).put("total_fee", 150).put("game_money", 1500)
                .put("out_trade_no", "A3-" + System.currentTimeMillis()).put("subject", "1500 gems")
                .put("body", "gem pack").put("extension_info", "").put("notify_url", "").put("order_sign", "").toString());
        System.out.println("game pays " + pay + " (MyCard's stand-in answers unpaid)");
        BSGameSdkCenter.pay(pay);
        await("Pay");

        BSGameSdkCenter.trackEvent("level_up", "level", "2", "class", "knight");
        BSGameSdkCenter.showToast("welcome, " + account);
        idle();
        show("toast", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        show("channel", BSGameSdkCenter.channel());

        Intent battery = new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_LEVEL, 64);
        activity.sendStickyBroadcast(battery);
        AndroidBattery androidBattery = new AndroidBattery();
        show("BatteryState", androidBattery.BatteryState());
        show("BatteryPercent", androidBattery.BatteryPercent());

        BSGameSdkCenter.logout();
        await("Logout");
        BSGameSdkCenter.checkLogin();
        await("IsLogin");
    }
}
