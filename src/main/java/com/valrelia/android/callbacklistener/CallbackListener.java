package com.valrelia.android.callbacklistener;

import android.os.Bundle;

/**
 * Result of an account call: onSuccess with the call's values, onFailed with the server's code,
 * onError for a request that could not be completed.
 */
public interface CallbackListener {
    void onSuccess(Bundle values);

    void onFailed(ValreLiaError error);

    void onError(ValreLiaError error);
}
