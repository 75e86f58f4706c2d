/*
 * Robolectric tests of the toast, channel and event-tracking calls in BSGameSdkCenter. Before each
 * test GameScript launches and initialises a game, and after each test it stops it.
 */
package com.calravik.a3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.appsflyer.AppsFlyerLib;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GameCallsTest {
    private GameScript game;

    @Before
    public void init() throws Exception {
        game = GameScript.launch();
        game.init();
    }

    @After
    public void stop() {
        game.stop();
    }

    @Test
    public void showToastShowsTheText() {
        BSGameSdkCenter.showToast("hello");
        GameScript.idle();
        assertEquals("hello", ShadowToast.getTextOfLatestToast());
        // After GameScript's setup, channel() is expected to report "24".
        assertEquals("24", BSGameSdkCenter.channel());
    }

    @Test
    public void withDebugOffEventsAreTrackedAndNoToastIsShown() throws Exception {
        BSGameSdkCenter.init(false, GameScript.MERCHANT_ID, GameScript.APP_ID, GameScript.SERVER_ID, GameScript.APP_KEY);
        game.await("Init");
        ShadowToast.reset();
        // Clearing the recorded toasts and events after init leaves only what this test's calls
        // produce.
        AppsFlyerLib.getInstance().trackedEvents.clear();
        BSGameSdkCenter.trackEvent("level_up", "level", "3", "level", "4");
        // The key "level" is passed twice, and only the later value, 4, is expected in the tracked
        // map.
        assertEquals("level_up {level=4}", AppsFlyerLib.getInstance().trackedEvents.get(0));

        BSGameSdkCenter.showToast("quiet");
        GameScript.idle();
        // With debug off, the toast is expected not to appear at all.
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
