/*
 * Unit tests for AstraIntegrityRefreshState, the per-owner bookkeeping of integrity refresh
 * requests, run against a clock the test sets by hand. Each test begins a request for an Owner and
 * then moves it through prepare, commit, fail, timeout, deliver, cancel, destroy or
 * detachForRemediation. It reads the result back with getState and isPending. The states seen are
 * 0 for ended without result, 1 while pending, 2 after a successful commit, and the code passed to
 * fail, with timeout recording 4.
 */
package com.cyrotor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class AstraIntegrityRefreshStateTest {
    /**
     * The time the state sees; tests add to it directly, so timeouts need no real waiting.
     */
    private long now = 1_000L;
    private final AstraIntegrityRefreshState state = new AstraIntegrityRefreshState(
            new AstraIntegrityRefreshState.Clock() {
                @Override
                public long nowMillis() {
                    return now;
                }
            });
    private final AstraIntegrityRefreshState.Owner owner =
            new AstraIntegrityRefreshState.Owner(1L);
    private final AtomicInteger runs = new AtomicInteger();
    private final Runnable counter = new Runnable() {
        @Override
        public void run() {
            runs.incrementAndGet();
        }
    };

    @Test
    public void beginIsBusyWhileLiveAndOnlyInteractiveCancelsBackground() {
        // A second begin while one request is live returns null rather than queuing.
        AstraIntegrityRefreshState.Request background = state.begin(owner, false);
        assertTrue(background.id > 0);
        assertNull(state.begin(owner, false));

        // An interactive begin replaces the pending background request, which drops to state 0,
        // and the new request gets a larger id.
        AstraIntegrityRefreshState.Request interactive = state.begin(owner, true);
        assertTrue(interactive.id > background.id);
        assertEquals(0, state.getState(owner, background.id));
        assertFalse(state.isPending(background));
        assertEquals(1, state.getState(owner, interactive.id));

        // Once an interactive request is pending, neither kind can start for this owner.
        assertNull(state.begin(owner, true));
        assertNull(state.begin(owner, false));
        assertTrue(state.isPending(interactive));
        // Another owner is independent.
        assertNotNull(state.begin(new AstraIntegrityRefreshState.Owner(2L), false));
    }

    @Test
    public void prepareClearsAdmissionOnlyForInteractiveWhilePending() {
        AstraIntegrityRefreshState.Request req = state.begin(owner, false);
        // With true, prepare returns true but holds the runnable back; with false it runs it at
        // once. After cancel, prepare returns false and runs nothing.
        assertTrue(state.prepare(req, true, counter));
        assertEquals(0, runs.get());
        assertTrue(state.prepare(req, false, counter));
        assertEquals(1, runs.get());

        state.cancel(owner, req.id);
        assertFalse(state.prepare(req, false, counter));
        assertEquals(1, runs.get());
    }

    @Test
    public void commitApprovesOnlyWhenMutationSucceeds() throws IOException {
        AstraIntegrityRefreshState.Request req = state.begin(owner, true);
        // A mutation that throws leaves the request pending at 1, and its exception reaches the
        // caller unchanged.
        try {
            state.commit(req, new AstraIntegrityRefreshState.Mutation() {
                @Override
                public void run() throws IOException {
                    throw new IOException("rename");
                }
            });
            fail();
        } catch (IOException expected) {
            assertEquals("rename", expected.getMessage());
        }
        assertEquals(1, state.getState(owner, req.id));

        AstraIntegrityRefreshState.Mutation mutation = new AstraIntegrityRefreshState.Mutation() {
            @Override
            public void run() {
                runs.incrementAndGet();
            }
        };
        // Only the first successful commit runs the mutation; the second returns false without
        // calling it, so runs stays at 1.
        assertTrue(state.commit(req, mutation));
        assertEquals(2, state.getState(owner, req.id));
        assertFalse(state.commit(req, mutation));
        assertEquals(1, runs.get());
        // The finished request no longer keeps the owner busy.
        assertNotNull(state.begin(owner, false));
    }

    @Test
    public void failRecordsResultBeforeCleanupAndReportsOnce() {
        final AstraIntegrityRefreshState.Request req = state.begin(owner, true);
        final AtomicInteger seen = new AtomicInteger(-1);
        try {
            // The cleanup reads 3 from inside itself, so fail records the code before it runs the
            // runnable, and the cleanup's exception is passed on.
            state.fail(req, 3, new Runnable() {
                @Override
                public void run() {
                    seen.set(state.getState(owner, req.id));
                    throw new IllegalStateException("cleanup");
                }
            });
            fail();
        } catch (IllegalStateException expected) {
            assertEquals(3, seen.get());
        }
        assertEquals(3, state.getState(owner, req.id));
        // A second fail on a finished request returns false and skips its runnable.
        assertFalse(state.fail(req, 4, counter));
        assertEquals(0, runs.get());

        AstraIntegrityRefreshState.Request next = state.begin(owner, true);
        assertTrue(state.fail(next, 4, counter));
        assertEquals(1, runs.get());
        assertEquals(4, state.getState(owner, next.id));
    }

    @Test
    public void timeoutFailsOnlyAfterNinetySecondsWhilePending() {
        AstraIntegrityRefreshState.Request req = state.begin(owner, false);
        // 89,999 ms after begin is still inside the window. One more millisecond, 90,000 in all,
        // makes timeout fail the request with 4, and timeout returns true only that once.
        now += 89_999L;
        assertFalse(state.timeout(req));
        assertTrue(state.isPending(req));
        now += 1L;
        assertTrue(state.timeout(req));
        assertEquals(4, state.getState(owner, req.id));
        assertFalse(state.timeout(req));

        AstraIntegrityRefreshState.Request finished = state.begin(owner, false);
        state.fail(finished, 3, counter);
        // A finished request keeps its code however much time passes.
        now += 100_000L;
        assertFalse(state.timeout(finished));
        assertEquals(3, state.getState(owner, finished.id));
    }

    @Test
    public void deliverRunsOnceForMatchingResultOfLiveOwner() {
        AstraIntegrityRefreshState.Request req = state.begin(owner, true);
        // deliver before any result does nothing. After fail with 3, a call with 4 is ignored, and
        // only the first matching call runs the runnable.
        state.deliver(req, 3, counter);
        state.fail(req, 3, new Runnable() {
            @Override
            public void run() {
            }
        });
        state.deliver(req, 4, counter);
        assertEquals(0, runs.get());
        state.deliver(req, 3, counter);
        state.deliver(req, 3, counter);
        assertEquals(1, runs.get());

        AstraIntegrityRefreshState.Request abandoned = state.begin(owner, true);
        now += 90_000L;
        assertTrue(state.timeout(abandoned));
        // After abandonDelivery, even the matching result 4 is not delivered.
        state.abandonDelivery(abandoned);
        state.deliver(abandoned, 4, counter);
        assertEquals(1, runs.get());

        AstraIntegrityRefreshState.Request orphan = state.begin(owner, true);
        now += 90_000L;
        state.timeout(orphan);
        // A finished request that the owner no longer holds stays silent once it is destroyed.
        assertNotNull(state.begin(owner, false));
        // orphan has timed out and been replaced by a new begin, and the owner is then destroyed,
        // so its delivery stays silent.
        state.destroy(owner);
        state.deliver(orphan, 4, counter);
        assertEquals(1, runs.get());
    }

    @Test
    public void cancelAndDestroyEndRequests() {
        AstraIntegrityRefreshState.Request req = state.begin(owner, false);
        // Cancelling an id that is not the owner's current one leaves the request pending.
        state.cancel(owner, req.id + 1);
        assertTrue(state.isPending(req));
        state.cancel(owner, req.id);
        assertEquals(0, state.getState(owner, req.id));
        assertFalse(state.isPending(req));

        AstraIntegrityRefreshState.Request live = state.begin(owner, true);
        assertNotNull(live);
        // destroy ends the live request with 0 and refuses every later begin for that owner.
        state.destroy(owner);
        assertFalse(state.isPending(live));
        assertEquals(0, state.getState(owner, live.id));
        assertNull(state.begin(owner, true));
        assertNull(state.begin(owner, false));
    }

    @Test
    public void detachForRemediationFreesOwnerAndLeavesTimeout() {
        AstraIntegrityRefreshState.Request req = state.begin(owner, true);
        // detachForRemediation frees the owner at once and takes the request out of timeout
        // handling, so timeout 90 s later returns false. It succeeds only once.
        assertTrue(state.detachForRemediation(req));
        assertFalse(state.isPending(req));
        assertEquals(0, state.getState(owner, req.id));
        now += 90_000L;
        assertFalse(state.timeout(req));
        assertFalse(state.detachForRemediation(req));

        assertNotNull(state.begin(owner, true));
    }
}
