package com.valrelia.android.callbacklistener;

/**
 * Result of a pay call. The first argument is always the game's own order number.
 */
public interface OrderCallbackListener {
    void onSuccess(String trade_no, String bs_trade_no);

    void onFailed(String trade_no, ValreLiaError error);

    void onError(String trade_no, ValreLiaError error);
}
