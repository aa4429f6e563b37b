/*
 * Runs a device review against the backend for one server and keeps its results as small files in
 * the app's private files directory: a random fingerprint made once per install, an approval file
 * and a pending record for each server, and a marker for a ticket that came from review. review
 * sends the fingerprint and install details through AstraPlayIntegrityGate and acts on the
 * answer's status. Approved writes the approval and drops the pending record, pending stores the
 * answer with this attempt's time, and any other status drops the pending record. Every write goes
 * through writeFile, which stages the data to a .tmp file and renames it over the target.
 */
package com.cyrotor.client;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Admission of a device that fails device integrity, after review by the game's backend. An
 * approval is stored per server only from an approved answer that echoes this install's
 * fingerprint. The last pending answer is kept per server, and retryProof decides when it is
 * asked again.
 */
final class AstraPhysicalDeviceReview {
    /**
     * markTicket writes or removes this marker; clearTicketMarker also removes the .tmp staging
     * copy that writeFile may leave behind.
     */
    private static final String TICKET_MARKER_FILE = "physical_review_ticket.marker";
    private static final String FINGERPRINT_FILE = "physical_review_device.id";
    /**
     * The server id is appended to each prefix, so every server gets its own file, for example
     * physical_review_approval_7 for server 7.
     */
    private static final String APPROVAL_FILE = "physical_review_approval_";
    private static final String PENDING_FILE = "physical_review_pending_";

    /**
     * Being an IOException, it travels through the same throws clauses as transport failures. The
     * cause is kept, and support staff get a code derived from the fingerprint rather than the
     * fingerprint itself.
     */
    static final class ReviewRefusedException extends IOException {
        private static final long serialVersionUID = 1L;
        final String reason;
        final String supportCode;

        ReviewRefusedException(String reason, String supportCode, Throwable cause) {
            super(reason, cause);
            this.reason = reason;
            this.supportCode = supportCode;
        }
    }

    private AstraPhysicalDeviceReview() {
    }

    /**
     * Approval is only the file's existence, and its contents are not read here; a null context
     * counts as no approval.
     */
    static boolean hasApproval(Context context, int serverId) {
        return context != null
                && new File(context.getFilesDir(), APPROVAL_FILE + serverId).isFile();
    }

    /**
     * An approved device admits every account through review, never through Play.
     */
    static boolean needsAccountAdmission(Context context, int serverId) {
        return hasApproval(context, serverId);
    }

    /**
     * Sends no login field and matches only a pending record whose stored login is empty.
     */
    static byte[] obtainTicket(Context context, int serverId) throws IOException {
        return review(context, serverId, null);
    }

    /**
     * The login goes into the request, and only a pending record saved for this same login can
     * hold the call back.
     */
    static byte[] obtainTicketForLogin(Context context, int serverId, String login)
            throws IOException {
        return review(context, serverId, login);
    }

    /**
     * Every failure, a local refusal included, ends as ReviewRefusedException. A 403 or a transport
     * failure carries no answer, so its reason comes from a null status and issue.
     */
    private static byte[] review(Context context, int serverId, String login) throws IOException {
        // These are declared outside the try so the catch can build its reason and code from
        // whatever was reached; a failure while reading the fingerprint leaves all three null.
        String fingerprint = null;
        String status = null;
        String issue = null;
        try {
            fingerprint = fingerprint(context);
            // A missing login is stored and compared as an empty string, so pending records match
            // with equals.
            String account = login == null ? "" : login;
            // Seconds, the unit stored as last_attempt and compared by retryProof.
            long now = System.currentTimeMillis() / 1000L;
            File pendingFile = new File(context.getFilesDir(), PENDING_FILE + serverId);
            // When retryProof returns false for this account, the saved status and issue are
            // loaded so the refusal reports them without contacting the backend.
            if (pendingFile.isFile()) {
                JSONObject pending = new JSONObject(new String(
                        Files.readAllBytes(pendingFile.toPath()), StandardCharsets.UTF_8));
                // A pending answer for another account does not hold this one back.
                if (account.equals(pending.optString("login", ""))
                        && !AstraDeviceReviewOutcome.retryProof(
                                pending.optString("status", null),
                                pending.optString("issue", null),
                                pending.optLong("issued_at", 0L), now,
                                pending.optLong("last_attempt", 0L))) {
                    status = pending.optString("status", null);
                    issue = pending.optString("issue", null);
                    throw new IOException("review still pending");
                }
            }
            JSONObject request = new JSONObject();
            request.put("server_id", serverId);
            request.put("app_version", AstraPlayIntegrityGate.installedVersion(context));
            request.put("signer_sha256", AstraPlayIntegrityGate.installedSignerDigest(context));
            request.put("device_fingerprint", fingerprint);
            // With no login, the key is left out rather than sent empty.
            if (login != null) {
                request.put("login", login);
            }
            JSONObject answer = AstraPlayIntegrityGate.postJson(
                    "v1/android/integrity/review", request);
            // An answer without device_fingerprint gives null from optString, so it fails this
            // check too and nothing from it is stored.
            if (!fingerprint.equals(answer.optString("device_fingerprint", null))) {
                throw new IOException("review answer names another device");
            }
            status = answer.optString("status", null);
            issue = answer.optString("issue", null);
            if ("approved".equals(status)) {
                // The ticket is decoded before the approval is written, so a missing or malformed
                // ticket_hex throws and leaves no approval behind.
                byte[] ticket = AstraPlayIntegrityGate.decodeTicket(
                        answer.getString("ticket_hex"));
                // The approval file stores the fingerprint that was approved.
                writeFile(context, APPROVAL_FILE + serverId,
                        fingerprint.getBytes(StandardCharsets.UTF_8));
                delete(context, PENDING_FILE + serverId);
                return ticket;
            }
            if ("pending".equals(status)) {
                JSONObject record = new JSONObject();
                record.put("status", status);
                record.put("issue", issue);
                // issued_at comes from the answer and defaults to 0; last_attempt is this call's
                // time, so a later call can pass both to retryProof.
                record.put("issued_at", answer.optLong("issued_at", 0L));
                record.put("last_attempt", now);
                record.put("login", account);
                writeFile(context, PENDING_FILE + serverId,
                        record.toString().getBytes(StandardCharsets.UTF_8));
            } else {
                // Any status other than approved or pending drops the pending record, but only
                // rejected and revoked also withdraw an approval; an unknown status leaves it.
                delete(context, PENDING_FILE + serverId);
                if ("rejected".equals(status) || "revoked".equals(status)) {
                    delete(context, APPROVAL_FILE + serverId);
                }
            }
            // Pending and every non-approved status reach this throw, so a caller gets a ticket
            // only through the approved branch.
            throw new IOException("review not approved");
        } catch (Exception failure) {
            // Local throws, JSON errors and transport errors all land here and keep the original
            // as the cause.
            throw new ReviewRefusedException(AstraDeviceReviewOutcome.reason(status, issue),
                    AstraDeviceReviewOutcome.supportCode(fingerprint), failure);
        }
    }

    /**
     * The fingerprint is 16 random bytes as lowercase hex, made once per install.
     */
    private static synchronized String fingerprint(Context context) throws IOException {
        // synchronized keeps two concurrent first calls from each writing a different fingerprint.
        // A stored value is reused only if it is exactly 32 lowercase hex digits; anything else is
        // replaced by a new one.
        File file = new File(context.getFilesDir(), FINGERPRINT_FILE);
        if (file.isFile()) {
            String stored = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            if (stored.matches("[0-9a-f]{32}")) {
                return stored;
            }
        }
        byte[] random = new byte[16];
        new SecureRandom().nextBytes(random);
        StringBuilder hex = new StringBuilder(32);
        // Masking gives 0..255, so each byte prints as exactly two digits (-1 as ff), and 16 bytes
        // make 32 characters.
        for (byte value : random) {
            hex.append(String.format(Locale.ROOT, "%02x", value & 0xff));
        }
        writeFile(context, FINGERPRINT_FILE, hex.toString().getBytes(StandardCharsets.UTF_8));
        return hex.toString();
    }

    /**
     * Written like the Huawei marker. Clearing it fails when the old marker cannot be deleted, so
     * a commit never leaves a marker on a ticket that no review issued.
     */
    static void markTicket(Context context, boolean physicalReviewTicket) throws IOException {
        // A null context fails loudly here, unlike clearTicketMarker, which ignores it.
        if (context == null) {
            throw new IOException("missing context");
        }
        if (physicalReviewTicket) {
            // The fixed four-byte content is never read back here; the file's presence is the
            // state.
            writeFile(context, TICKET_MARKER_FILE, new byte[] {'A', 'S', 'R', 'M'});
        } else if (!delete(context, TICKET_MARKER_FILE)) {
            throw new IOException("review ticket marker clear failed");
        }
    }

    /**
     * A best-effort counterpart of markTicket: it ignores failed deletes and a null context.
     */
    static void clearTicketMarker(Context context) {
        if (context == null) {
            return;
        }
        delete(context, TICKET_MARKER_FILE);
        delete(context, TICKET_MARKER_FILE + ".tmp");
    }

    private static void writeFile(Context context, String name, byte[] data) throws IOException {
        File target = new File(context.getFilesDir(), name);
        File staging = new File(context.getFilesDir(), name + ".tmp");
        // Opening with false truncates a stale staging file. The sync puts the bytes on storage
        // before the rename makes them visible under the real name.
        try (FileOutputStream output = new FileOutputStream(staging, false)) {
            output.write(data);
            output.getFD().sync();
        }
        // If the rename fails, the target keeps its old contents and the .tmp file stays behind.
        if (!staging.renameTo(target)) {
            throw new IOException("review file commit failed");
        }
    }

    private static boolean delete(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        // A file that is already absent counts as deleted, so repeated deletes return true.
        return !file.exists() || file.delete();
    }
}
