/*
 * Tests the integrity refresh as AstraNativeActivity exposes it. Begin returns an int id, with 0
 * meaning refused, and getAstraIntegrityRefreshState reports 1 while the request is pending;
 * cancel or destroy end a request at 0. The gate's workers run off the main thread, so settle
 * idles the main looper in steps with real sleeps in between, until the state leaves 1 or 20 s
 * pass. One test calls AstraPlayIntegrityGate.authorize directly to check the 90 s timeout, and
 * one checks the login rules.
 */
package com.cyrotor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import stubs.server.AstraServerStandIn;

/** The integrity refresh that native starts from the game activity. */
@RunWith(RobolectricTestRunner.class)
public class AstraIntegrityRefreshTest {
    @BeforeClass
    public static void serve() throws Exception {
        AstraServerStandIn.start();
    }

    @Before
    public void setUp() {
        AstraServerStandIn.reset();
    }

    @Test
    public void refreshRunsOnceAtATimeAndEndsInTheGateResult() throws Exception {
        ActivityController<AstraNativeActivity> controller =
                Robolectric.buildActivity(AstraNativeActivity.class).setup();
        AstraNativeActivity game = controller.get();
        // Server id 5 is refused with 0, and ASTRA_SERVER_ID gets a positive id; a second begin
        // while that request is pending is refused too.
        assertEquals(0, game.beginAstraIntegrityRefresh(5));
        int first = game.beginAstraIntegrityRefresh(AstraServerConfig.ASTRA_SERVER_ID);
        assertTrue(first > 0);
        assertEquals(1, game.getAstraIntegrityRefreshState(first));
        assertEquals(0, game.beginAstraIntegrityRefresh(AstraServerConfig.ASTRA_SERVER_ID));
        int result = settle(game, first);
        // The refusing server and the missing Play Store never approve.
        assertTrue("state " + result, result == 3 || result == 4);

        // Ids keep growing across requests, and cancel ends the new request at once with state 0.
        int cancelled = game.beginAstraIntegrityRefresh(AstraServerConfig.ASTRA_SERVER_ID);
        assertTrue(cancelled > first);
        game.cancelAstraIntegrityRefresh(cancelled);
        assertEquals(0, game.getAstraIntegrityRefreshState(cancelled));

        int destroyed = game.beginAstraIntegrityRefresh(AstraServerConfig.ASTRA_SERVER_ID);
        // Destroying the activity ends the pending request and refuses every later begin.
        controller.pause().stop().destroy();
        assertEquals(0, game.getAstraIntegrityRefreshState(destroyed));
        assertEquals(0, game.beginAstraIntegrityRefresh(AstraServerConfig.ASTRA_SERVER_ID));
    }

    @Test
    public void requestStillPendingAfterNinetySecondsTimesOut() throws Exception {
        ActivityController<AstraNativeActivity> controller =
                Robolectric.buildActivity(AstraNativeActivity.class).setup();
        final List<String> rejections = new ArrayList<>();
        AstraIntegrityRefreshState.Owner owner = new AstraIntegrityRefreshState.Owner(1L);
        // Both outcomes go into one list, so an approval or a second rejection arriving after the
        // timeout would show up in the later check.
        AstraPlayIntegrityGate.authorize(controller.get(), AstraServerConfig.ASTRA_SERVER_ID,
                owner, new AstraPlayIntegrityGate.Listener() {
                    @Override
                    public void onApproved() {
                        rejections.add("APPROVED");
                    }

                    @Override
                    public void onRejected(String reason) {
                        rejections.add(reason);
                    }
                }, false);
        // The main looper's clock passes 90 s while the challenge is still on its way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        assertEquals("[TIMEOUT]", rejections.toString());
        // The worker's late answer reports nothing more.
        for (int step = 0; step < 20; ++step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        assertEquals("[TIMEOUT]", rejections.toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void loginShapeAndAccountAdmission() {
        AstraNativeActivity game = Robolectric.buildActivity(AstraNativeActivity.class).get();
        // Letters, digits and an underscore are accepted. A space is rejected and also clears the
        // stored login, and a single character is rejected.
        assertTrue(game.setAstraIntegrityLogin("ab_1"));
        assertEquals("ab_1", game.getAstraIntegrityLogin());
        assertFalse(game.setAstraIntegrityLogin("a b"));
        assertEquals("", game.getAstraIntegrityLogin());
        assertFalse(game.setAstraIntegrityLogin("a"));
        // With the rejected logins above, the configured server needs no account admission and
        // returns 0.
        assertEquals(0, game.needsAstraAccountAdmission(AstraServerConfig.ASTRA_SERVER_ID));
    }

    /** Idles the main looper while the gate's workers run, until the request is no longer 1. */
    private static int settle(AstraNativeActivity game, int id) throws Exception {
        // The deadline uses real time, because the looper clock is moved separately and would not
        // bound the loop.
        long deadline = System.currentTimeMillis() + 20_000L;
        int state = game.getAstraIntegrityRefreshState(id);
        while (state == 1 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            state = game.getAstraIntegrityRefreshState(id);
        }
        return state;
    }
}
