/*
 * A mutable holder for four string ids of a login. Each field stays null until its setter runs.
 * DataCollect.dCInit reads all four: it records three as values and passes uid to CollectApi.
 */
package com.valrelia.android.dc.domain.model;

/**
 * What the data-collection record of a login holds.
 */
public class DataParamsModel {
    private String merchant_id;
    private String app_id;
    private String server_id;
    private String uid;

    public String getMerchant_id() {
        return merchant_id;
    }

    public void setMerchant_id(String merchant_id) {
        this.merchant_id = merchant_id;
    }

    public String getApp_id() {
        return app_id;
    }

    public void setApp_id(String app_id) {
        this.app_id = app_id;
    }

    public String getServer_id() {
        return server_id;
    }

    public void setServer_id(String server_id) {
        this.server_id = server_id;
    }

    public String getUid() {
        return uid;
    }

    public void setUid(String uid) {
        this.uid = uid;
    }
}
