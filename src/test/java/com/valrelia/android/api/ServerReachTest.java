/*
 * Checks that the SDK started by GameScript works against the test server: the login, pay and info
 * URL lists point at it, its config answers are saved to local files, password and token logins
 * return the server's account, a dead first URL is skipped and moved last, the HTTP helpers return
 * answers, and a wrong sign key is refused. Each test first runs buildSdk, which launches the
 * game, requires init to answer 10010 and then waits until both ApiConfig config flags are set;
 * stop ends the game after each test. ApiConfig's static flags, SdkBootstrap.authClient and
 * Constants.signKey are static, so they are shared across tests in the same JVM.
 */
package com.valrelia.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.calravik.a3.GameScript;
import com.valrelia.android.SdkBootstrap;
import com.valrelia.android.SdkCore;
import com.valrelia.android.api.asynchttp.HttpManager;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;

import org.apache.http.client.methods.HttpGet;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServerReachTest {
    private GameScript game;

    @Before
    public void buildSdk() throws Exception {
        game = GameScript.launch();
        assertEquals(10010, game.init().getInt("code"));
        // The wait is capped at 20 seconds so a server that never answers does not hang the run;
        // startUpAppliesTheServersConfigAndPayConfig then fails on the two flags instead.
        long end = System.currentTimeMillis() + 20000;
        while (!(ApiConfig.configLoaded && ApiConfig.payConfigLoaded) && System.currentTimeMillis() < end) {
            GameScript.idle();
            // Each pass sleeps 10 ms, so the loop polls the flags about 100 times a second until
            // they are set or the deadline passes.
            Thread.sleep(10);
        }
    }

    @After
    public void stop() {
        game.stop();
    }

    /**
     * Reads a file from the activity's private files directory as UTF-8 text; openFileInput throws
     * FileNotFoundException if the SDK never wrote the file.
     */
    private String saved(String file) throws Exception {
        try (FileInputStream in = game.activity.openFileInput(file)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void startUpAppliesTheServersConfigAndPayConfig() throws Exception {
        assertTrue(ApiConfig.configLoaded);
        assertTrue(ApiConfig.payConfigLoaded);
        ApiConfig config = ApiConfig.getInstance();
        // LinkedList.getFirst throws NoSuchElementException on an empty list, so an empty URL list
        // ends the test with that exception rather than a failed assert.
        assertEquals(game.server.url(), config.getLoginUrls().getFirst());
        assertEquals(game.server.url(), config.getPayUrls().getFirst());
        assertEquals(game.server.url(), config.getGameInfocUrls().getFirst());
        // Only the server's answers carry these keys; each is saved over the local file.
        assertTrue(saved("bsgamesdk-config.ini").contains("config_namepwd_register"));
        assertTrue(saved("bsgamesdk-pay-config.ini").contains("timestamp"));
        assertTrue(config.isTouristRegisterEnabled());
        // Server time must lie within 60 seconds of the local clock in either direction; for
        // example, a server time 30 s ahead gives a difference of 30000, which is under 60000 and
        // passes.
        assertTrue(Math.abs(ApiConfig.getServerTime() - System.currentTimeMillis()) < 60000);
        // The check threads and the SDK reach the same client.
        assertTrue(SdkCore.authClient == SdkBootstrap.authClient);
    }

    @Test
    public void authForPasswordGivesTheAccountsUidAndToken() throws Exception {
        String uid = game.server.addAccount("alice", "pa55word");
        ValreLiaAuth auth = SdkBootstrap.authClient.authForPassword(game.activity, "alice", "pa55word", GameScript.APP_ID, "", "");
        assertEquals(uid, auth.userId);
        assertEquals("alice", auth.userName);
        // Only the length of the access key is checked, not its content.
        assertEquals(32, auth.accessKey.length());
        assertTrue(auth.activated);
        // The token is the server's: it reads the profile back, also when the server first asks
        // for a config change (code 600000) and the request is sent again.
        game.server.changeConfig("myinfo");
        assertEquals(uid, SdkBootstrap.authClient.authForToken(game.activity, "", auth.accessKey, "", "", 0, "").userId);

        try {
            SdkBootstrap.authClient.authForPassword(game.activity, "alice", "wrong", GameScript.APP_ID, "", "");
            fail("a wrong password logged in");
        } catch (ValreLiaExceptionCode e) {
            assertEquals(-629, e.mCode);
            assertEquals("account or password is wrong", e.getMessage());
        }
        game.server.changeConfig("reportZone");
        SdkBootstrap.authClient.reportZone(game.activity, uid, auth.accessKey, "z-1", "Zone One", "Alice", "r-1");
        // After reportZone, the server's user record holds the reported zone id.
        assertEquals("z-1", game.server.user(uid).get("zone_id"));
    }

    @Test
    public void aDeadFirstUrlFallsBackAndIsRotatedToTheEnd() throws Exception {
        game.server.addAccount("bob", "pw");
        // The test relies on getLoginUrls giving the list the client walks. That way, its addFirst
        // and the later reads see the client's own reordering.
        LinkedList<String> urls = ApiConfig.getInstance().getLoginUrls();
        // Nothing is expected to listen on the loopback discard port 9, so this entry fails to
        // connect.
        urls.addFirst("http://127.0.0.1:9");
        ValreLiaAuth auth = SdkBootstrap.authClient.authForPassword(game.activity, "bob", "pw", GameScript.APP_ID, "", "");
        assertFalse(auth.accessKey.isEmpty());
        // The login still succeeded, and the order went from [dead, server] to [server, dead]: the
        // failed URL moved to the end.
        assertEquals(game.server.url(), urls.getFirst());
        assertEquals("http://127.0.0.1:9", urls.getLast());
    }

    @Test
    public void httpHelpersGiveTheAnswerAndTheConnectionBack() throws Exception {
        String url = game.server.url() + "/api/client/config";
        // -3 is the same code a bad sign gets in aBadSignIsRefusedByTheServer; this plain GET
        // carries no sign.
        assertEquals(-3, HttpManager.createClient(game.activity).executeGetForJSONObject(url).getInt("code"));
        // The shared pool holds two connections to a host.
        for (int i = 0; i < 3; i++) {
            HttpManager.executeForNothing(game.activity, new HttpGet(url));
        }
        assertTrue(HttpManager.executeForString(game.activity, new HttpGet(url)).contains("sign missing"));
    }

    @Test
    public void aBadSignIsRefusedByTheServer() throws Exception {
        // The right key is kept so the finally block can restore it; signKey is static and would
        // otherwise stay wrong for later tests.
        String right = com.valrelia.android.model.Constants.signKey;
        com.valrelia.android.model.Constants.signKey = "not-the-app-key";
        try {
            SdkBootstrap.authClient.touristLogin(game.activity);
            fail("an unsigned request went through");
        } catch (ValreLiaExceptionCode e) {
            assertEquals(-3, e.mCode);
        } finally {
            com.valrelia.android.model.Constants.signKey = right;
        }
    }
}
