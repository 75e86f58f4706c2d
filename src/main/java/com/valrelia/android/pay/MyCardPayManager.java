/*
 * Verifies MyCard payments with the server and keeps unconfirmed orders so they can be checked
 * again. verifyOrderAsync stores the order in MyCardPurchaseStore, calls verifyOrder up to twice
 * on a background thread, and reports to the PayCallback on the main thread. An order that is
 * still undecided stays stored and is handed to a MyCardVerifyThread for further retries.
 * resumePendingOrders is the only place the shared instance is set, so it must run before
 * instance() is used, and it also restarts retries for every stored order.
 */
package com.valrelia.android.pay;

import android.content.Context;
import android.os.AsyncTask;

import com.valrelia.android.api.CollectApi;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.api.AuthClient;
import com.valrelia.android.pay.interfaces.PayCallback;
import com.valrelia.android.pay.model.MyCardOrder;
import com.valrelia.android.pay.model.MyCardPurchaseStore;
import com.valrelia.android.pay.model.PayResult;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpException;

public class MyCardPayManager {
    private static MyCardPayManager sMyCardPayManager;
    private Context context;
    private MyCardPurchaseStore mPurchaseStore;

    public MyCardPayManager(Context context) {
        this.context = context;
        mPurchaseStore = new MyCardPurchaseStore(context);
    }


    public static MyCardPayManager instance() {
        return sMyCardPayManager;
    }



    /**
     * A return of 1 gives state 0 and any other code gives state 1. Only the three caught
     * exception types give state 2; in that case code stays 0 and the message is replaced by the
     * exception's message.
     */
    private PayResult verifyOrder(final MyCardOrder purchase) {
        String message = "OK";
        int code = 0;
        // state: 0 verified, 1 rejected, 2 undecided (the request failed)
        int state = 2;

        try {
            code = AuthClient.verifyTrade(context, purchase.getUid(),purchase.getFacTradeSeq());
            if(code == 1){
                state = 0;
            } else {
                state = 1;
            }
        } catch (ValreLiaExceptionCode e) {
            state = 2;
            LogUtils.printExceptionStackTrace(e);
            message = e.getMessage();
        } catch (HttpException e) {
            state = 2;
            LogUtils.printExceptionStackTrace(e);
            message = e.getMessage();
        } catch (IOException e) {
            state = 2;
            LogUtils.printExceptionStackTrace(e);
            message = e.getMessage();
        }
        return new PayResult(state, message,code);
    }



    public void verifyOrderAsync(final MyCardOrder orderInfo, final PayCallback callback) {
        // A null order returns without calling the callback.
        if (orderInfo == null) return;
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // The order is saved before any network call so it is still stored, and found by
                // resumePendingOrders, if verification never finishes.
                mPurchaseStore.savePurchase(orderInfo);
                PayResult payResult = verifyOrder(orderInfo);
                if (payResult.state == 2) {
                    payResult = verifyOrder(orderInfo);
                }
                // Still undecided: keep retrying in a background thread.
                if(payResult.state == 2 ){
                    // The order stays stored here; the thread removes it once a verifyTrade call
                    // returns.
                    new MyCardVerifyThread(orderInfo,context).start();
                } else {
                    mPurchaseStore.removePurchase(orderInfo);
                }
                return payResult;
            }

            @Override
            protected void onPostExecute(Object o) {
                PayResult result = (PayResult) o;
                CollectApi collectApi = new CollectApi(context, orderInfo.getUid());
                // Only state 0 reports success. States 1 and 2 both reach the caller as a level 2
                // failure carrying the state, even while a retry thread continues for state 2.
                if (0 == result.state) {
                    List<String> inventory = new ArrayList<String>();
                    collectApi.reportVerifyEvent(orderInfo.getOrder_no(), orderInfo.getFacTradeSeq(), 4000, "verify_succeed", result.state, result.message, "mycard");
                    callback.onCallBack(inventory, 0, 4001, "verify_succeed", -9999, "", "mycard");
                } else {
                    List<String> inventory = new ArrayList<String>();
                    inventory.add("mycard-notify-fail");
                    collectApi.reportVerifyEvent(orderInfo.getOrder_no(), orderInfo.getFacTradeSeq(), 4002, "verify_failed", result.state, result.message, "mycard");
                    callback.onCallBack(inventory, 2, 4003, "verify_failed", result.state,  result.message ,"mycard");
                }
            }



        }.execute("");
    }

    /**
     * Registers this instance and restarts verification
     * of the purchases kept in the purchase storage.
     */
    public void resumePendingOrders() {
        // From here on, instance() returns this object; MyCardPayHandler.completeTrade depends on
        // that.
        sMyCardPayManager = this;

        List<MyCardOrder> purchaseList = mPurchaseStore.getPurchaseList();
        if (purchaseList == null) return;
        for (MyCardOrder purchase : purchaseList) {
            new MyCardVerifyThread(purchase,context).start();
        }
    }
}
