/*
 * Outcome of one MyCardPayManager.verifyOrder call: its state, a message, and the raw verifyTrade
 * return code.
 */
package com.valrelia.android.pay.model;

public class PayResult {

    public PayResult(int state, String message, int resultCode) {
        this.state = state;
        this.message = message;
        this.resultCode = resultCode;
    }
    public int state;
    public String message;
    public int resultCode;
}
