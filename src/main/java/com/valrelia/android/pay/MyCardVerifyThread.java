/*
 * Retries server verification of one stored MyCard order in the background. run first polls every
 * 500 ms until the pay configuration is loaded. It then makes up to five verifyTrade attempts,
 * each preceded by a one-minute sleep. The order is removed from MyCardPurchaseStore only when a
 * call returns; otherwise it stays stored for a later resumePendingOrders.
 */
package com.valrelia.android.pay;

import android.content.Context;
import android.os.SystemClock;

import com.valrelia.android.api.ApiConfig;
import com.valrelia.android.api.CollectApi;
import com.valrelia.android.api.ValreLiaExceptionCode;
import com.valrelia.android.api.AuthClient;
import com.valrelia.android.pay.model.MyCardOrder;
import com.valrelia.android.pay.model.MyCardPurchaseStore;
import com.valrelia.android.utils.LogUtils;

import java.io.IOException;

import org.apache.http.HttpException;

public class MyCardVerifyThread extends Thread {
    private Context context;
    private MyCardOrder order;
    private MyCardPurchaseStore mPurchaseStore;
    private boolean loop = true;

    public MyCardVerifyThread(MyCardOrder order, Context context) {
        this.context = context;
        this.order = order;
        mPurchaseStore = new MyCardPurchaseStore(context);
    }

    @Override
    public void run() {
        if (order == null) return;
        LogUtils.d(order.getOrder_no() + " run");
        while (!ApiConfig.payConfigLoaded) { // wait until the pay configuration is loaded
            SystemClock.sleep(500);
        }
        LogUtils.d("MyCardVerifyThread", "run: finish sleep");

        // Setting loop to false at i == 4 still lets that pass run, so repeated retryable failures
        // give five attempts, i = 0 to 4.
        for (int i = 0; loop; i++) {
            if(i==4){
                loop = false;
            }
            LogUtils.d("MyCardVerifyThread", "for: i=" + i);
            try {
                Thread.sleep(60 * 1000 );// wait one minute between attempts
            } catch (InterruptedException e) {
                LogUtils.printExceptionStackTrace(e);
            }
            try {
                int code = AuthClient.verifyTrade(context, order.getUid(),order.getFacTradeSeq());
                // Any returned code, including a rejection, ends retrying and clears the stored
                // order.
                loop = false;
                LogUtils.e("MyCardVerifyThread","run: loop-->"+loop);
                if (!loop) {
                    mPurchaseStore.removePurchase(order);
                }
                CollectApi collectApi = new CollectApi(context, order.getUid());
                collectApi.reportVerifyEvent(order.getOrder_no(), order.getFacTradeSeq(), 4004, "verify_retry_finished", code, "", "mycard");
            } catch (ValreLiaExceptionCode valreLiaExceptionCode) {
                // Exception code -10001 keeps the loop retrying; any other code stops it without
                // removing the order.
                if(valreLiaExceptionCode.mCode!=-10001){
                    loop = false;
                }

                LogUtils.printExceptionStackTrace(valreLiaExceptionCode);
                CollectApi collectApi = new CollectApi(context, order.getUid());
                collectApi.reportVerifyEvent(order.getOrder_no(), order.getFacTradeSeq(), 4005, "verify_retry_has_exception", -9999, ValreLiaExceptionCode.getErrorMessage(valreLiaExceptionCode), "mycard");

            }catch (IOException e) {
                // I/O, HTTP and any other failures are logged and retried until the attempt limit
                // is reached.
                LogUtils.printExceptionStackTrace(e);
            } catch (HttpException e) {
                LogUtils.printExceptionStackTrace(e);
            }catch(Throwable throwable){
                LogUtils.printThrowableStackTrace(throwable);
            }
        }
    }
}
