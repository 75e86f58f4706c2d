package com.valrelia.android.callbacklistener;

/**
 * Told when a session check finds the logged-in account no longer valid.
 */
public interface AccountCallBackListener {
    void onAccountInvalid();
}
