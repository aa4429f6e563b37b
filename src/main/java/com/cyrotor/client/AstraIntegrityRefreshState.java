package com.cyrotor.client;

import java.io.IOException;

/**
 * Holds the integrity requests of each owner (one game Activity or launcher). States as
 * getState returns them: 1 pending, 2 approved, 3 rejected, 4 failed; 0 for an id the owner does
 * not hold, a cancelled or detached request, or a destroyed owner. Every member takes one lock,
 * because the gate calls it from the main looper and from worker threads.
 */
final class AstraIntegrityRefreshState {
    private static final long TIMEOUT_MILLIS = 90_000L;
    private static final int PENDING = 1;
    private static final int APPROVED = 2;
    private static final int FAILED = 4;

    interface Clock {
        long nowMillis();
    }

    interface Mutation {
        void run() throws IOException;
    }

    static final class Owner {
        final long generation;
        // Guarded by the state's lock.
        private Request current;
        private boolean destroyed;

        Owner(long generation) {
            this.generation = generation;
        }
    }

    static final class Request {
        final int id;
        final Owner owner;
        private final boolean interactive;
        private final long startedMillis;
        private int state = PENDING;
        private boolean delivered;

        private Request(int id, Owner owner, boolean interactive, long startedMillis) {
            this.id = id;
            this.owner = owner;
            this.interactive = interactive;
            this.startedMillis = startedMillis;
        }
    }

    private final Object lock = new Object();
    private final Clock clock;
    private int lastId;

    AstraIntegrityRefreshState(Clock clock) {
        this.clock = clock;
    }

    /**
     * Returns null when the owner is destroyed or its live request is not a background refresh
     * that this interactive begin may cancel. Ids rise and wrap to 1.
     */
    Request begin(Owner owner, boolean interactive) {
        synchronized (lock) {
            if (owner.destroyed) {
                return null;
            }
            Request live = owner.current;
            if (live != null && live.state == PENDING) {
                if (!interactive || live.interactive) {
                    return null;
                }
                // A pending background refresh reads 0 from here on, so its late results are
                // dropped. A pending interactive request is never replaced, by either kind of
                // begin.
                live.state = 0;
            }
            // Ids rise by one and wrap from Integer.MAX_VALUE to 1, so 0 is never issued and stays
            // free to mean "not held" in getState. For example, the id after 2147483647 is 1.
            lastId = lastId == Integer.MAX_VALUE ? 1 : lastId + 1;
            owner.current = new Request(lastId, owner, interactive, clock.nowMillis());
            return owner.current;
        }
    }

    int getState(Owner owner, int id) {
        synchronized (lock) {
            Request held = owner.current;
            if (owner.destroyed || held == null || held.id != id) {
                return 0;
            }
            return held.state;
        }
    }

    boolean isPending(Request req) {
        synchronized (lock) {
            return req.state == PENDING;
        }
    }

    /**
     * An interactive admission clears the admission files so no old ticket survives it; a refresh
     * keeps the current ticket until its commit replaces it.
     */
    boolean prepare(Request req, boolean refresh, Runnable clearAdmission) {
        synchronized (lock) {
            if (req.state != PENDING) {
                return false;
            }
            if (!refresh) {
                clearAdmission.run();
            }
            return true;
        }
    }

    /** A mutation that throws leaves the request pending and the exception to the caller. */
    boolean commit(Request req, Mutation mutation) throws IOException {
        synchronized (lock) {
            if (req.state != PENDING) {
                return false;
            }
            // The mutation runs under the lock, so no cancel, timeout or destroy can land between
            // it and APPROVED.
            mutation.run();
            req.state = APPROVED;
            return true;
        }
    }

    /** The state holds the result before clearAdmission runs, even if that throws. */
    boolean fail(Request req, int result, Runnable clearAdmission) {
        synchronized (lock) {
            if (req.state != PENDING) {
                return false;
            }
            req.state = result;
            clearAdmission.run();
            return true;
        }
    }

    boolean timeout(Request req) {
        synchronized (lock) {
            if (req.state != PENDING
                    || clock.nowMillis() - req.startedMillis < TIMEOUT_MILLIS) {
                return false;
            }
            req.state = FAILED;
            return true;
        }
    }

    /** The callback runs outside the lock, at most once per request. */
    void deliver(Request req, int result, Runnable callback) {
        synchronized (lock) {
            // The result must still equal the state, so a result overtaken by cancel, timeout or
            // destroy is dropped. Setting delivered under the lock lets only one caller run the
            // callback.
            if (req.delivered || req.state != result || req.owner.destroyed) {
                return;
            }
            req.delivered = true;
        }
        // Outside the lock, other threads never wait on the callback.
        callback.run();
    }

    void abandonDelivery(Request req) {
        synchronized (lock) {
            // Later deliver calls find delivered set and never run their callback.
            req.delivered = true;
        }
    }

    void cancel(Owner owner, int id) {
        synchronized (lock) {
            Request held = owner.current;
            if (held != null && held.id == id && held.state == PENDING) {
                held.state = 0;
            }
        }
    }

    void destroy(Owner owner) {
        synchronized (lock) {
            // From here on, begin returns null and getState returns 0 for this owner.
            owner.destroyed = true;
            if (owner.current != null) {
                owner.current.state = 0;
                owner.current = null;
            }
        }
    }

    /** The request leaves the state: its owner is free and it reads 0 from then on. */
    boolean detachForRemediation(Request req) {
        synchronized (lock) {
            if (req.state != PENDING) {
                return false;
            }
            // owner.current still points here, but it is no longer pending, so the next begin may
            // replace it.
            req.state = 0;
            return true;
        }
    }
}
