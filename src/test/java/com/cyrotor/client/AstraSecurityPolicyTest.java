package com.cyrotor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import stubs.server.AstraServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AstraSecurityPolicyTest {
    @BeforeClass
    public static void startServer() throws Exception {
        AstraServerStandIn.start();
    }

    @After
    public void resetServer() {
        AstraServerStandIn.reset();
    }

    @Test
    public void fetchLoadsFullPolicyForServerOverHttps() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AstraAndroidSecurityPolicy.Policy policy = load(activity);

        assertEquals(2, policy.getServerId());
        assertEquals("FULL", policy.getModeName());
        assertFalse(policy.isUpdateRequired(AstraAndroidSecurityPolicy.installedVersion(activity)));
        assertTrue(AstraAndroidSecurityPolicy.isFresh(policy, 2));
    }

    @Test
    public void malformedPolicyFieldsFailClosedAsNetwork() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each row pairs one field with a value of the wrong type or range, an unknown mode, or a
        // server id other than the requested 2.
        Object[][] faults = {
                {"minimum_protocol", "1"},
                {"minimum_client_version", 1.5},
                {"minimum_attested_build", 2_100_000_001L},
                {"require_hello", null},
                {"self_update_enabled", "false"},
                {"huawei_integrity_available", 1},
                {"mode", "PARTIAL"},
                {"server_id", 3},
        };
        for (Object[] fault : faults) {
            // Restoring the policy first keeps exactly one field wrong in each round, so a failure
            // points at that field.
            AstraServerStandIn.resetPolicy();
            AstraServerStandIn.setPolicyField((String) fault[0], fault[1]);
            assertEquals(String.valueOf(fault[0]), "NETWORK", fetch(activity, 2));
        }
    }

    @Test
    public void updateFloorAndFreshnessFollowModeAndProtocol() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AstraServerStandIn.setPolicyField("minimum_client_version", 40);
        AstraServerStandIn.setPolicyField("minimum_attested_build", 55);
        AstraServerStandIn.setPolicyField("compatibility_available", true);
        AstraAndroidSecurityPolicy.Policy full = load(activity);
        // In FULL mode the floor is minimum_attested_build 55, not minimum_client_version 40, and
        // the floor is inclusive: 45 needs an update and 55 does not.
        assertEquals(55L, full.getMinimumPackageVersion());
        assertTrue(full.isUpdateRequired(45L));
        assertFalse(full.isUpdateRequired(55L));
        assertTrue(full.isCompatibilityAvailable());

        AstraServerStandIn.setPolicyField("mode", "LOCAL_ONLY");
        AstraAndroidSecurityPolicy.Policy local = load(activity);
        // LOCAL_ONLY switches the floor to minimum_client_version 40, and it reports no
        // compatibility even though the field is true.
        assertEquals(40L, local.getMinimumPackageVersion());
        assertFalse(local.isUpdateRequired(45L));
        assertTrue(local.isUpdateRequired(39L));
        assertTrue(local.isUpdateRequired(0L));
        assertFalse(local.isCompatibilityAvailable());

        // Fields accumulate, so the mode is still LOCAL_ONLY here; minimum_protocol 2 requires an
        // update even at version 1000.
        AstraServerStandIn.setPolicyField("minimum_protocol", 2);
        AstraAndroidSecurityPolicy.Policy newer = load(activity);
        assertTrue(newer.isUpdateRequired(1_000L));

        assertFalse(AstraAndroidSecurityPolicy.isFresh(newer, 3));
        // The policy goes stale only after more than 2000 ms of Robolectric clock since this load,
        // and the polling in fetch does not move that clock.
        ShadowSystemClock.advanceBy(Duration.ofMillis(2_000L));
        assertTrue(AstraAndroidSecurityPolicy.isFresh(newer, 2));
        ShadowSystemClock.advanceBy(Duration.ofMillis(1L));
        assertFalse(AstraAndroidSecurityPolicy.isFresh(newer, 2));
    }

    private static AstraAndroidSecurityPolicy.Policy load(Activity activity) throws InterruptedException {
        Object outcome = fetch(activity, 2);
        if (!(outcome instanceof AstraAndroidSecurityPolicy.Policy)) {
            fail("policy fetch failed: " + outcome);
        }
        return (AstraAndroidSecurityPolicy.Policy) outcome;
    }

    /** Fetches over HTTPS and returns the loaded policy or the failure state. */
    private static Object fetch(Activity activity, int serverId) throws InterruptedException {
        // This is atomic because the listener may be called off the test thread while this thread
        // polls.
        final AtomicReference<Object> outcome = new AtomicReference<Object>();
        AstraAndroidSecurityPolicy.fetch(activity, serverId, new AstraAndroidSecurityPolicy.Listener() {
            @Override
            public void onLoaded(AstraAndroidSecurityPolicy.Policy policy) {
                outcome.set(policy);
            }

            @Override
            public void onFailure(String state) {
                outcome.set(state);
            }
        });
        long deadline = System.currentTimeMillis() + 20_000L;
        while (outcome.get() == null) {
            if (System.currentTimeMillis() > deadline) {
                fail("policy fetch did not finish");
            }
            // Sleeping gives worker threads real time, and idling runs whatever has been posted to
            // the main looper, where the listener may be called. A null policy or null state would
            // look unfinished and end only at the 20 s deadline.
            Thread.sleep(10L);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return outcome.get();
    }
}
