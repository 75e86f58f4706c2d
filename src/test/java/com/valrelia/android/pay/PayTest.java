/*
 * Runs the game's pay call end to end. Setup logs in a new account, reports a zone and waits until
 * the server has stored it. Each test then sets how MyCardSDK will answer and whether the pay
 * server has the payment, calls BSGameSdkCenter.pay with a JSON order and reads the Pay callback.
 * The codes checked are 10010 for paid, 1001 for unpaid, 1002 for cancelled, 4003 for a failed
 * verify and -1 for an order missing a key. MyCardPurchaseStore holds an order whose verify failed
 * until MyCardVerifyThread verifies it.
 */
package com.valrelia.android.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.calravik.a3.BSGameSdkCenter;
import com.calravik.a3.GameScript;
import com.valrelia.android.pay.model.MyCardPurchaseStore;

import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import tw.com.mycard.paymentsdk.MyCardSDK;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    private GameScript game;
    private String uid;

    @Before
    public void loginAndEnterZone() throws Exception {
        game = GameScript.launch();
        game.init();
        uid = game.server.addAccount("hana", "h4na");
        game.login("hana", "h4na");
        BSGameSdkCenter.notifyZone("z-1", "Zone One", "Hana", "r-1");
        long end = System.currentTimeMillis() + 10000;
        // Tests start only once the server shows the zone, or after 10 seconds, polling every 20
        // ms.
        while (game.server.user(uid).get("zone_id") == null && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
    }

    @After
    public void stop() {
        game.stop();
    }

    /**
     * total_fee 150 and game_money 1500 are sent as numbers; the pay result gives them back as the
     * strings "150" and "1500".
     */
    private JSONObject order(String outTradeNo) throws Exception {
        return new JSONObject().put("uid", uid).put("username", "hana").put("role", "r-1")
                .put("serverId", GameScript.SERVER_ID).put("total_fee", 150).put("game_money", 1500)
                .put("out_trade_no", outTradeNo).put("subject", "1500 gems").put("body", "gem pack")
                .put("extension_info", "x").put("notify_url", "").put("order_sign", "");
    }

    private JSONObject pay(JSONObject order) throws Exception {
        BSGameSdkCenter.pay(order.toString());
        return game.await("Pay");
    }

    @Test
    public void paysWhenMyCardAndThePayServerBothSayPaid() throws Exception {
        // Both sides must report the trade as paid, MyCard through answerPaid and the pay server
        // through markPaid, for the pay to succeed.
        MyCardSDK.answerPaid("FT-100");
        game.server.markPaid("FT-100");
        JSONObject pay = pay(order("A-1"));
        assertEquals(10010, pay.getInt("code"));
        JSONObject paid = new JSONObject(pay.getString("message"));
        assertTrue(paid.getString("bs_trade_no").startsWith("MC"));
        assertEquals("A-1", paid.getString("out_trade_no"));
        assertEquals("150", paid.getString("total_fee"));
        assertEquals("1500", paid.getString("game_money"));
        // A verified order leaves nothing pending in the store.
        assertEquals(0, new MyCardPurchaseStore(game.activity).getPurchaseList().size());
    }

    @Test
    public void unpaidCancelledOrUnverifiedEndInThePayFailure() throws Exception {
        // With no MyCard answer set, the pay ends unpaid with 1001, and the message still carries
        // out_trade_no.
        JSONObject unpaid = pay(order("A-2"));
        assertEquals(1001, unpaid.getInt("code"));
        assertEquals("A-2", new JSONObject(unpaid.getString("message")).getString("out_trade_no"));

        MyCardSDK.answerCancelled();
        assertEquals(1002, pay(order("A-3")).getInt("code"));

        // MyCard says paid, but the pay server has no payment for the trade.
        MyCardSDK.answerPaid("FT-200");
        assertEquals(4003, pay(order("A-4")).getInt("code"));
        // When the server refuses the payment, the 4003 leaves nothing pending, unlike the
        // server-down case in the next test.
        assertEquals(0, new MyCardPurchaseStore(game.activity).getPurchaseList().size());
    }

    @Test
    public void anOrderWhoseVerifyFailedIsKeptAndVerifiedLater() throws Exception {
        MyCardSDK.answerPaid("FT-300");
        game.server.markPaid("FT-300");
        BSGameSdkCenter.pay(order("A-6").toString());
        // The order is made; MyCard's screen waits on the main thread. Then the server goes down.
        long made = System.currentTimeMillis() + 10000;
        // The main looper stops being idle once work is queued on it. The loop waits for that, for
        // up to 10 seconds, so the server goes down after the order exists and before it is
        // verified.
        while (shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < made) {
            Thread.sleep(10);
        }
        game.server.setDown(true);
        assertEquals(4003, game.await("Pay").getInt("code"));
        MyCardPurchaseStore store = new MyCardPurchaseStore(game.activity);
        // With the server down, the failed verify keeps the order, with its trade sequence FT-300,
        // for a later retry.
        assertEquals("FT-300", store.getPurchaseList().get(0).getFacTradeSeq());

        game.server.setDown(false);
        // The retry thread waits a minute between tries; an interrupt cuts the wait short.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof MyCardVerifyThread) {
                thread.interrupt();
            }
        }
        long end = System.currentTimeMillis() + 10000;
        // Polls every 20 ms, for up to 10 seconds, until the retry has verified the order and
        // removed it.
        while (!store.getPurchaseList().isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(0, store.getPurchaseList().size());
    }

    @Test
    public void aPayJsonMissingAKeyEndsInAPayFailureAndNoOrder() throws Exception {
        JSONObject order = order("A-5");
        order.remove("order_sign");
        JSONObject failed = pay(order);
        assertEquals(-1, failed.getInt("code"));
        assertTrue(new JSONObject(failed.getString("message")).getString("message").contains("order_sign"));
        for (Map<String, String> event : game.server.events()) {
            // No user_start_pay event reached the server, so the missing key was caught before the
            // pay was started.
            assertTrue(!"user_start_pay".equals(event.get("event")));
        }
    }
}
