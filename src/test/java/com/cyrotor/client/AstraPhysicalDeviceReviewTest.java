package com.cyrotor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.AstraServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AstraPhysicalDeviceReviewTest {
    /**
     * The test looks for this name, and for it with ".tmp" appended, in the files directory, so it
     * must match what the review code writes.
     */
    private static final String MARKER = "physical_review_ticket.marker";

    @BeforeClass
    public static void startServer() throws Exception {
        AstraServerStandIn.start();
    }

    @Test
    public void reviewAfterDeviceRejectionIsRefusedWithSupportCode() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        try {
            // Returning normally means a ticket was issued, and the fail below then fails the
            // test.
            AstraPhysicalDeviceReview.obtainTicket(context, AstraServerConfig.ASTRA_SERVER_ID);
            fail("the review server admits nobody");
        } catch (AstraPhysicalDeviceReview.ReviewRefusedException refused) {
            assertTrue(refused.reason, refused.reason.startsWith("REVIEW_"));
            // An example is DV-0123456789AB: "DV-" followed by twelve uppercase hex digits.
            assertTrue(refused.supportCode, refused.supportCode.matches("DV-[0-9A-F]{12}"));
            // The refusal came from the server, not from a failure before the request.
            assertEquals("DEVICE_INTEGRITY",
                    ((AstraPlayIntegrityGate.AdmissionRejectedException) refused.getCause())
                            .reason);
        }
        assertFalse(AstraPhysicalDeviceReview.hasApproval(
                context, AstraServerConfig.ASTRA_SERVER_ID));
        // The activity is only built, not set up, so no lifecycle method runs before the check.
        AstraNativeActivity activity =
                Robolectric.buildActivity(AstraNativeActivity.class).get();
        assertEquals(0, activity.needsAstraAccountAdmission(AstraServerConfig.ASTRA_SERVER_ID));
    }

    @Test
    public void ticketMarkerFollowsTheTicketAndAdmissionClearing() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File marker = new File(context.getFilesDir(), MARKER);
        AstraPhysicalDeviceReview.markTicket(context, true);
        assertTrue(marker.isFile());
        AstraPhysicalDeviceReview.markTicket(context, false);
        assertFalse(marker.exists());
        // The marker is recreated so that the clearing step has a file to remove.
        AstraPhysicalDeviceReview.markTicket(context, true);
        AstraAndroidDeviceGate.clearAdmissionFiles(context);
        assertFalse(marker.exists());
        assertFalse(new File(context.getFilesDir(), MARKER + ".tmp").exists());
    }

    @Test
    public void outcomeRules() {
        // Issue wins over status; unknown status is unavailable.
        assertEquals("REVIEW_CERTIFICATE",
                AstraDeviceReviewOutcome.reason("rejected", "untrusted_root"));
        // The issue outranks the status, and with no issue a revoked status falls back to
        // REVIEW_REJECTED.
        assertEquals("REVIEW_ACCOUNT",
                AstraDeviceReviewOutcome.reason("revoked", "review_required"));
        assertEquals("REVIEW_REJECTED", AstraDeviceReviewOutcome.reason("revoked", null));
        // Under pending, hardware_key gives REVIEW_PENDING, trust_unavailable gives
        // REVIEW_UNAVAILABLE and no issue gives REVIEW_PROOF.
        assertEquals("REVIEW_PENDING",
                AstraDeviceReviewOutcome.reason("pending", "hardware_key"));
        assertEquals("REVIEW_UNAVAILABLE",
                AstraDeviceReviewOutcome.reason("pending", "trust_unavailable"));
        assertEquals("REVIEW_PROOF", AstraDeviceReviewOutcome.reason("pending", null));
        assertEquals("REVIEW_UNAVAILABLE", AstraDeviceReviewOutcome.reason("approved", null));
        assertEquals("REVIEW_UNAVAILABLE", AstraDeviceReviewOutcome.reason(null, null));

        // The code is the first twelve characters of a 32-character lowercase hex id, uppercased;
        // uppercase input, 31 characters or null give an empty string.
        assertEquals("DV-0123456789AB",
                AstraDeviceReviewOutcome.supportCode("0123456789abcdef0123456789abcdef"));
        assertEquals("", AstraDeviceReviewOutcome.supportCode("0123456789ABCDEF0123456789ABCDEF"));
        assertEquals("", AstraDeviceReviewOutcome.supportCode("0123456789abcdef0123456789abcde"));
        assertEquals("", AstraDeviceReviewOutcome.supportCode(null));

        // The arguments are status, issue, issuedAt, clock and last attempt. At 100, 1000 and 100
        // the clock is 900 past both times and the retry opens; at 999, only 899 past, it does
        // not.
        assertTrue(AstraDeviceReviewOutcome.retryProof("pending", "untrusted_root", 100, 1000, 100));
        assertFalse(AstraDeviceReviewOutcome.retryProof("pending", "untrusted_root", 100, 999, 100));
        assertTrue(AstraDeviceReviewOutcome.retryProof("pending", "proof_unavailable", 1, 901, 1));
        // hardware_key, a rejected status, and trust_unavailable with issuedAt and last attempt at
        // 0 all refuse a retry, even at clock 5000.
        assertFalse(AstraDeviceReviewOutcome.retryProof("pending", "hardware_key", 100, 5000, 100));
        assertFalse(AstraDeviceReviewOutcome.retryProof("rejected", "untrusted_root", 100, 5000, 100));
        assertFalse(AstraDeviceReviewOutcome.retryProof("pending", "trust_unavailable", 0, 5000, 0));
        // A clock earlier than issuedAt or the last attempt blocks the retry.
        assertFalse(AstraDeviceReviewOutcome.retryProof("pending", "trust_unavailable", 6000, 5000, 100));
        assertFalse(AstraDeviceReviewOutcome.retryProof("pending", "trust_unavailable", 100, 5000, 6000));
    }
}
