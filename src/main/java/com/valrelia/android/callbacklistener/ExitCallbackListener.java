/*
 * A single callback with no arguments, for the exit call.
 */
package com.valrelia.android.callbacklistener;

public interface ExitCallbackListener {
    void onExit();
}
