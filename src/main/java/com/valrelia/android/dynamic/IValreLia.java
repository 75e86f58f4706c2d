/*
 * The calls a game makes into the SDK. Most of them report back through the listener passed in.
 * setAccountListener registers a listener for a session that becomes invalid, and createRole takes
 * no listener at all.
 */
package com.valrelia.android.dynamic;

import com.valrelia.android.callbacklistener.AccountCallBackListener;
import com.valrelia.android.callbacklistener.CallbackListener;
import com.valrelia.android.callbacklistener.ExitCallbackListener;
import com.valrelia.android.callbacklistener.OrderCallbackListener;

/**
 * The calls the SDK offers a game.
 */
public interface IValreLia {
    void register(CallbackListener listener);

    void login(CallbackListener listener);

    void setAccountListener(AccountCallBackListener callback);

    /**
     * OrderHelper.createOrder takes the same first eleven arguments. It sends price as total_fee
     * and count as game_money, and returns the order number that becomes bs_trade_no.
     */
    void pay(String orderSign, String itemId, String itemName, String itemInfo, int price, int count,
             String appOrderId, String callbackInfo, String extra, String notifyUrl,
             String additionalInfo, OrderCallbackListener orderListener);

    void isLogin(CallbackListener listener);

    void getUserInfo(CallbackListener listener);

    void logout(CallbackListener listener);

    void exit(ExitCallbackListener listener);

    void createRole(String roleId, String roleName);
}
