/*
 * Robolectric tests of the role, zone, login-record and pay events the SDK reports, run against
 * GameScript's test server. The account "gina" is logged in before each test. The calls complete
 * asynchronously, so the checks poll the server's stored users and events through waitFor. The
 * events helper filters the server's event log by its "event" field.
 */
package com.valrelia.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;


import com.calravik.a3.BSGameSdkCenter;
import com.calravik.a3.GameScript;
import com.valrelia.android.model.Constants;
import com.valrelia.android.utils.PreferenceUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CollectTest {
    private GameScript game;
    /**
     * The server-assigned uid of the test account, used to look up its record.
     */
    private String uid;

    @Before
    public void login() throws Exception {
        game = GameScript.launch();
        game.init();
        uid = game.server.addAccount("gina", "g1na");
        game.login("gina", "g1na");
    }

    @After
    public void stop() {
        game.stop();
    }

    private static void waitFor(Callable<Boolean> done) throws Exception {
        // Polls for up to 10 seconds and calls GameScript.idle between checks; for example, a
        // condition that becomes true on the third check returns after about 40 ms of sleep.
        long end = System.currentTimeMillis() + 10000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            GameScript.idle();
            Thread.sleep(20);
        }
    }

    private List<Map<String, String>> events(String name) {
        List<Map<String, String>> found = new ArrayList<>();
        for (Map<String, String> event : game.server.events()) {
            // Calling equals on name means an event without an "event" key simply does not match.
            if (name.equals(event.get("event"))) {
                found.add(event);
            }
        }
        return found;
    }

    @Test
    public void createRoleAndNotifyZoneReachTheServerOnce() throws Exception {
        BSGameSdkCenter.createRole("r-7", "Mage");
        // Once the call has finished, the preference "collectApi_create_role" is expected to hold
        // the created role id.
        waitFor(() -> "r-7".equals(PreferenceUtils.getString(game.activity, "collectApi_create_role")));
        assertEquals("Mage", game.server.user(uid).get("role_name"));
        assertEquals(1, events("create_role").size());
        assertEquals("r-7", events("create_role").get(0).get("role_id"));

        // A second createRole is expected to send no further create_role event, which the final
        // count of 1 checks.
        BSGameSdkCenter.createRole("r-8", "Rogue");
        BSGameSdkCenter.notifyZone("z-3", "Zone Three", "Mage", "r-7");
        waitFor(() -> "z-3".equals(game.server.user(uid).get("zone_id")));
        assertEquals("Zone Three", game.server.user(uid).get("zone_name"));
        assertEquals("r-7", game.server.user(uid).get("role_id"));
        // notifyZone is also expected to set Constants.roleId to the role it was given.
        assertEquals("r-7", Constants.roleId);
        assertEquals(1, events("create_role").size());
    }

    @Test
    public void loginsRecordAndPayBeforeTheZoneIsKnown() throws Exception {
        // Logging in alone is expected to record one dc_init event carrying the account and the
        // init ids.
        waitFor(() -> events("dc_init").size() == 1);
        Map<String, String> record = events("dc_init").get(0);
        assertEquals(uid, record.get("uid"));
        assertEquals(GameScript.MERCHANT_ID, record.get("merchant_id"));
        assertEquals(GameScript.SERVER_ID, record.get("server_id"));
        assertEquals(1, events("sdk_init").size());

        BSGameSdkCenter.pay(new JSONObject().put("uid", uid).put("username", "gina").put("role", "r-7")
                .put("serverId", GameScript.SERVER_ID).put("total_fee", 90).put("game_money", 900)
                .put("out_trade_no", "T-90").put("subject", "900 gems").put("body", "").put("extension_info", "")
                .put("notify_url", "").put("order_sign", "").toString());
        JSONObject pay = game.await("Pay");
        assertEquals(8001, pay.getInt("code"));
        // The Pay callback's message is itself a JSON string holding the order, so it is parsed a
        // second time.
        assertEquals("T-90", new JSONObject(pay.getString("message")).getString("out_trade_no"));
        // Made on the main thread, the event is sent off it.
        waitFor(() -> events("user_start_pay").size() == 1);
        Map<String, String> start = events("user_start_pay").get(0);
        // total_fee and game_money are expected to arrive as price and count, as strings.
        assertEquals("90", start.get("price"));
        assertEquals("900", start.get("count"));
        assertEquals("T-90", start.get("out_trade_no"));
        assertEquals(uid, start.get("uid"));
    }

    @Test
    public void withNobodyLoggedInNotifyZoneSendsNothing() throws Exception {
        BSGameSdkCenter.logout();
        game.await("Logout");
        BSGameSdkCenter.notifyZone("z-9", "Zone Nine", "Mage", "r-9");
        // Nothing can be awaited here, so a fixed pause gives any request time to arrive before
        // the checks.
        Thread.sleep(500);
        assertNull(game.server.user(uid).get("zone_id"));
        // After logout, zoneId is expected to stay empty and roleId not to take the new value.
        assertEquals("", Constants.zoneId);
        assertFalse("r-9".equals(Constants.roleId));
    }
}
