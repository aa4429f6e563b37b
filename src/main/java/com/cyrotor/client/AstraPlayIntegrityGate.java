/*
 * Gates entry to a server behind a 16-byte admission ticket that a backend issues, reached through
 * one of four flows: a Play Integrity token, a compatibility code, a JWS from
 * AstraHuaweiIntegrityProvider, or AstraPhysicalDeviceReview. Each flow registers a request with
 * the shared REQUESTS tracker and schedules a 90-second timeout on the main-thread handler.
 * Network calls run on worker threads, and isPending is checked again after each asynchronous hop,
 * so a cancelled, timed-out or abandoned request stops without a callback. A verified ticket is
 * written to a synced temporary file and moved into place inside REQUESTS.commit. Failures go
 * through fail, and results reach the Listener only on the main thread; refresh callers pass no
 * listener and poll getRefreshState with the returned request id.
 */
package com.cyrotor.client;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.integrity.IntegrityManagerFactory;
import com.google.android.play.core.integrity.StandardIntegrityException;
import com.google.android.play.core.integrity.StandardIntegrityManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONObject;

/**
 * Holds static entry points only and has a private constructor. Every flow shares the REQUESTS
 * tracker and the UI_HANDLER, so only one request per owner can make progress at a time, as far as
 * begin allows.
 */
final class AstraPlayIntegrityGate {
    private static final String LOG_TAG = "AstraPlayIntegrity";
    /**
     * decodeTicket requires the first four decoded bytes to equal these ASCII bytes, so a
     * well-formed 32-character hex string with any other start is still rejected.
     */
    private static final byte[] TICKET_PREFIX = new byte[] {'A', 'S', 'P', 'I'};
    /**
     * Exact ticket size; decodeTicket accepts only 32 lowercase hex characters, two per byte.
     */
    private static final int TICKET_BYTES = 16;
    /**
     * Name inside the app files directory. writeTicket also uses it as the prefix of its temporary
     * files, which keeps the final rename within one directory.
     */
    private static final String TICKET_FILE = "play_integrity_ticket.bin";
    /**
     * Applied per connection in postJson. A connect of up to 10 s plus reads of up to 15 s each
     * still fit several round trips inside the 90 s request timeout.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10_000;
    private static final int READ_TIMEOUT_MILLIS = 15_000;
    /**
     * Upper bound for both success and 403 error bodies read through readBounded: 16 full
     * 2048-byte buffers.
     */
    private static final int MAXIMUM_RESPONSE_BYTES = 32_768;
    // Google Cloud project number used for Play Integrity token preparation.
    private static final long CLOUD_PROJECT_NUMBER = 0L;
    /**
     * Main-looper handler. It carries the timeout runnables, the main-thread continuations of
     * every flow and all listener deliveries.
     */
    private static final Handler UI_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Single tracker shared by all flows. Its clock is elapsedRealtime, which keeps counting
     * through deep sleep and does not move when the wall clock is changed.
     */
    private static final AstraIntegrityRefreshState REQUESTS = new AstraIntegrityRefreshState(
            new AstraIntegrityRefreshState.Clock() {
                @Override
                public long nowMillis() {
                    return SystemClock.elapsedRealtime();
                }
            });

    /**
     * Result of requestChallenge. Its id is echoed back to the server as challenge_id, and
     * requestHash is what the Play token request is bound to.
     */
    private static final class Challenge {
        final String id;
        final String requestHash;

        Challenge(String id, String requestHash) {
            this.id = id;
            this.requestHash = requestHash;
        }
    }

    /**
     * After trim and upper-casing, a code must be "ASTRA-" plus seven dash-terminated groups of
     * five characters from A–Z and 2–7, then four more: 39 code characters, 52 in total. Lowercase
     * input therefore passes once it is normalised.
     */
    private static final String COMPATIBILITY_CODE_PATTERN =
            "^ASTRA-(?:[A-Z2-7]{5}-){7}[A-Z2-7]{4}$";

    /**
     * Callbacks arrive on the main thread from postResult, postStartFailure or
     * completeRemediation. onRejected receives a reason string such as BUSY, TIMEOUT, NETWORK or a
     * normalised server reason class.
     */
    interface Listener {
        void onApproved();

        void onRejected(String reason);
    }

    /**
     * Only these two remediation values exist past normalizeRemediation; any other server value
     * collapses to NONE.
     */
    private static final String REMEDIATION_NONE = "NONE";
    private static final String REMEDIATION_GET_INTEGRITY = "GET_INTEGRITY";

    /**
     * Thrown by postJson for an HTTP 403 or for an endpoint that resolves outside the base.
     * Because it extends IOException, callers must test for it before treating a failure as
     * transport: failException maps it to result 3 with its reason, and any other exception to
     * result 4 NETWORK.
     */
    static final class AdmissionRejectedException extends IOException {
        private static final long serialVersionUID = 1L;
        final String reason;
        final String remediation;

        /**
         * Used where no remediation applies, such as the CONFIG rejection in postJson.
         */
        AdmissionRejectedException(String reason) {
            this(reason, REMEDIATION_NONE);
        }

        AdmissionRejectedException(String reason, String remediation) {
            super(reason);
            this.reason = reason;
            this.remediation = remediation;
        }
    }

    static boolean isRequired() {
        return true;
    }

    /**
     * One-shot guard for the remediation dialog. Its callbacks (success, failure, start exception)
     * may each try to report, but the AtomicBoolean lets at most one reach the listener.
     */
    private static final class RemediationAttempt {
        private final AtomicBoolean completed = new AtomicBoolean(false);

        /**
         * Checked before the dialog is shown. A finishing or destroyed activity abandons the
         * attempt here, so any later completeRemediation finds it already completed and drops its
         * result.
         */
        boolean isActive(Activity activity) {
            if (completed.get()) {
                return false;
            }
            if (activity.isFinishing() || activity.isDestroyed()) {
                abandon();
                return false;
            }
            return true;
        }

        /**
         * The first caller flips completed and wins. It still returns false if the activity has
         * gone away by then, and because the flag is already set, no other callback can deliver
         * afterwards.
         */
        boolean claim(Activity activity) {
            if (!completed.compareAndSet(false, true)) {
                return false;
            }
            return !activity.isFinishing() && !activity.isDestroyed();
        }

        /**
         * Marks the attempt done without delivering. compareAndSet leaves an earlier claim
         * untouched.
         */
        void abandon() {
            completed.compareAndSet(false, true);
        }
    }

    private AstraPlayIntegrityGate() {
    }

    /**
     * Returns with no callback at all when any required argument is null. A stored physical-device
     * approval for this server takes priority and routes to enqueueDeviceReview, where
     * allowRemediation has no effect. Otherwise the Play Integrity flow starts as a fresh,
     * non-refresh request.
     */
    static void authorize(
            final Activity activity,
            final int serverId,
            AstraIntegrityRefreshState.Owner owner,
            final Listener listener,
            boolean allowRemediation) {
        if (activity == null || owner == null || listener == null) {
            return;
        }
        if (AstraPhysicalDeviceReview.hasApproval(activity, serverId)) {
            enqueueDeviceReview(
                    activity, serverId, owner, listener, false);
            return;
        }
        enqueueAuthorize(activity, serverId, owner, listener, false, allowRemediation);
    }


    /**
     * A null code becomes the empty string, which later fails COMPATIBILITY_CODE_PATTERN rather
     * than throwing. Trimming and upper-casing with Locale.US happen here, before the request is
     * registered.
     */
    static void authorizeCompatibility(
            final Activity activity,
            final int serverId,
            AstraIntegrityRefreshState.Owner owner,
            final String rawCode,
            final Listener listener) {
        if (activity == null || owner == null || listener == null) {
            return;
        }
        final String code = rawCode == null
                ? "" : rawCode.trim().toUpperCase(Locale.US);
        // A null request means the tracker would not start another one for this owner. That is
        // reported as BUSY through postStartFailure, since there is no request to fail.
        final AstraIntegrityRefreshState.Request req = REQUESTS.begin(owner, true);
        if (req == null) {
            Log.w(LOG_TAG, "request_start_rejected reason=busy stage=compatibility");
            postStartFailure(activity, listener, "BUSY");
            return;
        }
        // The timeout is armed before any work starts. If REQUESTS.timeout claims the request
        // after 90 s, TIMEOUT is delivered, and every later isPending check in the flow returns
        // false. A handler that refuses the post, as on a quitting looper, fails the request at
        // once with NETWORK.
        if (!UI_HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (REQUESTS.timeout(req)) {
                    postResult(activity, req, listener, 4, "TIMEOUT");
                }
            }
        }, 90000L)) {
            Log.w(LOG_TAG, "request_start_rejected reason=handler stage=compatibility");
            fail(activity, req, listener, 4, "NETWORK");
            return;
        }
        // Work begins on a later main-loop turn, never inline in the caller, so the caller returns
        // before any validation or callback runs.
        if (!UI_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                startCompatibility(
                        activity, serverId, code, req, listener);
            }
        })) {
            Log.w(LOG_TAG, "request_start_rejected reason=handler stage=compatibility");
            fail(activity, req, listener, 4, "NETWORK");
        }
    }

    /**
     * Runs on the main thread. It validates locally, then moves all network work to one worker
     * thread, which checks pending state again after each blocking call.
     */
    private static void startCompatibility(
            final Activity activity,
            final int serverId,
            final String code,
            final AstraIntegrityRefreshState.Request req,
            final Listener listener) {
        if (!isPending(activity, req)) {
            return;
        }
        // An unsupported server id and a malformed code report the same COMPATIBILITY_CODE reason
        // with result 3.
        if (!AstraServerConfig.isSupported(serverId)
                || !code.matches(COMPATIBILITY_CODE_PATTERN)) {
            fail(activity, req, listener, 3, "COMPATIBILITY_CODE");
            return;
        }
        final String localFailure;
        try {
            // Refresh is always false for this flow. prepare receives a cleanup that clears
            // admission files. A false return ends this attempt here without any callback, because
            // the tracker no longer wants it to proceed.
            if (!REQUESTS.prepare(req, false, new Runnable() {
                @Override
                public void run() {
                    AstraAndroidDeviceGate.clearAdmissionFiles(activity);
                }
            })) {
                return;
            }
            // validateLocalDevice returns null when the device passes; any non-null value becomes
            // the rejection reason with result 3.
            localFailure = AstraAndroidDeviceGate.validateLocalDevice(activity);
        } catch (Exception caught) {
            fail(activity, req, listener, 4, "NETWORK");
            return;
        }
        if (localFailure != null) {
            fail(activity, req, listener, 3, localFailure);
            return;
        }
        startWorker(
                activity,
                req,
                listener,
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!isPending(activity, req)) {
                                        return;
                                    }
                                    // Unlike the Play flow, no platform token is requested. The
                                    // verify call instead carries the installed version code, the
                                    // signer digest and the normalised code with the challenge id.
                                    long version = installedVersion(activity);
                                    String signer = installedSignerDigest(activity);
                                    Challenge challenge = requestChallenge(
                                            serverId, version);
                                    if (!isPending(activity, req)) {
                                        return;
                                    }
                                    JSONObject verification =
                                            new JSONObject();
                                    verification.put(
                                            "challenge_id", challenge.id);
                                    verification.put("server_id", serverId);
                                    verification.put("app_version", version);
                                    verification.put("signer_sha256", signer);
                                    verification.put(
                                            "compatibility_code", code);
                                    JSONObject result = postJson(
                                            "v1/android/integrity/verify",
                                            verification);
                                    if (!isPending(activity, req)) {
                                        return;
                                    }
                                    // ticket_hex must pass decodeTicket (32 lowercase hex with the
                                    // expected prefix); otherwise the IOException becomes NETWORK
                                    // through failException.
                                    byte[] ticket = decodeTicket(result.getString("ticket_hex"));
                                    // A false return means the tracker did not commit this
                                    // request, for example because it timed out meanwhile, so no
                                    // success is posted.
                                    if (writeTicket(activity, ticket, req)) {
                                        postResult(activity, req, listener, 2, null);
                                    }
                                } catch (Exception caught) {
                                    Log.w(LOG_TAG, "compatibility_failed class="
                                            + caught.getClass().getSimpleName());
                                    // Server rejections pass their normalised reason with result
                                    // 3; JSON, format and transport errors become NETWORK with
                                    // result 4.
                                    failException(activity, req, listener, caught);
                                }
                            }
                        },
                        "AstraIntegrityCompatibility"));
    }

    /**
     * Returns silently on null arguments, like authorize. The request id from
     * enqueueHuaweiAuthorize is discarded because results come through the listener.
     */
    static void authorizeHuawei(
            final Activity activity,
            final int serverId,
            AstraIntegrityRefreshState.Owner owner,
            final Listener listener) {
        if (activity == null || owner == null || listener == null) {
            return;
        }
        enqueueHuaweiAuthorize(activity, serverId, owner, listener, false);
    }

    /**
     * Shared by authorizeHuawei, which passes a listener, and beginRefresh, which passes null and
     * refresh true. Returns the request id, or 0 when the request could not be started or
     * scheduled.
     */
    private static int enqueueHuaweiAuthorize(
            final Activity activity,
            final int serverId,
            AstraIntegrityRefreshState.Owner owner,
            final Listener listener,
            final boolean refresh) {
        final AstraIntegrityRefreshState.Request req =
                REQUESTS.begin(owner, listener != null);
        if (req == null) {
            Log.w(LOG_TAG, "request_start_rejected reason=busy stage=huawei");
            postStartFailure(activity, listener, "BUSY");
            return 0;
        }
        if (!UI_HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (REQUESTS.timeout(req)) {
                    postResult(activity, req, listener, 4, "TIMEOUT");
                }
            }
        }, 90000L)) {
            fail(activity, req, listener, 4, "NETWORK");
            return 0;
        }
        if (!UI_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                startHuawei(activity, serverId, req, listener, refresh);
            }
        })) {
            fail(activity, req, listener, 4, "NETWORK");
            return 0;
        }
        return req.id;
    }

    private static void startHuawei(
            final Activity activity,
            final int serverId,
            final AstraIntegrityRefreshState.Request req,
            final Listener listener,
            final boolean refresh) {
        if (!isPending(activity, req)) {
            return;
        }
        // An unsupported server and an unconfigured provider both end with HUAWEI_UNAVAILABLE and
        // result 4.
        if (!AstraServerConfig.isSupported(serverId)
                || !AstraHuaweiIntegrityProvider.isConfigured()) {
            fail(activity, req, listener, 4, "HUAWEI_UNAVAILABLE");
            return;
        }
        final String localFailure;
        try {
            if (!REQUESTS.prepare(req, refresh, new Runnable() {
                @Override
                public void run() {
                    AstraAndroidDeviceGate.clearAdmissionFiles(activity);
                }
            })) {
                return;
            }
            localFailure = AstraAndroidDeviceGate.validateLocalDevice(activity);
        } catch (RuntimeException caught) {
            fail(activity, req, listener, 4, "HUAWEI_PREPARE_FAILED");
            return;
        }
        if (localFailure != null) {
            fail(activity, req, listener, 3, localFailure);
            return;
        }
        startWorker(activity, req, listener,
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!isPending(activity, req)) {
                                return;
                            }
                            // The challenge round trip runs on this worker. The JWS request is
                            // then posted back to the main thread, so the provider is only called
                            // from there with the activity.
                            final HuaweiChallenge challenge = requestHuaweiChallenge(
                                    activity, serverId);
                            if (!isPending(activity, req)) {
                                return;
                            }
                            if (!UI_HANDLER.post(new Runnable() {
                                @Override
                                public void run() {
                                    requestHuaweiJws(
                                            activity, challenge, req, listener);
                                }
                            })) {
                                fail(activity, req, listener, 4, "NETWORK");
                            }
                        } catch (Exception caught) {
                            Log.w(LOG_TAG, "huawei_challenge_failed class="
                                    + caught.getClass().getSimpleName());
                            fail(activity, req, listener, 4,
                                    "HUAWEI_CHALLENGE_FAILED");
                        }
                    }
                }, "AstraHuaweiChallenge"));
    }

    /**
     * Hands the provider the 32 raw nonce bytes decoded in requestHuaweiChallenge, not the base64
     * text.
     */
    private static void requestHuaweiJws(
            final Activity activity,
            final HuaweiChallenge challenge,
            final AstraIntegrityRefreshState.Request req,
            final Listener listener) {
        if (!isPending(activity, req)) {
            return;
        }
        AstraHuaweiIntegrityProvider.requestJws(
                activity,
                challenge.nonce,
                new AstraHuaweiIntegrityProvider.Listener() {
                    @Override
                    public void onJws(String jws) {
                        verifyHuaweiJws(
                                activity, challenge, jws, req, listener);
                    }

                    @Override
                    public void onFailure(String reason) {
                        // A provider failure reason passes through only when it is
                        // HUAWEI_UNAVAILABLE or a code that AstraHuaweiDiagnostic recognises;
                        // anything else is reported as HUAWEI_INTEGRITY.
                        fail(activity, req, listener, 4,
                                "HUAWEI_UNAVAILABLE".equals(reason)
                                        || AstraHuaweiDiagnostic.isDiagnostic(reason)
                                        ? reason
                                        : "HUAWEI_INTEGRITY");
                    }
                });
    }

    /**
     * Runs the verify call on a new worker. The server id, version and signer are taken from the
     * challenge as captured when it was requested, not read again.
     */
    private static void verifyHuaweiJws(
            final Activity activity,
            final HuaweiChallenge challenge,
            final String jws,
            final AstraIntegrityRefreshState.Request req,
            final Listener listener) {
        if (!isPending(activity, req)) {
            return;
        }
        startWorker(activity, req, listener,
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if (!isPending(activity, req)) {
                                return;
                            }
                            JSONObject verification = new JSONObject();
                            // schema 1 matches the schema strictInteger demanded from the
                            // challenge response.
                            verification.put("schema", 1);
                            verification.put("challenge_id", challenge.id);
                            verification.put("server_id", challenge.serverId);
                            verification.put("app_version", challenge.appVersion);
                            verification.put(
                                    "signer_sha256", challenge.signerSha256);
                            verification.put("jws", jws);
                            JSONObject result = postJson(
                                    "v1/android/integrity/huawei/verify",
                                    verification);
                            if (!isPending(activity, req)) {
                                return;
                            }
                            // expires_in must be a JSON integer from 1 to 14400. A value such as
                            // 0, 20000 or the string "60" throws, which is classified below as
                            // HUAWEI_VERIFY_TRANSPORT.
                            strictInteger(
                                    result, "expires_in", 1, 14400);
                            byte[] ticket = decodeTicket(
                                    result.getString("ticket_hex"));
                            // Uses the overload that marks the stored ticket as coming from this
                            // flow, so a later beginRefresh chooses enqueueHuaweiAuthorize again.
                            if (writeHuaweiTicket(activity, ticket, req)) {
                                postResult(activity, req, listener, 2, null);
                            }
                        } catch (Exception caught) {
                            Log.w(LOG_TAG, "huawei_verification_failed class="
                                    + caught.getClass().getSimpleName());
                            // Failures are classified in three ways. A rejection with reason
                            // DEVICE_INTEGRITY gives HUAWEI_VERIFY_DEVICE with result 3. Any other
                            // rejection gives HUAWEI_VERIFY_APP with result 4. Network, JSON,
                            // range and ticket-format errors give HUAWEI_VERIFY_TRANSPORT with
                            // result 4.
                            if (caught instanceof AdmissionRejectedException
                                    && "DEVICE_INTEGRITY".equals(
                                            ((AdmissionRejectedException) caught)
                                                    .reason)) {
                                fail(activity, req, listener, 3, "HUAWEI_VERIFY_DEVICE");
                                return;
                            }
                            final String reason;
                            if (caught instanceof AdmissionRejectedException) {
                                reason = "HUAWEI_VERIFY_APP";
                            } else {
                                reason = "HUAWEI_VERIFY_TRANSPORT";
                            }
                            fail(activity, req, listener, 4, reason);
                        }
                    }
                }, "AstraHuaweiVerify"));
    }

    /**
     * Starts a listener-less re-admission and returns an id to poll through getRefreshState, or 0
     * if nothing started. A busy tracker also yields 0, since postStartFailure returns early
     * without a listener. Flows are chosen in this order: account admission via
     * AstraPhysicalDeviceReview, then a stored ticket marked for the JWS flow when its provider is
     * configured, then Play Integrity with remediation off.
     */
    static int beginRefresh(
            final Activity activity,
            final int serverId,
            AstraIntegrityRefreshState.Owner owner) {
        if (activity == null || owner == null || !AstraServerConfig.isSupported(serverId)
                || activity.isFinishing() || activity.isDestroyed()) {
            return 0;
        }
        if (AstraPhysicalDeviceReview.needsAccountAdmission(activity, serverId)) {
            return enqueueDeviceReview(
                    activity, serverId, owner, null, true);
        }
        if (AstraAndroidDeviceGate.isHuaweiTicket(activity)
                && AstraHuaweiIntegrityProvider.isConfigured()) {
            return enqueueHuaweiAuthorize(
                    activity, serverId, owner, null, true);
        }
        return enqueueAuthorize(activity, serverId, owner, null, true, false);
    }

    /**
     * The id must come from beginRefresh or one of the enqueue methods; 0 means that no request
     * was started.
     */
    static int getRefreshState(
            AstraIntegrityRefreshState.Owner owner, int requestId) {
        return REQUESTS.getState(owner, requestId);
    }

    static void cancelRefresh(
            AstraIntegrityRefreshState.Owner owner, int requestId) {
        REQUESTS.cancel(owner, requestId);
    }

    static void destroyRefresh(AstraIntegrityRefreshState.Owner owner) {
        REQUESTS.destroy(owner);
    }

    /**
     * Obtains a ticket through AstraPhysicalDeviceReview instead of a platform token. prepare, the
     * ticket request and the commit all run on one thread started here, not through startWorker.
     * Returns the request id, or 0 when begin or the timeout post fails.
     */
    private static int enqueueDeviceReview(
            final Activity activity,
            final int serverId,
            AstraIntegrityRefreshState.Owner owner,
            final Listener listener,
            final boolean refresh) {
        // Read on the calling thread before the worker starts. Other activity types yield null,
        // which selects the login-less obtainTicket.
        final String login = activity instanceof AstraNativeActivity
                ? ((AstraNativeActivity) activity).getAstraIntegrityLogin() : null;
        final AstraIntegrityRefreshState.Request req =
                REQUESTS.begin(owner, listener != null);
        if (req == null) {
            postStartFailure(activity, listener, "BUSY");
            return 0;
        }
        if (!UI_HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (REQUESTS.timeout(req)) {
                    postResult(activity, req, listener, 4, "TIMEOUT");
                }
            }
        }, 90000L)) {
            fail(activity, req, listener, 4, "NETWORK");
            return 0;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Here prepare runs on the worker thread, whereas the other flows call it on
                    // the main thread.
                    if (!isPending(activity, req)
                            || !REQUESTS.prepare(req, refresh, new Runnable() {
                                @Override
                                public void run() {
                                    AstraAndroidDeviceGate.clearAdmissionFiles(
                                            activity);
                                }
                            })) {
                        return;
                    }
                    byte[] result = login == null
                            ? AstraPhysicalDeviceReview.obtainTicket(
                                    activity, serverId)
                            : AstraPhysicalDeviceReview.obtainTicketForLogin(
                                    activity, serverId, login);
                    // Writes with physicalReviewTicket set and the JWS flag clear, so the commit
                    // records the ticket's origin and clears any JWS-flow marker. The empty reason
                    // is ignored, since result 2 calls onApproved.
                    if (writeTicket(activity, result, req, false, true)) {
                        postResult(activity, req, listener, 2, "");
                    }
                } catch (Exception warmFailure) {
                    // Any exception, including a server rejection, reports REVIEW with result 4.
                    fail(activity, req, listener, 4, "REVIEW");
                }
            }
        }, "AstraReviewAdmission").start();
        return req.id;
    }

    /**
     * Shared by authorize, which passes a listener and the caller's allowRemediation, and
     * beginRefresh, which passes null, refresh true and no remediation. It returns the request id
     * or 0, like the other enqueue methods.
     */
    private static int enqueueAuthorize(
            final Activity activity,
            final int serverId,
            AstraIntegrityRefreshState.Owner owner,
            final Listener listener,
            final boolean refresh,
            final boolean allowRemediation) {
        final AstraIntegrityRefreshState.Request req = REQUESTS.begin(owner, listener != null);
        if (req == null) {
            Log.w(LOG_TAG, "request_start_rejected reason=busy");
            postStartFailure(activity, listener, "BUSY");
            return 0;
        }
        if (!UI_HANDLER.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (REQUESTS.timeout(req)) {
                    Log.w(LOG_TAG, "request_timeout stage=admission");
                    postResult(activity, req, listener, 4, "TIMEOUT");
                }
            }
        }, 90000L)) {
            Log.w(LOG_TAG, "request_start_rejected reason=handler");
            fail(activity, req, listener, 4, "NETWORK");
            return 0;
        }
        if (!UI_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                // Calls the private overload that takes a registered Request, not the public entry
                // point.
                authorize(activity, serverId, req, listener, refresh, allowRemediation);
            }
        })) {
            Log.w(LOG_TAG, "request_start_rejected reason=handler");
            fail(activity, req, listener, 4, "NETWORK");
            return 0;
        }
        return req.id;
    }

    /**
     * Used only when begin refused to register a request, so nothing in REQUESTS is updated.
     * Delivery is inline on the main thread and posted from other threads, and it is dropped when
     * the activity is finishing.
     */
    private static void postStartFailure(
            final Activity activity, final Listener listener, final String reason) {
        if (listener == null) {
            return;
        }
        Runnable deliver = new Runnable() {
            @Override
            public void run() {
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    listener.onRejected(reason);
                }
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
        } else if (!UI_HANDLER.post(deliver)) {
            Log.w(LOG_TAG, "request_start_delivery_failed reason=" + reason);
        }
    }

    /**
     * When the activity is finishing or destroyed, all state for the request's owner is destroyed,
     * not just this request, and every flow stops at its next check.
     */
    private static boolean isPending(
            Activity activity, AstraIntegrityRefreshState.Request req) {
        if (activity.isFinishing() || activity.isDestroyed()) {
            REQUESTS.destroy(req.owner);
            return false;
        }
        return REQUESTS.isPending(req);
    }

    /**
     * Main-thread step of the Play Integrity flow. An unsupported server is rejected as CONFIG
     * with result 3 before prepare runs, so no admission files are touched in that case.
     */
    private static void authorize(
            final Activity activity,
            final int serverId,
            final AstraIntegrityRefreshState.Request req,
            final Listener listener,
            final boolean refresh,
            final boolean allowRemediation) {
        if (!isPending(activity, req)) {
            return;
        }
        if (!AstraServerConfig.isSupported(serverId)) {
            fail(activity, req, listener, 3, "CONFIG");
            return;
        }
        final String localFailure;
        try {
            if (!REQUESTS.prepare(req, refresh, new Runnable() {
                @Override
                public void run() {
                    AstraAndroidDeviceGate.clearAdmissionFiles(activity);
                }
            })) {
                return;
            }
            localFailure = AstraAndroidDeviceGate.validateLocalDevice(activity);
        } catch (Exception caught) {
            fail(activity, req, listener, 4, "NETWORK");
            return;
        }
        if (localFailure != null) {
            fail(activity, req, listener, 3, localFailure);
            return;
        }
        startChallenge(activity, serverId, req, listener, allowRemediation);
    }

    private static void startChallenge(
            final Activity activity,
            final int serverId,
            final AstraIntegrityRefreshState.Request req,
            final Listener listener,
            final boolean allowRemediation) {
        startWorker(
                activity,
                req,
                listener,
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!isPending(activity, req)) {
                                        return;
                                    }
                                    // The two-argument requestChallenge reads the installed
                                    // version first. After it returns, the Play API calls are
                                    // posted back to the main thread, where requestPlayToken runs.
                                    final Challenge challenge =
                                            requestChallenge(
                                                    activity, serverId);
                                    UI_HANDLER.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    requestPlayToken(
                                                            activity,
                                                            serverId,
                                                            challenge,
                                                            req,
                                                            listener,
                                                            allowRemediation);
                                                }
                                            });
                                } catch (Exception caught) {
                                    Log.w(
                                            LOG_TAG,
                                            "challenge_failed class="
                                                    + caught.getClass()
                                                            .getSimpleName());
                                    failException(activity, req, listener, caught);
                                }
                            }
                        },
                        "AstraIntegrityChallenge"));
    }

    /**
     * Uses the two-step Standard Integrity API: prepare a token provider for the cloud project,
     * then request a token bound to the challenge's requestHash. Pending state is checked again
     * when the provider arrives and again in verifyToken. A failure of either task goes to
     * handleIntegrityFailure, labelled PREPARE or TOKEN.
     */
    private static void requestPlayToken(
            final Activity activity,
            final int serverId,
            final Challenge challenge,
            final AstraIntegrityRefreshState.Request req,
            final Listener listener,
            final boolean allowRemediation) {
        if (!isPending(activity, req)) {
            return;
        }
        try {
            final StandardIntegrityManager manager =
                    IntegrityManagerFactory.createStandard(activity);
            Task<StandardIntegrityManager.StandardIntegrityTokenProvider> prepareTask =
                    manager.prepareIntegrityToken(
                            StandardIntegrityManager.PrepareIntegrityTokenRequest.builder()
                                    .setCloudProjectNumber(CLOUD_PROJECT_NUMBER)
                                    .build());
            prepareTask.addOnSuccessListener(
                    new OnSuccessListener<
                            StandardIntegrityManager.StandardIntegrityTokenProvider>() {
                        @Override
                        public void onSuccess(
                                final StandardIntegrityManager.StandardIntegrityTokenProvider tokenProvider) {
                            if (!isPending(activity, req)) {
                                return;
                            }
                            try {
                                // requestHash is the SHA-256 of the challenge id, nonce and server
                                // id, so the resulting token can only match this challenge.
                                Task<StandardIntegrityManager.StandardIntegrityToken>
                                        integrityTask =
                                        tokenProvider.request(
                                                StandardIntegrityManager
                                                        .StandardIntegrityTokenRequest
                                                        .builder()
                                                        .setRequestHash(
                                                                challenge
                                                                        .requestHash)
                                                        .build());
                                integrityTask.addOnSuccessListener(
                                        new OnSuccessListener<
                                                StandardIntegrityManager
                                                        .StandardIntegrityToken>() {
                                            @Override
                                            public void onSuccess(
                                                    StandardIntegrityManager
                                                                    .StandardIntegrityToken
                                                            integrityToken) {
                                                verifyToken(
                                                        activity,
                                                        serverId,
                                                        challenge,
                                                        manager,
                                                        integrityToken,
                                                        req,
                                                        listener,
                                                        allowRemediation);
                                            }
                                        });
                                integrityTask.addOnFailureListener(
                                        new OnFailureListener() {
                                            @Override
                                            public void onFailure(Exception caught) {
                                                handleIntegrityFailure(
                                                        activity,
                                                        manager,
                                                        caught,
                                                        req,
                                                        listener,
                                                        allowRemediation,
                                                        "TOKEN");
                                            }
                                        });
                            } catch (RuntimeException caught) {
                                // A synchronous throw while building or issuing the token request
                                // fails with INTEGRITY and result 4, never with remediation.
                                fail(activity, req, listener, 4, "INTEGRITY");
                            }
                        }
                    });
            prepareTask.addOnFailureListener(
                    new OnFailureListener() {
                        @Override
                        public void onFailure(Exception caught) {
                            handleIntegrityFailure(
                                    activity,
                                    manager,
                                    caught,
                                    req,
                                    listener,
                                    allowRemediation,
                                    "PREPARE");
                        }
                    });
        } catch (RuntimeException caught) {
            // Covers synchronous failures of createStandard or prepareIntegrityToken; the
            // asynchronous ones reach handleIntegrityFailure instead.
            Log.w(LOG_TAG, "integrity_start_failed class=" + caught.getClass().getSimpleName());
            fail(activity, req, listener, 4, "INTEGRITY");
        }
    }

    /**
     * Sends the token with the challenge id and server id. If the server refuses with remediation
     * GET_INTEGRITY while remediation is allowed and a listener exists, the same token is handed
     * to the remediation dialog; every other failure goes through failException.
     */
    private static void verifyToken(
            final Activity activity,
            final int serverId,
            final Challenge challenge,
            final StandardIntegrityManager manager,
            final StandardIntegrityManager.StandardIntegrityToken token,
            final AstraIntegrityRefreshState.Request req,
            final Listener listener,
            final boolean allowRemediation) {
        if (!isPending(activity, req)) {
            return;
        }
        startWorker(
                activity,
                req,
                listener,
                new Thread(
                        new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    if (!isPending(activity, req)) {
                                        return;
                                    }
                                    JSONObject admission = new JSONObject();
                                    admission.put("challenge_id", challenge.id);
                                    admission.put("server_id", serverId);
                                    // token() is read on the worker thread just before the POST;
                                    // the token object is also kept for a possible dialog.
                                    admission.put("integrity_token", token.token());
                                    JSONObject result =
                                            postJson("v1/android/integrity/verify", admission);
                                    if (!isPending(activity, req)) {
                                        return;
                                    }
                                    byte[] ticket = decodeTicket(result.getString("ticket_hex"));
                                    if (writeTicket(activity, ticket, req)) {
                                        postResult(activity, req, listener, 2, null);
                                    }
                                } catch (Exception caught) {
                                    Log.w(
                                            LOG_TAG,
                                            "verification_failed class="
                                                    + caught.getClass().getSimpleName());
                                    if (caught instanceof AdmissionRejectedException) {
                                        AdmissionRejectedException admission =
                                                (AdmissionRejectedException) caught;
                                        if (allowRemediation
                                                && listener != null
                                                && REMEDIATION_GET_INTEGRITY.equals(admission.remediation)) {
                                            showRemediationDialog(
                                                    activity, manager,
                                                    new StandardIntegrityManager.StandardIntegrityDialogRequest.StandardIntegrityResponse.TokenResponse(token),
                                                    req, listener, admission.reason);
                                            return;
                                        }
                                    }
                                    failException(activity, req, listener, caught);
                                }
                            }
                        },
                        "AstraIntegrityVerify"));
    }

    /**
     * Exceptions that are not StandardIntegrityException are logged with code 0 and treated as
     * non-remediable, so they always end in INTEGRITY with result 4. A remediable platform error
     * opens the dialog only when remediation is allowed and a listener is present.
     */
    private static void handleIntegrityFailure(
            Activity activity, StandardIntegrityManager manager, Exception caught,
            AstraIntegrityRefreshState.Request req, Listener listener,
            boolean allowRemediation, String stage) {
        StandardIntegrityException platformFailure = caught instanceof StandardIntegrityException
                ? (StandardIntegrityException) caught : null;
        int providerCode = platformFailure != null ? platformFailure.getErrorCode() : 0;
        boolean remediable = platformFailure != null && platformFailure.isRemediable();
        Log.w(LOG_TAG, "sdk_failure stage=" + stage
                + " code=" + providerCode
                + " remediable=" + remediable
                + " class=" + caught.getClass().getSimpleName());
        if (allowRemediation && listener != null && remediable) {
            showRemediationDialog(activity, manager,
                    new StandardIntegrityManager.StandardIntegrityDialogRequest.StandardIntegrityResponse.ExceptionDetails(platformFailure),
                    req, listener, "INTEGRITY");
            return;
        }
        fail(activity, req, listener, 4, "INTEGRITY");
    }

    /**
     * Detaches the request from the tracker before showing anything; false means another outcome
     * already took it, and nothing is shown. After detaching, the outcome reaches the listener
     * only through completeRemediation, never through postResult. If the post fails, the attempt
     * is abandoned and the listener hears nothing.
     */
    private static void showRemediationDialog(
            final Activity activity,
            final StandardIntegrityManager manager,
            final StandardIntegrityManager.StandardIntegrityDialogRequest.StandardIntegrityResponse integrityResponse,
            final AstraIntegrityRefreshState.Request req,
            final Listener listener,
            final String originalReason) {
        if (!REQUESTS.detachForRemediation(req)) {
            return;
        }
        final RemediationAttempt attempt = new RemediationAttempt();
        if (!UI_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (!attempt.isActive(activity)) {
                    return;
                }
                AstraDiagnosticReporter.recordBreadcrumb(activity, 36);
                try {
                    StandardIntegrityManager.StandardIntegrityDialogRequest request =
                            StandardIntegrityManager.StandardIntegrityDialogRequest.builder()
                                    .setActivity(activity)
                                    .setTypeCode(4)
                                    .setStandardIntegrityResponse(integrityResponse)
                                    .build();
                    Task<Integer> task = manager.showDialog(request);
                    task.addOnSuccessListener(new OnSuccessListener<Integer>() {
                        @Override
                        public void onSuccess(Integer dialogResult) {
                            // A dialog result of 3 reports REMEDIATED; any other or null result
                            // reports the reason that started remediation. Both paths call
                            // onRejected, so approval never comes from this method.
                            if (dialogResult != null
                                    && dialogResult.intValue() == 3) {
                                completeRemediation(activity, attempt, listener,
                                        37,
                                        "REMEDIATED");
                            } else {
                                completeRemediation(activity, attempt, listener,
                                        38,
                                        originalReason);
                            }
                        }
                    });
                    task.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception caught) {
                            Log.w(LOG_TAG, "remediation_failed class="
                                    + caught.getClass().getSimpleName());
                            completeRemediation(activity, attempt, listener,
                                    38,
                                    originalReason);
                        }
                    });
                } catch (RuntimeException caught) {
                    Log.w(LOG_TAG, "remediation_start_failed class="
                            + caught.getClass().getSimpleName());
                    completeRemediation(activity, attempt, listener,
                            38,
                            originalReason);
                }
            }
        })) {
            attempt.abandon();
        }
    }

    /**
     * Posts delivery to the main thread, where claim makes sure only the first of the dialog
     * callbacks records its breadcrumb and notifies the listener. If the post is refused, the
     * attempt is abandoned so no later callback delivers.
     */
    private static void completeRemediation(
            final Activity activity, final RemediationAttempt attempt, final Listener listener,
            final int breadcrumbEvent, final String reason) {
        if (!UI_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (!attempt.claim(activity)) {
                    return;
                }
                AstraDiagnosticReporter.recordBreadcrumb(activity, breadcrumbEvent);
                listener.onRejected(reason);
            }
        })) {
            attempt.abandon();
        }
    }

    /**
     * Worker threads are marked daemon. A failure to start one, such as a second start or a thread
     * limit, fails the request with NETWORK and result 4.
     */
    private static void startWorker(
            Activity activity,
            AstraIntegrityRefreshState.Request req,
            Listener listener,
            Thread worker) {
        try {
            worker.setDaemon(true);
            worker.start();
        } catch (RuntimeException caught) {
            fail(activity, req, listener, 4, "NETWORK");
        }
    }

    /**
     * Convenience form for flows that have only a Context; installedVersion may throw for a
     * version outside 1 to 2,100,000,000.
     */
    private static Challenge requestChallenge(
            Context context, int serverId) throws Exception {
        return requestChallenge(serverId, installedVersion(context));
    }

    /**
     * The server must return a 32-character lowercase hex id and a nonce of 32 to 128 URL-safe
     * base64 characters, or IOException is thrown. The hash input is four newline-separated lines:
     * the fixed label, the id, the nonce and the decimal server id, for example
     * "...v1\n<id>\n<nonce>\n7". Its 32-byte SHA-256 is encoded as unpadded URL-safe base64, 43
     * characters.
     */
    private static Challenge requestChallenge(
            int serverId, long appVersion) throws Exception {
        JSONObject request = new JSONObject();
        request.put("server_id", serverId);
        request.put("app_version", appVersion);
        JSONObject response = postJson("v1/android/integrity/challenge", request);
        String challengeId = response.getString("challenge_id");
        String nonce = response.getString("nonce");
        if (!challengeId.matches("[0-9a-f]{32}") || !nonce.matches("[A-Za-z0-9_-]{32,128}")) {
            throw new IOException("invalid challenge");
        }
        String material = "astra-android-integrity-v1\n"
                + challengeId
                + '\n'
                + nonce
                + '\n'
                + serverId;
        byte[] digest =
                MessageDigest.getInstance("SHA-256")
                        .digest(material.getBytes(StandardCharsets.UTF_8));
        String requestHash = Base64.encodeToString(
                digest,
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        return new Challenge(challengeId, requestHash);
    }

    /**
     * The constructor clones the nonce, so later changes to the caller's array do not alter the
     * challenge.
     */
    private static final class HuaweiChallenge {
        final String id;
        final byte[] nonce;
        final int serverId;
        final long appVersion;
        final String signerSha256;

        HuaweiChallenge(
                String id,
                byte[] nonce,
                int serverId,
                long appVersion,
                String signerSha256) {
            this.id = id;
            this.nonce = nonce.clone();
            this.serverId = serverId;
            this.appVersion = appVersion;
            this.signerSha256 = signerSha256;
        }
    }

    /**
     * The request carries schema 1, the version, the fixed distribution "sideload" and the signer
     * digest. The response must have schema exactly 1, expires_in from 1 to 120, a 32-hex id and a
     * 43-character URL-safe nonce that decodes to 32 bytes; anything else throws IOException.
     */
    private static HuaweiChallenge requestHuaweiChallenge(
            Context context, int serverId) throws Exception {
        long version = installedVersion(context);
        String signer = installedSignerDigest(context);
        JSONObject request = new JSONObject();
        request.put("schema", 1);
        request.put("server_id", serverId);
        request.put("app_version", version);
        request.put("distribution", "sideload");
        request.put("signer_sha256", signer);
        JSONObject response = postJson(
                "v1/android/integrity/huawei/challenge", request);
        strictInteger(response, "schema", 1, 1);
        strictInteger(
                response, "expires_in", 1, 120);
        String challengeId = response.getString("challenge_id");
        String nonceB64 = response.getString("nonce");
        if (!challengeId.matches("[0-9a-f]{32}")
                || !nonceB64.matches("[A-Za-z0-9_-]{43}")) {
            throw new IOException("invalid Huawei challenge");
        }
        byte[] nonce;
        try {
            // Base64 decoding errors are turned into IOException, so every parse failure reaches
            // the caller as the same exception family.
            nonce = Base64.decode(
                    nonceB64, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (IllegalArgumentException caught) {
            throw new IOException("invalid Huawei nonce", caught);
        }
        if (nonce.length != 32) {
            throw new IOException("invalid Huawei nonce length");
        }
        return new HuaweiChallenge(
                challengeId, nonce, serverId, version, signer);
    }

    /**
     * Only Integer or Long values pass: a missing field, a string "60" or a decimal 60.0 throws,
     * and so does a value outside the inclusive range. For example, expires_in 60 with range
     * 1..120 returns 60, and 121 throws.
     */
    private static long strictInteger(
            JSONObject payload, String name, long minimum, long maximum)
            throws IOException {
        Object value = payload == null ? null : payload.opt(name);
        if (!(value instanceof Integer) && !(value instanceof Long)) {
            throw new IOException("invalid integer response field");
        }
        long parsed = ((Number) value).longValue();
        if (parsed < minimum || parsed > maximum) {
            throw new IOException("response integer out of range");
        }
        return parsed;
    }

    /**
     * Resolves the relative path against a fixed HTTPS base and accepts the result only if the
     * scheme, host and port match and the path stays under the base path. A path such as "../x" or
     * an absolute URL to another host is refused as a CONFIG rejection. A status of 200 returns
     * the parsed JSON body, 403 throws AdmissionRejectedException, and any other status throws a
     * plain IOException.
     */
    static JSONObject postJson(String path, JSONObject payload) throws Exception {
        URI base = new URI("https://www.backend.example/integrity/");
        URI uri = base.resolve(path);
        if (!"https".equalsIgnoreCase(uri.getScheme())
                || base.getHost() == null
                || !base.getHost().equalsIgnoreCase(uri.getHost())
                || base.getPort() != uri.getPort()
                || !uri.getPath().startsWith(base.getPath())) {
            // Fail closed if a malformed endpoint would leave the trusted prefix.
            throw new AdmissionRejectedException("CONFIG");
        }
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        try {
            // Redirects are not followed, so a 3xx status falls through to the generic HTTP
            // failure below instead of reaching another location.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
            connection.setReadTimeout(READ_TIMEOUT_MILLIS);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty(
                    "Content-Type", "application/json; charset=utf-8");
            connection.setRequestProperty("Accept", "application/json");
            byte[] body = payload.toString().getBytes(StandardCharsets.UTF_8);
            // Declares the exact body length up front, so the connection streams the bytes without
            // buffering the whole request.
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            int status = connection.getResponseCode();
            // A 403 body is read under the same size cap and reduced to a whitelisted reason class
            // and remediation. A missing error stream keeps REJECTED with NONE.
            if (status == 403) {
                String reason = "REJECTED";
                String remediation = REMEDIATION_NONE;
                try (InputStream error = connection.getErrorStream()) {
                    if (error != null) {
                        JSONObject rejection = new JSONObject(new String(
                                readBounded(error), StandardCharsets.UTF_8));
                        reason = normalizeReasonClass(
                                rejection.optString("reason_class", "REJECTED"));
                        remediation = normalizeRemediation(
                                rejection.optString("remediation", REMEDIATION_NONE));
                    }
                } catch (Exception unreadable) {
                    // An unreadable rejection body keeps the generic rejection.
                    reason = "REJECTED";
                    remediation = REMEDIATION_NONE;
                }
                throw new AdmissionRejectedException(reason, remediation);
            }
            // Every status other than 200 and 403 becomes a plain IOException, which failException
            // reports as NETWORK.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("integrity http failure");
            }
            try (InputStream input = connection.getInputStream()) {
                return new JSONObject(new String(readBounded(input), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Any reason outside the five listed, including an empty or misspelled one, becomes REJECTED,
     * so listeners only ever see these six values from the server.
     */
    private static String normalizeReasonClass(String value) {
        if ("DEVICE_INTEGRITY".equals(value)
                || "APP_INTEGRITY".equals(value)
                || "LICENSING".equals(value)
                || "COMPATIBILITY_CODE".equals(value)
                || "RELEASE_OR_REQUEST".equals(value)) {
            return value;
        }
        return "REJECTED";
    }

    private static String normalizeRemediation(String value) {
        return REMEDIATION_GET_INTEGRITY.equals(value) ? REMEDIATION_GET_INTEGRITY : REMEDIATION_NONE;
    }

    /**
     * The size is checked before each write, so the total never exceeds the cap: a body of exactly
     * 32768 bytes is returned, and one of 32769 throws.
     */
    private static byte[] readBounded(InputStream input) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        while (true) {
            int count = input.read(buffer);
            if (count < 0) {
                return output.toByteArray();
            }
            if (output.size() + count > MAXIMUM_RESPONSE_BYTES) {
                throw new IOException("integrity response too large");
            }
            output.write(buffer, 0, count);
        }
    }

    /**
     * Accepts only 32 lowercase hex characters, so uppercase hex or 30 characters are rejected.
     * Each pair becomes one byte, for example "ff" gives (byte) 255, which is -1; the first four
     * bytes must then equal TICKET_PREFIX.
     */
    static byte[] decodeTicket(String ticketHex) throws IOException {
        if (ticketHex == null || !ticketHex.matches("[0-9a-f]{32}")) {
            throw new IOException("invalid ticket");
        }
        byte[] ticket = new byte[TICKET_BYTES];
        for (int index = 0; index < ticket.length; index++) {
            int offset = index * 2;
            ticket[index] = (byte) Integer.parseInt(ticketHex.substring(offset, offset + 2), 16);
        }
        for (int index = 0; index < TICKET_PREFIX.length; index++) {
            if (ticket[index] != TICKET_PREFIX[index]) {
                throw new IOException("invalid ticket prefix");
            }
        }
        return ticket;
    }

    /**
     * Plain ticket: neither the JWS-flow nor the physical-device marker is set, and the commit
     * clears any JWS-flow marker.
     */
    private static boolean writeTicket(
            final Context context,
            final byte[] ticket,
            final AstraIntegrityRefreshState.Request req)
            throws IOException {
        return writeTicket(context, ticket, req, false);
    }

    private static boolean writeHuaweiTicket(
            final Context context,
            final byte[] ticket,
            final AstraIntegrityRefreshState.Request req)
            throws IOException {
        return writeTicket(context, ticket, req, true);
    }

    private static boolean writeTicket(
            final Context context,
            final byte[] ticket,
            final AstraIntegrityRefreshState.Request req,
            final boolean huaweiTicket) throws IOException {
        return writeTicket(context, ticket, req, huaweiTicket, false);
    }

    /**
     * Writes to a temporary file unique to this request id in the same directory and syncs it,
     * then lets REQUESTS.commit decide whether to apply the change. Inside the commit the
     * physical-device flag is recorded and the JWS-flow marker is set before the rename; the
     * marker is cleared after the rename for other tickets. Returns commit's result, and the
     * finally block deletes the temporary file whenever no rename happened.
     */
    private static boolean writeTicket(
            final Context context,
            final byte[] ticket,
            final AstraIntegrityRefreshState.Request req,
            final boolean huaweiTicket,
            final boolean physicalReviewTicket)
            throws IOException {
        final File target = new File(context.getFilesDir(), TICKET_FILE);
        final File temporary = File.createTempFile(
                TICKET_FILE + ".request-" + req.id + '-',
                ".tmp",
                context.getFilesDir());
        try {
            try (FileOutputStream output = new FileOutputStream(temporary, false)) {
                output.write(ticket);
                // Forces the bytes to storage before the rename, so a crash cannot leave the final
                // name pointing at an empty or partly written ticket.
                output.getFD().sync();
            }
            return REQUESTS.commit(req, new AstraIntegrityRefreshState.Mutation() {
                @Override
                public void run() throws IOException {
                    AstraPhysicalDeviceReview.markTicket(
                            context, physicalReviewTicket);
                    if (huaweiTicket) {
                        AstraAndroidDeviceGate.markHuaweiTicket(context);
                    }
                    if (!temporary.renameTo(target)) {
                        throw new IOException("ticket commit failed");
                    }
                    if (!huaweiTicket) {
                        AstraAndroidDeviceGate.clearHuaweiTicketMarker(
                                context);
                    }
                }
            });
        } finally {
            if (temporary.exists()) {
                temporary.delete();
            }
        }
    }

    /**
     * Uses the long version code from API 28 (P) on and the int versionCode before that. A value
     * of zero, a negative value or one above 2,100,000,000 is rejected.
     */
    static long installedVersion(Context activity) throws Exception {
        PackageInfo packageInfo =
                activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        long value;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            value = packageInfo.getLongVersionCode();
        } else {
            value = packageInfo.versionCode;
        }
        if (value <= 0 || value > 2100000000L) {
            throw new IOException("invalid app version");
        }
        return value;
    }

    /**
     * Requires exactly one current APK signer, so an empty, missing or multi-signer set throws.
     * The SHA-256 of that certificate is returned as unpadded URL-safe base64, 43 characters.
     */
    @SuppressWarnings("deprecation")
    static String installedSignerDigest(Context context) throws Exception {
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES
                : PackageManager.GET_SIGNATURES;
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                context.getPackageName(), flags);
        final Signature[] signers;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            if (packageInfo.signingInfo == null) {
                throw new IOException("invalid signer set");
            }
            signers = packageInfo.signingInfo.getApkContentsSigners();
        } else {
            signers = packageInfo.signatures;
        }
        if (signers == null || signers.length != 1) {
            throw new IOException("invalid signer set");
        }
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(signers[0].toByteArray());
        return Base64.encodeToString(
                digest,
                Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
    }

    /**
     * Central mapping for the compatibility, challenge and Play verify flows: a server rejection
     * keeps its normalised reason with result 3, and anything else becomes NETWORK with result 4.
     */
    private static void failException(
            Activity activity, AstraIntegrityRefreshState.Request req,
            Listener listener, Exception caught) {
        if (caught instanceof AdmissionRejectedException) {
            fail(activity, req, listener, 3, ((AdmissionRejectedException) caught).reason);
        } else {
            fail(activity, req, listener, 4, "NETWORK");
        }
    }

    /**
     * REQUESTS.fail records the result, runs the admission-file cleanup and says whether to
     * notify. If the cleanup throws, the result is still delivered, but only when the tracker
     * already shows this request in that result state.
     */
    private static void fail(
            final Activity activity,
            final AstraIntegrityRefreshState.Request req,
            final Listener listener,
            final int result,
            final String reason) {
        final boolean shouldDeliver;
        try {
            shouldDeliver = REQUESTS.fail(req, result, new Runnable() {
                @Override
                public void run() {
                    AstraAndroidDeviceGate.clearAdmissionFiles(activity);
                }
            });
        } catch (RuntimeException caught) {
            Log.w(LOG_TAG, "rejected_admission_cleanup_failed class="
                    + caught.getClass().getSimpleName());
            if (REQUESTS.getState(req.owner, req.id) == result) {
                postResult(activity, req, listener, result, reason);
            }
            return;
        }
        if (shouldDeliver) {
            postResult(activity, req, listener, result, reason);
        }
    }

    /**
     * Refresh requests have no listener, so nothing is posted and the outcome is only visible
     * through getRefreshState. On the main thread, a finishing activity destroys the owner's state
     * instead of calling back, and REQUESTS.deliver decides whether the callback runs. A refused
     * post is handed to abandonDelivery.
     */
    private static void postResult(
            final Activity activity,
            final AstraIntegrityRefreshState.Request req,
            final Listener listener,
            final int result,
            final String reason) {
        if (listener == null) {
            return;
        }
        if (!UI_HANDLER.post(new Runnable() {
            @Override
            public void run() {
                if (activity.isFinishing() || activity.isDestroyed()) {
                    REQUESTS.destroy(req.owner);
                    return;
                }
                REQUESTS.deliver(req, result, new Runnable() {
                    @Override
                    public void run() {
                        // Result 2 is the only value that calls onApproved; every other result
                        // reaches onRejected with its reason.
                        if (result == 2) {
                            listener.onApproved();
                        } else {
                            listener.onRejected(reason);
                        }
                    }
                });
            }
        })) {
            REQUESTS.abandonDelivery(req);
            Log.w(LOG_TAG, "request_result_delivery_failed");
        }
    }
}
