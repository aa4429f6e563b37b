/*
 * Holds at most one pending background-game notice code in a process-wide atomic slot. publish
 * fills an empty slot, or replaces NOTIFICATION_UNAVAILABLE with a different code.
 * clearRecoveredStartFailure drops only the two start-failure codes, and consume returns the code
 * and empties the slot. Each update uses a compare-and-set loop that retries when another thread
 * changes the slot first.
 */
package com.cyrotor.client;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Single pending notice slot. A published notice is kept until consumed; only
 * NOTIFICATION_UNAVAILABLE may be replaced by a different notice.
 */
final class AstraBackgroundGameNotice {
	static final int NONE = 0;
	static final int SERVICE_BEGIN_FAILED = 1;
	static final int SERVICE_ENSURE_FAILED = 2;
	static final int SERVICE_UPDATE_FAILED = 3;
	static final int SERVICE_STOP_FAILED = 4;
	static final int HEADLESS_GAME_STOPPED = 5;
	static final int SERVICE_UNEXPECTEDLY_STOPPED = 6;
	static final int SERVER_CONFIRMATION_TIMEOUT = 7;
	static final int NOTIFICATION_UNAVAILABLE = 8;

	private static final AtomicInteger PENDING = new AtomicInteger(NONE);

	private AstraBackgroundGameNotice() {
	}

	/**
	 * Example: with 8 pending, publishing 3 replaces it and returns true, while publishing 8
	 * returns false.
	 */
	static boolean publish(int noticeCode) {
		if (noticeCode < SERVICE_BEGIN_FAILED || noticeCode > NOTIFICATION_UNAVAILABLE) {
			return false;
		}
		while (true) {
			int current = PENDING.get();
			if (current != NONE && (current != NOTIFICATION_UNAVAILABLE
					|| noticeCode == NOTIFICATION_UNAVAILABLE)) {
				return false;
			}
			if (PENDING.compareAndSet(current, noticeCode)) {
				return true;
			}
		}
	}

	static void clearRecoveredStartFailure() {
		while (true) {
			int current = PENDING.get();
			if (current != SERVICE_BEGIN_FAILED && current != SERVICE_ENSURE_FAILED) {
				return;
			}
			if (PENDING.compareAndSet(current, NONE)) {
				return;
			}
		}
	}

	/**
	 * Returns NONE when nothing is pending.
	 */
	static int consume() {
		return PENDING.getAndSet(NONE);
	}
}
