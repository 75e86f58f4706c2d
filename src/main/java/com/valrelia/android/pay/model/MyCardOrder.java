/*
 * Serializable holder for one MyCard order, stored as part of the list that MyCardPurchaseStore
 * serializes.
 */
package com.valrelia.android.pay.model;

import java.io.Serializable;

public class MyCardOrder implements Serializable {
    private String orderNo;
    private String authCode;
    private String uid;
    /**
     * Null until MyCardPayHandler.completeTrade sets it from the payment result; savePurchase
     * skips orders where it is still null.
     */
    private String facTradeSeq;

    public String getAuth_code() {
        return authCode;
    }

    public String getFacTradeSeq() {
        return facTradeSeq;
    }

    public String getOrder_no() {
        return orderNo;
    }

    public String getUid() {
        return uid;
    }

    public void setAuth_code(String authCode) {
        this.authCode = authCode;
    }

    public void setFacTradeSeq(String facTradeSeq) {
        this.facTradeSeq = facTradeSeq;
    }

    public void setOrder_no(String orderNo) {
        this.orderNo = orderNo;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
