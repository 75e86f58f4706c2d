/*
 * Starts a MyCard SDK payment for an order and turns the activity result into a PayCallback call
 * and a reported pay event. startPay must run first, because it stores the order and callback that
 * handleActivityResult uses. A paid result sets the order's facTradeSeq and hands the order to
 * MyCardPayManager.verifyOrderAsync, which makes the final callback later.
 */
package com.valrelia.android.pay.impl;

import android.app.Activity;
import android.content.Intent;

import com.valrelia.android.api.CollectApi;
import com.valrelia.android.pay.MyCardPayManager;
import com.valrelia.android.pay.interfaces.PayCallback;
import com.valrelia.android.pay.model.MyCardOrder;
import com.valrelia.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import tw.com.mycard.paymentsdk.MyCardSDK;
import tw.com.mycard.paymentsdk.baseLib.Config;

public class MyCardPayHandler {
    private Activity activity;
    private PayCallback callback;

    private MyCardOrder order;
    private String uid;

    public MyCardPayHandler(Activity activity,String uid) {
        this.activity = activity;
        this.uid = uid;
    }

    /**
     * This needs MyCardPayManager.resumePendingOrders to have run, because instance() is null
     * before then.
     */
    private void completeTrade(String facTradeSeq) {
        order.setFacTradeSeq(facTradeSeq);
        MyCardPayManager.instance().verifyOrderAsync(order, callback);
    }

    public void startPay(MyCardOrder order,PayCallback payCallback){
        this.order = order;
        this.callback = payCallback;
        // Launches the SDK payment activity with the order's auth code; handleActivityResult
        // expects its result under request code 9999.
        new MyCardSDK(activity).StartPayActivityForResult(false, order.getAuth_code(),"yes","yes");
    }

    /**
     * Handles the result of the MyCard pay activity.
     *
     * @return always true
     */
    public boolean handleActivityResult(int requestCode, int resultCode,
                                     Intent data) {
        LogUtils.d("requestCode:" + requestCode + "\n");
        CollectApi collectApi = new CollectApi(activity, uid);
        // Only request code 9999 with result data is parsed; anything else, including a null
        // Intent, is treated as a user cancel.
        if (requestCode == 9999 && data != null) {
            try {
                JSONObject resultJsonObject = new JSONObject(data.getStringExtra(Config.PaySDK_Result));
                LogUtils.d("result:" + resultJsonObject.toString());
                // optInt yields 0 for a missing key, so a result without returnCode or payResult
                // falls to the failure branch. returnCode 1 together with payResult 3 is the only
                // combination taken as paid.
                int returnCode = resultJsonObject.optInt("returnCode");
                int payResult = resultJsonObject.optInt("payResult");

                if ((returnCode == 1 ) && payResult == 3) {
                    String facTradeSeq = resultJsonObject.optString("facTradeSeq");
                    // Verification starts before the pay event is reported. The callback is not
                    // called here but later, by verifyOrderAsync.
                    completeTrade(facTradeSeq);
                    collectApi.reportPayEvent(order.getOrder_no(), facTradeSeq, 1000, "handleActivityResult:user_has_paid_money", returnCode, "", "mycard");

                } else {
                    // Falls back to "mycard-fail" when returnMsg is absent; this message is also
                    // the only inventory entry.
                    String errorMsg = resultJsonObject.optString("returnMsg", "mycard-fail");
                    String tradeSeq = resultJsonObject.optString("facTradeSeq");
                    List<String> purchaseDataList = new ArrayList<String>();
                    purchaseDataList.add(errorMsg);
                    callback.onCallBack(purchaseDataList, 2, 1001, "handleActivityResult:pay_failed", -9999, errorMsg, "mycard");
                    collectApi.reportPayEvent(order.getOrder_no(), tradeSeq, 1001, "handleActivityResult:pay_failed", -9999, errorMsg, "mycard");
                }

                return true;
            } catch (JSONException e) {
                LogUtils.printExceptionStackTrace(e);
                List<String> purchaseDataList = new ArrayList<String>();
                callback.onCallBack(purchaseDataList, 2, 1001, "handleActivityResult:json_exception", -9999, e.getMessage(), "mycard");
                // No trade sequence is known after a parse failure, so null is reported.
                collectApi.reportPayEvent(order.getOrder_no(), null, 1001, "handleActivityResult:json_exception", -9999, e.getMessage(), "mycard");
                return true;
            } catch (Throwable throwable) {
                List<String> purchaseDataList = new ArrayList<String>();

                callback.onCallBack(purchaseDataList, 2, 1001, "handleActivityResult:other_exception", -9999, throwable.getMessage(), "mycard");
                LogUtils.printThrowableStackTrace(throwable);
                return true;
            }
        } else  {
            LogUtils.d("Mycard cancel");
            // These null checks let a result arrive before startPay was called on this handler.
            if (callback != null) {
                List<String> purchaseDataList = new ArrayList<String>();
                callback.onCallBack(purchaseDataList, 1, 1002, "handleActivityResult:user_cancel_pay", -9999, "", "mycard");
            }
            if (collectApi != null && order != null) {
                collectApi.reportPayEvent(order.getOrder_no(), null, 1002, "handleActivityResult:user_cancel_pay", -9999, "", "mycard");
            }
            return true;
        }
    }
}
