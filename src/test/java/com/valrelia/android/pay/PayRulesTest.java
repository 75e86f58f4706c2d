/*
 * Checks two MyCard pay rules without a server. MyCardPurchaseStore keeps one pending order per
 * order number, comparing numbers without regard to case. It drops orders that have no trade
 * sequence and keeps its list where a second store on the same activity reads it. MyCardPayHandler
 * turns activity results into callback calls carrying a level, a pay state and a message.
 */
package com.valrelia.android.pay;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;

import com.valrelia.android.pay.impl.MyCardPayHandler;
import com.valrelia.android.pay.model.MyCardOrder;
import com.valrelia.android.pay.model.MyCardPurchaseStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tw.com.mycard.paymentsdk.baseLib.Config;

/** The rules pending orders are kept by, and MyCard's answers read by. */
@RunWith(RobolectricTestRunner.class)
public class PayRulesTest {

    /**
     * Builds an order with uid "1"; the trade sequence may be null, which the store test uses.
     */
    private static MyCardOrder order(String orderNo, String facTradeSeq) {
        MyCardOrder order = new MyCardOrder();
        order.setOrder_no(orderNo);
        order.setFacTradeSeq(facTradeSeq);
        order.setUid("1");
        return order;
    }

    @Test
    public void pendingOrdersAreKeptOncePerOrderNumberAndOnlyWithATradeSeq() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        MyCardPurchaseStore store = new MyCardPurchaseStore(activity);
        // Four saves leave two entries. mc1 and MC1 count once because order numbers compare
        // without case, MC2 is dropped for having no trade sequence, and MC3 is kept.
        store.savePurchase(order("mc1", "FT-1"));
        store.savePurchase(order("MC1", "FT-1"));
        store.savePurchase(order("MC2", null));
        store.savePurchase(order("MC3", "FT-3"));
        assertEquals(2, store.getPurchaseList().size());

        // Kept across the process: a new store reads the same list.
        new MyCardPurchaseStore(activity).removePurchase(order("Mc1", "x"));
        // The first store sees the second store's removal, so getPurchaseList reads the saved list
        // each time rather than a copy held by the store.
        List<MyCardOrder> left = store.getPurchaseList();
        assertEquals(1, left.size());
        assertEquals("FT-3", left.get(0).getFacTradeSeq());
    }

    @Test
    public void anUnreadableOrForeignResultIsAFailureOrACancel() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        final List<String> calls = new ArrayList<>();
        MyCardPayHandler handler = new MyCardPayHandler(activity, "1");
        // Each callback call is recorded as "level payState msg" so that the order of the three
        // outcomes can be compared at once.
        handler.startPay(order("MC9", null), (inventory, level, payState, msg, result, resultMsg, way) ->
                calls.add(level + " " + payState + " " + msg));

        // A result that is not JSON gives level 2, state 1001 and json_exception.
        handler.handleActivityResult(9999, Activity.RESULT_OK, new Intent().putExtra(Config.PaySDK_Result, "not json"));
        // returnCode 1 with payResult 0 parses but is not a payment, giving level 2, state 1001
        // and pay_failed.
        handler.handleActivityResult(9999, Activity.RESULT_OK,
                new Intent().putExtra(Config.PaySDK_Result, "{\"returnCode\":\"1\",\"payResult\":\"0\"}"));
        // Request code 1234, with no result extra, is treated as a user cancel: level 1, state
        // 1002.
        handler.handleActivityResult(1234, Activity.RESULT_OK, new Intent());
        assertEquals(List.of("2 1001 handleActivityResult:json_exception", "2 1001 handleActivityResult:pay_failed",
                "1 1002 handleActivityResult:user_cancel_pay"), calls);
    }
}
