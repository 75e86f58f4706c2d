/*
 * Runs one MyCard purchase synchronously and blocks the worker thread that calls it. It first
 * picks the account or tourist credentials and asks the pay server for an order through
 * buildOrderMyCard. It then starts MyCardPayHandler on the main thread and waits on a latch until
 * the PayCallback fires. The static payHandler is the state it shares with the activity that
 * receives MyCard's result. The answer is LoginHelper's result or error JSON, or null on network
 * failure or interruption.
 */
package com.valrelia.android.helper;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.valrelia.android.SdkBootstrap;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.model.AccountStore;
import com.valrelia.android.model.TouristStore;
import com.valrelia.android.model.UserParcelable;
import com.valrelia.android.model.TouristUserParceable;
import com.valrelia.android.pay.impl.MyCardPayHandler;
import com.valrelia.android.pay.interfaces.PayCallback;
import com.valrelia.android.pay.model.MyCardOrder;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import org.apache.http.HttpException;

/**
 * A MyCard order, run on a worker thread: the pay server makes the order, MyCard takes the
 * payment, and the answer is ValreLia's JSON text.
 */
public class OrderHelper {
    /** The pay in progress; the activity that started MyCard hands its result here. */
    public static MyCardPayHandler payHandler;
    /**
     * Must be an Activity, because it is cast when the MyCardPayHandler is built.
     */
    private final Context context;

    public OrderHelper(Context context) {
        this.context = context;
    }

    /**
     * The arguments are ValreLia.pay's; BSGameSdkCenter.pay fills them with uid, username, role,
     * serverId, total_fee, game_money, out_trade_no, subject, body, extension_info and currency.
     */
    public String createOrder(String orderSign, String itemId, String itemName, String itemInfo, int price, int count,
                              String appOrderId, String callbackInfo, String extra, String notifyUrl,
                              String additionalInfo) {
        String uid;
        String accessToken;
        // The account session wins. Otherwise the tourist store is used even if it is empty, and
        // its fields are then all empty.
        if (SdkBootstrap.LoginState.checkIsLogined(context)) {
            UserParcelable user = new AccountStore(context).getUser();
            uid = user.uid;
            accessToken = user.access_token;
        } else {
            TouristUserParceable tourist = new TouristStore(context).getUser();
            uid = tourist.uid;
            accessToken = tourist.access_token;
        }
        // The mapping is appOrderId to out_trade_no, price to total_fee, count to game_money,
        // callbackInfo to subject, extra to body, notifyUrl to extension_info, additionalInfo to
        // currency, and itemName to role_id. For example, price 300 and count 30 are sent as "300"
        // and "30".
        Map<String, String> fields = new HashMap<>();
        fields.put("out_trade_no", appOrderId);
        fields.put("total_fee", String.valueOf(price));
        fields.put("game_money", String.valueOf(count));
        fields.put("subject", callbackInfo);
        fields.put("body", extra);
        fields.put("extension_info", notifyUrl);
        fields.put("currency", additionalInfo);
        fields.put("role_id", itemName);
        final MyCardOrder order;
        try {
            order = SdkBootstrap.authClient.buildOrderMyCard(context, uid, accessToken, fields);
        } catch (ValreLiaExceptionCode e) {
            // If the server rejects the order, no payment starts and the code comes back as error
            // JSON.
            return LoginHelper.error(e.mCode, e.getMessage());
        } catch (HttpException | IOException e) {
            LogUtils.printExceptionStackTrace(e);
            return null;
        }

        // Holders for the callback's values, read after the latch opens, which makes them visible
        // to this thread.
        final int[] level = new int[1];
        final int[] payState = new int[1];
        final String[] message = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        final PayCallback callback = new PayCallback() {
            @Override
            public void onCallBack(List<String> inventory, int lvl, int pay_state, String msg,
                                   int federation_verify_result, String federation_verify_message, String way) {
                level[0] = lvl;
                payState[0] = pay_state;
                // msg "failed" with a verify message "bad" gives "failed: bad"; an empty or null
                // verify message leaves just msg.
                message[0] = TextUtils.isEmpty(federation_verify_message) ? msg : msg + ": " + federation_verify_message;
                done.countDown();
            }
        };
        final MyCardPayHandler handler = new MyCardPayHandler((Activity) context, uid);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // payHandler is set on the main thread before startPay, so the activity that
                // receives MyCard's result can find the handler.
                payHandler = handler;
                handler.startPay(order, callback);
            }
        });
        try {
            // There is no timeout; this thread waits until the callback runs.
            done.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            // Returns null without waiting for the payment's result.
            return null;
        }
        // Level 0 is success and returns the pay server's order number. Any other level reports
        // pay_state as the error code together with the joined message.
        if (level[0] == 0) {
            return LoginHelper.result("bs_trade_no", order.getOrder_no());
        }
        return LoginHelper.error(payState[0], message[0]);
    }
}
