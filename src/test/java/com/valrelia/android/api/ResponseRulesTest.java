/*
 * Checks the response parsing in ValreLiaAuth, the URL lists in ApiConfig and the address checks
 * in HttpDNSConfig, without a server. codeOf runs a call and returns the ValreLiaExceptionCode
 * code it fails with. parse wraps the checked exception from checkResponse so the call fits a
 * Runnable. init calls ValreLiaExceptionCode.init before each test.
 */
package com.valrelia.android.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.valrelia.android.api.asynchttp.HttpDNSConfig;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the SDK reads its servers' answers and config by. */
@RunWith(RobolectricTestRunner.class)
public class ResponseRulesTest {

    @Before
    public void init() {
        ValreLiaExceptionCode.init();
    }

    private static int codeOf(Runnable call) {
        try {
            call.run();
        } catch (RuntimeException e) {
            // Only a RuntimeException caused by a ValreLiaExceptionCode is expected; any other
            // cause makes the cast throw ClassCastException and fails the test.
            return ((ValreLiaExceptionCode) e.getCause()).mCode;
        }
        // A call that returns normally also fails the test.
        throw new AssertionError("no error");
    }

    private static void parse(String text) {
        try {
            ValreLiaAuth.checkResponse(text);
        } catch (ValreLiaExceptionCode e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void answersThatAreNotASuccessObjectAreRefused() {
        // Empty text, a non-object or malformed JSON, and an object without code each fail with
        // their own code; an error code from the server is passed through as is, and {"code":0}
        // passes.
        assertEquals(-10002, codeOf(() -> parse("")));
        assertEquals(-10001, codeOf(() -> parse("[1,2]")));
        assertEquals(-10001, codeOf(() -> parse("{broken")));
        assertEquals(-1, codeOf(() -> parse("{\"message\":\"no code\"}")));
        assertEquals(-629, codeOf(() -> parse("{\"code\":-629,\"message\":\"wrong\"}")));
        parse("{\"code\":0}");
    }

    @Test
    public void loginAnswersKeepTwoThirdsOfTheTokensLifeAndAcceptNotActivated() throws Exception {
        long now = System.currentTimeMillis();
        // syncTimestamp is given the current time so that the expiry check below can be compared
        // against now.
        ApiConfig.getInstance().syncTimestamp(new JSONObject().put("timestamp", now));
        ValreLiaAuth auth = new ValreLiaAuth();
        auth.applyLoginResponse(new JSONObject().put("code", 500001).put("uid", "7").put("access_key", "k")
                .put("expires", now + 3_000_000L).toString(), RuntimeEnvironment.getApplication());
        assertEquals("7", auth.userId);
        assertFalse(auth.activated);
        // The token lives 3,000,000 ms from now; two thirds of that, 2,000,000 ms, is expected in
        // expires within one second, while longExpires keeps the server's full value.
        assertEquals(now + 2_000_000L, Long.parseLong(auth.expires), 1000);
        assertEquals(String.valueOf(now + 3_000_000L), auth.longExpires);

        try {
            auth.applyRsaKey("{\"message\":\"none\"}");
            fail("an answer without a key was taken");
        } catch (ValreLiaExceptionCode e) {
            // An answer without a key is expected to fail with E_CODE_PWD_TIMEOUT.
            assertEquals(ValreLiaExceptionCode.E_CODE_PWD_TIMEOUT, e.mCode);
        }
        auth.applyRsaResponse("{\"code\":0,\"rsa_key\":\"-----BEGIN PUBLIC KEY-----\\nAB\\n-----END PUBLIC KEY-----\",\"hash\":\"h\"}");
        // The PEM header, footer and newlines are expected to be stripped, leaving only the key
        // body.
        assertEquals("AB", auth.rsa.publicKey);
        assertEquals("h", auth.rsa.hash);
    }

    @Test
    public void configPutsItsUrlsFirstAndFailedUrlsRotateToTheEnd() throws Exception {
        ApiConfig config = new ApiConfig(0);
        config.applyConfig(new JSONObject().put("config_login_http", "http://a,http://line2-sdk-login.gameservice.example"),
                RuntimeEnvironment.getApplication(), 0);
        // The configured URLs come first in the given order, followed by the built-in ones not
        // already listed.
        assertEquals(Arrays.asList("http://a", "http://line2-sdk-login.gameservice.example",
                "http://line1-sdk-login.gameservice.example", "http://line3-sdk-login.gameservice.example"),
                config.getLoginUrls());
        // The assertions fit moving the first two URLs to the end: a, line2, line1, line3 becomes
        // line1, line3, a, line2.
        config.rotateUrls(2, "login");
        assertEquals("http://line1-sdk-login.gameservice.example", config.getLoginUrls().getFirst());
        assertEquals("http://line2-sdk-login.gameservice.example", config.getLoginUrls().getLast());
        // promoteUrl is expected to move the named pay URL to the front of the pay list.
        config.promoteUrl("http://line2-sdk-pay.gameservice.example", "pay");
        assertEquals("http://line2-sdk-pay.gameservice.example", config.getPayUrls().getFirst());

        // What was applied is saved, and a later start reads it back.
        ApiConfig later = new ApiConfig(0);
        // A fresh ApiConfig is expected to read back the login URLs that applyConfig saved above.
        later.loadLocalConfig(RuntimeEnvironment.getApplication(), 0);
        assertEquals("http://a", later.getLoginUrls().getFirst());
        // Until the pay config is read, the https pay list is used.
        assertTrue(later.getPayUrls().getFirst().startsWith("https://"));
    }

    @Test
    public void urlsAreOnlyRewrittenToAnAddressWhenTheConfigAsks() {
        // When the config is not reserved, querycache is expected to return the URL unchanged.
        assertFalse(CalravikApiClient.sdkConfig.isReserved());
        assertEquals("http://line1-sdk-login.gameservice.example/x",
                HttpDNSConfig.querycache("http://line1-sdk-login.gameservice.example/x"));
        // isIp is expected to accept surrounding spaces and reject octets above 255 and
        // non-numeric parts.
        assertTrue(HttpDNSConfig.isIp(" 10.1.2.3 "));
        assertFalse(HttpDNSConfig.isIp("10.1.2.256"));
        assertFalse(HttpDNSConfig.isIp("a.b.c.d"));
    }
}
