/*
 * Sends a "dc_init" record through CollectApi for one login. The record carries the merchant, app
 * and server ids from a DataParamsModel, and CollectApi is built with that login's uid.
 */
package com.valrelia.android.dc;

import android.content.Context;

import com.valrelia.android.api.CollectApi;
import com.valrelia.android.dc.domain.model.DataParamsModel;

import java.util.HashMap;
import java.util.Map;

/**
 * The game's data collection, started again at each login with that login's ids.
 */
public class DataCollect {
    /**
     * A single instance, created eagerly when the class loads; getInstance always returns it.
     */
    private static final DataCollect instance = new DataCollect();

    public static DataCollect getInstance() {
        return instance;
    }

    public void dCInit(Context context, DataParamsModel params) {
        Map<String, String> values = new HashMap<>();
        values.put("merchant_id", params.getMerchant_id());
        values.put("app_id", params.getApp_id());
        values.put("server_id", params.getServer_id());
        // The uid goes to the CollectApi constructor and is not one of the recorded values. Any id
        // that was never set is put into the map as null.
        new CollectApi(context, params.getUid()).record("dc_init", values);
    }
}
