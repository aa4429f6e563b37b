/*
 * Maps a device review status and issue code to a display reason code, turns a fingerprint into a
 * short support code, and decides when a proof retry is due.
 */
package com.cyrotor.client;

import java.util.Locale;

final class AstraDeviceReviewOutcome {
    static String reason(String status, String issue) {
        // Issue checks run before status checks, so "untrusted_root" gives REVIEW_CERTIFICATE even
        // when the status is "rejected". Any unknown status ends as REVIEW_UNAVAILABLE.
        if ("untrusted_root".equals(issue)) {
            return "REVIEW_CERTIFICATE";
        }
        if ("review_required".equals(issue)) {
            return "REVIEW_ACCOUNT";
        }
        if ("rejected".equals(status) || "revoked".equals(status)) {
            return "REVIEW_REJECTED";
        }
        if ("pending".equals(status)) {
            if ("hardware_key".equals(issue)) {
                return "REVIEW_PENDING";
            }
            if ("trust_unavailable".equals(issue)) {
                return "REVIEW_UNAVAILABLE";
            }
            return "REVIEW_PROOF";
        }
        return "REVIEW_UNAVAILABLE";
    }

    static String supportCode(String fingerprint) {
        // Only 32 lowercase hex chars qualify; for example "0123456789abcdef..." gives
        // "DV-0123456789AB". Anything else, including null, gives "".
        return fingerprint != null && fingerprint.matches("[0-9a-f]{32}")
                ? "DV-" + fingerprint.substring(0, 12).toUpperCase(Locale.ROOT)
                : "";
    }

    static boolean retryProof(String status, String issue, long issuedAt, long now,
                              long lastAttempt) {
        // All three times must share one unit. With lastAttempt 1000, a now of 1900 passes and
        // 1899 does not; a now earlier than issuedAt or lastAttempt always fails.
        return "pending".equals(status)
                && ("untrusted_root".equals(issue)
                || "proof_unavailable".equals(issue)
                || "trust_unavailable".equals(issue))
                && issuedAt > 0 && now >= issuedAt
                && now >= lastAttempt && now - lastAttempt >= 900L;
    }
}
