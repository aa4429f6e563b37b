/*
 * Runs the game's native Activity and connects its lifecycle to a background-play service,
 * diagnostics, a one-time landscape lock and an optional device benchmark. A static weak
 * registration, keyed by a per-instance generation number, lets other Activities bring the current
 * game instance back to the front. The backgroundGameRequested flag is set in onPause, cleared in
 * onResume, and read by native status and failure callbacks, so only a pause that is not followed
 * by a resume can start or update the service. Failures recorded while in the background are
 * published as notices and shown as a dialog on the next resume, together with hints from the
 * preflight status bits. Benchmark settings come from a system property or manifest meta-data;
 * results are combined with battery and thermal readings, then saved to a file and shown in a
 * dialog.
 */
package com.cyrotor.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.view.Display;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class AstraNativeActivity extends com.cyrotor.visualsmoke.AstraNativeActivity {
    /**
     * Bound to the main looper, so the landscape request and the delayed debug report always run
     * on the UI thread, whatever thread posts them.
     */
    private final Handler mainHandler =
            new Handler(Looper.getMainLooper());
    private final long activityGeneration;
    /**
     * Built from this instance's generation in the constructor; every integrity refresh call goes
     * through it, so refresh state belongs to one Activity instance and onDestroy can cancel it.
     */
    private final AstraIntegrityRefreshState.Owner integrityRefreshOwner;
    private static final String BENCHMARK_SYSTEM_PROPERTY =
            "debug.astra.physical_benchmark";
    private static final String BENCHMARK_WARMUP_META_DATA =
            "com.cyrotor.client.PHYSICAL_BENCHMARK_WARMUP_SECONDS";
    private static final String BENCHMARK_SAMPLE_META_DATA =
            "com.cyrotor.client.PHYSICAL_BENCHMARK_SAMPLE_SECONDS";
    /**
     * Sentinel for a battery or thermal reading that could not be taken; formatBattery and
     * formatTelemetry print it as "na" instead of a number.
     */
    private static final int UNKNOWN_TELEMETRY = Integer.MIN_VALUE;
    /**
     * How long a finished instance waits before ending the diagnostic session, so a quick
     * re-creation can keep the session open.
     */
    private static final long NORMAL_FINISH_GRACE_MILLISECONDS = 5000L;

    /** Each Activity instance gets an increasing generation, so a delayed close
     * task can tell whether a newer instance has been created since.
     */
    private static final AtomicLong NEXT_ACTIVITY_GENERATION = new AtomicLong(0L);
    /**
     * Guards liveGameActivity and liveGameActivityGeneration together, so a reader never sees a
     * reference paired with another instance's generation.
     */
    private static final Object LIVE_GAME_ACTIVITY_LOCK = new Object();
    /**
     * A weak reference, so this static registration does not keep a destroyed Activity in memory;
     * 0 in the generation field means nothing is registered.
     */
    private static WeakReference<AstraNativeActivity> liveGameActivity =
            new WeakReference<>(null);
    private static long liveGameActivityGeneration;

    /** Empty unless a login of the accepted shape has been set. */
    private volatile String integrityLogin = "";
    /**
     * Battery and thermal readings taken when a benchmark starts (in onCreate or on state 0),
     * compared with the readings at the end in buildDeviceTelemetry.
     */
    private int benchmarkStartBatteryTenths = UNKNOWN_TELEMETRY;
    private int benchmarkStartThermalStatus = UNKNOWN_TELEMETRY;
    /**
     * landscapeRequested stays true for the rest of this instance's life, so orientation is locked
     * at most once; landscapeRequestPosted stops a second post while one is still queued.
     */
    private boolean landscapeRequested;
    private boolean landscapeRequestPosted;
    private boolean activityResumed;

    private final Runnable requestLandscapeRunnable = new Runnable() {
        @Override
        public void run() {
            // Cleared first, so any return path leaves requestLandscapeAfterResume free to post
            // again.
            landscapeRequestPosted = false;
            // A stale post must not lock orientation once the Activity is
            // paused, finishing or destroyed.
            if (landscapeRequested || !activityResumed || isFinishing() ||
                    isDestroyed()) {
                return;
            }
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            landscapeRequested = true;
        }
    };

    /**
     * Generations start at 1 because incrementAndGet runs before the first read, so 0 can mean
     * "none registered" in the static state.
     */
    public AstraNativeActivity() {
        activityGeneration = NEXT_ACTIVITY_GENERATION.incrementAndGet();
        integrityRefreshOwner = new AstraIntegrityRefreshState.Owner(activityGeneration);
    }

    private static native void nativeOnPhysicalSafeAreaInsets(
            int left,
            int top,
            int right,
            int bottom);

    private static native void nativeConfigureDiagnosticLog(String logDirectory);

    private static native boolean nativeRequestGameScreenshot(String absolutePath);

    private static native boolean nativeShouldRunBackgroundGame();

    private static native void nativeSetBackgroundGameServiceLease(
            long selectionSequence,
            boolean active);

    /**
     * Passes the canonical path to native code; a null file, a path that cannot be resolved, or a
     * missing native library all return false instead of throwing.
     */
    static boolean requestGameScreenshot(File file) {
        if (file == null) {
            return false;
        }
        try {
            return nativeRequestGameScreenshot(file.getCanonicalPath());
        } catch (IOException | UnsatisfiedLinkError ignored) {
            return false;
        }
    }

    /**
     * Returns false when the native library is not linked, so callers treat a missing library as
     * "no background play".
     */
    static boolean shouldRunBackgroundGame() {
        try {
            return nativeShouldRunBackgroundGame();
        } catch (UnsatisfiedLinkError ignored) {
            return false;
        }
    }

    /**
     * A missing native library makes this call do nothing.
     */
    static void setBackgroundGameServiceLease(
            long selectionSequence,
            boolean active) {
        try {
            nativeSetBackgroundGameServiceLease(selectionSequence, active);
        } catch (UnsatisfiedLinkError ignored) {
        }
    }

    /** Brings the registered live game Activity back to the front.
     * Returns false when no live, unfinished instance is registered or the
     * launch fails.
     */
    static boolean tryResumeLiveGame(Activity requester) {
        // A null requester is rejected before any lock or launch.
        if (requester == null) {
            return false;
        }
        final AstraNativeActivity activity;
        // The checks run under the lock, but the launch runs after it is released, so
        // startActivity is never called while holding the lock.
        synchronized (LIVE_GAME_ACTIVITY_LOCK) {
            activity = liveGameActivity.get();
            // The instance must be the one currently registered, matched by generation, and must
            // be neither finishing nor destroyed; a cleared reference or generation 0 means none
            // is live.
            if (activity == null ||
                    activity.activityGeneration == 0L ||
                    activity.activityGeneration != liveGameActivityGeneration ||
                    activity.isFinishing() ||
                    activity.isDestroyed()) {
                return false;
            }
        }

        try {
            Intent intent = new Intent(requester, AstraNativeActivity.class);
            // SINGLE_TOP with REORDER_TO_FRONT moves the existing instance to the front and does
            // not create a second one.
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            requester.startActivity(intent);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Called from each onResume, so the most recently resumed instance replaces any earlier
     * registration.
     */
    private void registerLiveGameActivity() {
        synchronized (LIVE_GAME_ACTIVITY_LOCK) {
            liveGameActivity = new WeakReference<>(this);
            liveGameActivityGeneration = activityGeneration;
        }
    }

    /**
     * Clears only when this instance and its generation are still registered, so an older instance
     * being destroyed cannot remove a newer instance's registration.
     */
    private void clearLiveGameActivity() {
        synchronized (LIVE_GAME_ACTIVITY_LOCK) {
            if (liveGameActivity.get() == this &&
                    liveGameActivityGeneration == activityGeneration) {
                liveGameActivity.clear();
                liveGameActivity = new WeakReference<>(null);
                liveGameActivityGeneration = 0L;
            }
        }
    }

    /**
     * Reports the admission check as 1 or 0 instead of a boolean.
     */
    public int needsAstraAccountAdmission(int targetId) {
        return AstraPhysicalDeviceReview.needsAccountAdmission(this, targetId)
                ? 1 : 0;
    }

    public boolean setAstraIntegrityLogin(String login) {
        // Only a plain account-name shape is accepted; anything else clears
        // the stored login.
        if (login == null || !login.matches("[A-Za-z0-9_]{2,30}")) {
            integrityLogin = "";
            return false;
        }
        integrityLogin = login;
        return true;
    }

    public String getAstraIntegrityLogin() {
        return integrityLogin;
    }

    /**
     * Returns 0 without starting anything when this instance is finishing, destroyed, or the
     * target is not supported; otherwise the gate's own result is returned.
     */
    public int beginAstraIntegrityRefresh(final int targetId) {
        if (isFinishing() || isDestroyed() || !AstraServerConfig.isSupported(targetId)) {
            return 0;
        }
        return AstraPlayIntegrityGate.beginRefresh(this, targetId,
                integrityRefreshOwner);
    }

    /**
     * Lookups and cancellation go through this instance's owner, so a request id is resolved only
     * against refreshes this Activity started.
     */
    public int getAstraIntegrityRefreshState(int requestId) {
        return AstraPlayIntegrityGate.getRefreshState(integrityRefreshOwner,
                requestId);
    }

    public void cancelAstraIntegrityRefresh(int targetId) {
        AstraPlayIntegrityGate.cancelRefresh(integrityRefreshOwner, targetId);
    }

    public boolean onAstraAutoHuntWorkerStop() {
        // Prevent later Activity callbacks from re-entering background play
        // immediately after the transfer.
        backgroundGameRequested.set(false);
        return AstraBackgroundGameService.stopForAutoHuntTransfer(this);
    }

    /**
     * Failure kinds passed to onAstraBackgroundGameFailure; any other value is ignored there.
     */
    private static final int BACKGROUND_FAILURE_RUNTIME_STOPPED = 1;
    private static final int BACKGROUND_FAILURE_SERVER_CONFIRMATION_TIMEOUT = 2;

    /**
     * Preflight status bits: 1 notifications off, 2 background restricted, 4 battery optimized, 8
     * power save, 16 permission missing, 32 a check failed; for example notifications off with
     * Battery Saver on gives 1 | 8 = 9.
     */
    private static final int BACKGROUND_PREFLIGHT_BACKGROUND_RESTRICTED = 1 << 1;
    private static final int BACKGROUND_PREFLIGHT_NOTIFICATION_DISABLED = 1;
    private static final int BACKGROUND_PREFLIGHT_PERMISSION_MISSING = 1 << 4;
    private static final int BACKGROUND_PREFLIGHT_BATTERY_OPTIMIZED = 1 << 2;
    private static final int BACKGROUND_PREFLIGHT_POWER_SAVE = 1 << 3;
    private static final int BACKGROUND_PREFLIGHT_CHECK_UNAVAILABLE = 1 << 5;

    /**
     * Set only in onPause and cleared on resume, auto-hunt stop, a reported failure while active,
     * or a worker transfer; status updates are accepted only while it is true.
     */
    private final AtomicBoolean backgroundGameRequested = new AtomicBoolean(false);

    public int getAstraBackgroundHuntPreflightStatus() {
        // Each of the four checks runs in its own try block, so one failing framework query sets
        // bit 32 but does not skip the other checks.
        int status = 0;
        try {
            ActivityManager activityManager =
                    (ActivityManager)getSystemService(ACTIVITY_SERVICE);
            // isBackgroundRestricted exists only from Android P, so older versions never set bit
            // 2.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P &&
                    activityManager != null &&
                    activityManager.isBackgroundRestricted()) {
                status |= BACKGROUND_PREFLIGHT_BACKGROUND_RESTRICTED;
            }
        } catch (RuntimeException ignored) {
            // A failed query leaves the restriction state unverifiable.
            status |= BACKGROUND_PREFLIGHT_CHECK_UNAVAILABLE;
        }
        try {
            NotificationManager notificationManager =
                    (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
            // A missing NotificationManager counts as notifications disabled.
            boolean notificationsDisabled =
                notificationManager == null || !notificationManager.areNotificationsEnabled();
            // From Android 13 the runtime POST_NOTIFICATIONS permission is also required; without
            // it notifications count as disabled even when the channel settings allow them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                    checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS) !=
                        PackageManager.PERMISSION_GRANTED) {
                notificationsDisabled = true;
            }
            if (notificationsDisabled) {
                status |= BACKGROUND_PREFLIGHT_NOTIFICATION_DISABLED;
            }
        } catch (RuntimeException ignored) {
            // Treat a framework query failure as an unverifiable readiness check,
            // not as proof that the optional notification was accepted.
            status |= BACKGROUND_PREFLIGHT_CHECK_UNAVAILABLE;
        }
        try {
            PowerManager powerManager =
                    (PowerManager)getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                if (!powerManager.isIgnoringBatteryOptimizations(getPackageName())) {
                    status |= BACKGROUND_PREFLIGHT_BATTERY_OPTIMIZED;
                }
                if (powerManager.isPowerSaveMode()) {
                    status |= BACKGROUND_PREFLIGHT_POWER_SAVE;
                }
            } else {
                // Without a PowerManager, neither battery optimization nor power save can be
                // checked, so only the unavailable bit is set.
                status |= BACKGROUND_PREFLIGHT_CHECK_UNAVAILABLE;
            }
        } catch (RuntimeException ignored) {
            // A missing/contained query is also an unverifiable readiness input.
            status |= BACKGROUND_PREFLIGHT_CHECK_UNAVAILABLE;
        }
        try {
            // FOREGROUND_SERVICE is always checked; from Android 14 FOREGROUND_SERVICE_SPECIAL_USE
            // must also be granted, and either one missing sets bit 16.
            if (checkSelfPermission(android.Manifest.permission.FOREGROUND_SERVICE) !=
                    PackageManager.PERMISSION_GRANTED ||
                    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                    checkSelfPermission(
                            android.Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE) !=
                        PackageManager.PERMISSION_GRANTED)) {
                status |= BACKGROUND_PREFLIGHT_PERMISSION_MISSING;
            }
        } catch (RuntimeException ignored) {
            status |= BACKGROUND_PREFLIGHT_CHECK_UNAVAILABLE;
        }
        return status;
    }

    /**
     * Called from onPause after super.onPause; a start failure becomes a notice for
     * showPendingBackgroundGameNotice instead of an exception in the lifecycle callback.
     */
    private void beginBackgroundGameService() {
        try {
            AstraBackgroundGameService.begin(this);
        } catch (RuntimeException startFailure) {
            // Keep the Activity lifecycle alive and report the failure on the
            // next resume.
            AstraDiagnosticReporter.recordBreadcrumb(this,
                    AstraDiagnosticReporter.EVENT_BACKGROUND_SERVICE_BEGIN_FAILED);
            AstraBackgroundGameNotice.publish(AstraBackgroundGameNotice.SERVICE_BEGIN_FAILED);
        }
    }

    /**
     * Second start attempt from onStop, with its own breadcrumb and notice so the two failure
     * points can be told apart.
     */
    private void ensureBackgroundGameServiceStarted() {
        try {
            AstraBackgroundGameService.ensureStarted(this);
        } catch (RuntimeException startFailure) {
            AstraDiagnosticReporter.recordBreadcrumb(this,
                    AstraDiagnosticReporter.EVENT_BACKGROUND_SERVICE_ENSURE_FAILED);
            AstraBackgroundGameNotice.publish(AstraBackgroundGameNotice.SERVICE_ENSURE_FAILED);
        }
    }

    public void onAstraBackgroundGameStatus(
            int metinCount,
            int bossCount,
            int autoHuntState) {
        // State 0 means auto-hunt stopped: the request flag is cleared and the service stopped
        // whether or not background play was requested.
        if (autoHuntState == 0) {
            backgroundGameRequested.set(false);
            AstraBackgroundGameService.stop(this);
            return;
        }
        // onPause can race with a later onResume. Once Activity foreground has
        // been reclaimed, an old native transition must never re-promote FGS.
        if (!backgroundGameRequested.get() || isFinishing()) {
            return;
        }
        // Only reached while a paused, unfinished Activity has requested background play.
        AstraBackgroundGameService.update(
                this, metinCount, bossCount, autoHuntState);
    }

    public void onAstraBackgroundGameFailure(
            int failureKind,
            boolean backgroundGameWasActive) {
        // Each known kind records a breadcrumb and publishes a notice to show on the next resume;
        // unknown kinds return before anything is stopped.
        switch (failureKind) {
            case AstraNativeActivity.BACKGROUND_FAILURE_RUNTIME_STOPPED:
                AstraDiagnosticReporter.recordBreadcrumb(this,
                        AstraDiagnosticReporter.EVENT_BACKGROUND_HEADLESS_STOPPED);
                AstraBackgroundGameNotice.publish(AstraBackgroundGameNotice.HEADLESS_GAME_STOPPED);
                break;
            case AstraNativeActivity.BACKGROUND_FAILURE_SERVER_CONFIRMATION_TIMEOUT:
                AstraDiagnosticReporter.recordBreadcrumb(this,
                        AstraDiagnosticReporter.EVENT_BACKGROUND_SERVER_CONFIRMATION_TIMEOUT);
                AstraBackgroundGameNotice.publish(
                        AstraBackgroundGameNotice.SERVER_CONFIRMATION_TIMEOUT);
                break;
            default:
                return;
        }
        // The service is stopped only when background play was active at the time of failure.
        if (backgroundGameWasActive) {
            backgroundGameRequested.set(false);
            AstraBackgroundGameService.stop(this);
        }
    }

    private void showPendingBackgroundGameNotice() {
        // The notice is taken before the finishing check, so a notice read while this instance is
        // finishing or destroyed is not shown here.
        int notice = AstraBackgroundGameNotice.consume();
        if (notice == AstraBackgroundGameNotice.NONE ||
                isFinishing() || isDestroyed()) {
            return;
        }
        // The text is Turkish only when the default locale's language is "tr"; every other
        // language gets English.
        boolean turkish =
                "tr".equalsIgnoreCase(Locale.getDefault().getLanguage());
        String message;
        switch (notice) {
            case AstraBackgroundGameNotice.SERVER_CONFIRMATION_TIMEOUT:
                message = turkish
                        ? "Oto-av sunucu taraf\u0131ndan onaylanmad\u0131. Oto-avı kontrol edip yeniden ba\u015flatın."
                        : "The server did not confirm auto-hunt. Check auto-hunt and start it again.";
                break;
            case AstraBackgroundGameNotice.SERVICE_ENSURE_FAILED:
            case AstraBackgroundGameNotice.SERVICE_BEGIN_FAILED:
                message = turkish
                        ? "Android arka plan hizmeti ba\u015flat\u0131lamad\u0131. Oto-avı kontrol edip yeniden ba\u015flat\u0131n."
                        : "Android could not start background play. Check auto-hunt and start it again.";
                break;
            case AstraBackgroundGameNotice.SERVICE_UPDATE_FAILED:
                message = turkish
                        ? "Arka plan hizmeti güncellenemedi. Oto-avı kontrol edin."
                        : "Background play could not be updated. Check auto-hunt.";
                break;
            case AstraBackgroundGameNotice.HEADLESS_GAME_STOPPED:
            case AstraBackgroundGameNotice.SERVICE_UNEXPECTEDLY_STOPPED:
                message = turkish
                        ? "Arka plan av\u0131 durdu. Oto-av\u0131 kontrol edip yeniden ba\u015flat\u0131n."
                        : "Background hunting stopped. Check auto-hunt and start it again.";
                break;
            case AstraBackgroundGameNotice.SERVICE_STOP_FAILED:
                message = turkish
                        ? "Arka plan hizmeti kapat\u0131lamad\u0131. Sorun s\u00fcrerse oyunu yeniden ba\u015flat\u0131n."
                        : "Background play could not be stopped. Restart the game if this continues.";
                break;
            case AstraBackgroundGameNotice.NOTIFICATION_UNAVAILABLE:
                message = turkish
                        ? "Arka plan çalışabilir; ancak durum bildirimi kapalı. Bildirim ayarlarını kontrol edebilirsiniz."
                        : "Background play can continue, but its status notification is disabled. You can check notification settings.";
                break;
            // A notice value with no message case shows no dialog.
            default:
                return;
        }
        // Every notice except the notification-unavailable one gets the preflight hints added,
        // since that notice already describes the notification problem.
        if (notice != AstraBackgroundGameNotice.NOTIFICATION_UNAVAILABLE) {
            message = appendBackgroundHuntPreflightDetails(message, turkish);
        }
        new AlertDialog.Builder(this)
                .setTitle(turkish ? "Arka Plan Oto-Av" : "Background Auto-hunt")
                .setMessage(message)
                .setPositiveButton(turkish ? "Tamam" : "OK", null)
                .show();
    }

    private String appendBackgroundHuntPreflightDetails(
            String message,
            boolean turkish) {
        // Runs the full preflight again when the dialog is built, so the hints show current device
        // state rather than state from when the failure happened.
        int status = getAstraBackgroundHuntPreflightStatus();
        StringBuilder details = new StringBuilder();
        // Hints follow a fixed order (restricted, permission, notifications, battery optimization,
        // power save), one per line; bit 32 has no hint of its own.
        if ((status & BACKGROUND_PREFLIGHT_BACKGROUND_RESTRICTED) != 0) {
            details.append(turkish
                    ? "Android arka plan calismasini kisitliyor. Pil kullanimini Kisitlanmamis yapin."
                    : "Android restricts background work. Set battery usage to Unrestricted.");
        }
        if ((status & BACKGROUND_PREFLIGHT_PERMISSION_MISSING) != 0) {
            if (details.length() != 0) details.append("\n");
            details.append(turkish
                    ? "Gerekli arka plan hizmeti izni eksik. Astra'yi guncelleyip veya yeniden kurup sorunu bildirin."
                    : "A required foreground-service permission is missing. Update or reinstall Astra, then report the problem.");
        }
        if ((status & BACKGROUND_PREFLIGHT_NOTIFICATION_DISABLED) != 0) {
            if (details.length() != 0) details.append("\n");
            details.append(turkish
                    ? "Astra bildirimleri kapali. Bildirimleri acin."
                    : "Astra notifications are disabled. Enable notifications.");
        }
        if ((status & BACKGROUND_PREFLIGHT_BATTERY_OPTIMIZED) != 0) {
            if (details.length() != 0) details.append("\n");
            details.append(turkish
                    ? "Pil optimizasyonu arka plan avini durdurabilir. Astra'yi Kisitlanmamis yapin."
                    : "Battery optimization can stop background hunting. Set Astra to Unrestricted.");
        }
        if ((status & BACKGROUND_PREFLIGHT_POWER_SAVE) != 0) {
            if (details.length() != 0) details.append("\n");
            details.append(turkish
                    ? "Pil Tasarrufu acik. Arka plan avi yavaslayabilir veya durabilir."
                    : "Battery Saver is on. Background hunting may slow down or stop.");
        }
        // A blank line separates the hints from the main message; when no hint bit is set (status
        // 0 or only 32), the message is returned unchanged.
        return details.length() == 0
                ? message
                : message + "\n\n" + details.toString();
    }


    private static final String DEBUG_ISSUE_REPORT_ACTION =
            "com.cyrotor.client.DEBUG_ISSUE_REPORT";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Start the diagnostic session before the base class initializes.
        AstraDiagnosticReporter.startSession(this);
        // The session is started and the create breadcrumb recorded before super.onCreate, so a
        // failure during base-class setup is already inside the session.
        AstraDiagnosticReporter.recordBreadcrumb(this, AstraDiagnosticReporter.EVENT_NATIVE_ACTIVITY_CREATE);
        super.onCreate(savedInstanceState);
        // Native log setup runs after super.onCreate; a missing directory, a path that cannot be
        // resolved, or an unlinked native method only skips it.
        File logDirectory =
                AstraDiagnosticReporter.getNativeClientLogDirectory(this);
        if (logDirectory != null) {
            try {
                nativeConfigureDiagnosticLog(logDirectory.getCanonicalPath());
            } catch (IOException | UnsatisfiedLinkError ignored) {
                // Native log configuration is optional.
            }
        }
        AstraTesterFeedback.onCreate(this);
        AstraDiagnosticReporter.recordBreadcrumb(this, AstraDiagnosticReporter.EVENT_NATIVE_LIBRARY_LOADED);
        // Index 1 is the sample length; a positive value means a benchmark is configured, so
        // baseline battery and thermal readings are taken at launch.
        if (getAstraPhysicalBenchmarkConfiguration()[1] > 0) {
            benchmarkStartBatteryTenths = readBatteryTenths();
            benchmarkStartThermalStatus = readThermalStatus();
        }
    }

    /** Present the issue reporter on the UI thread. */
    public void showAstraDiagnosticReport() {
        // Can be called from any thread; the finishing check runs on the UI thread just before the
        // reporter is shown.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                AstraIssueReporter.present(AstraNativeActivity.this);
            }
        });
    }

    @Override
    protected void onResume() {
        // Foreground is now authoritative. Invalidate any still-pending
        // post-pause request before removing the background service.
        backgroundGameRequested.set(false);
        AstraBackgroundGameService.stop(this);
        super.onResume();
        registerLiveGameActivity();
        AstraTesterFeedback.onResume(this);
        AstraDiagnosticReporter.recordBreadcrumb(this, AstraDiagnosticReporter.EVENT_ACTIVITY_RESUME);
        // Must be true before requestLandscapeAfterResume, which posts nothing while the Activity
        // is not resumed.
        activityResumed = true;
        requestLandscapeAfterResume();
        // Notices published while this instance was in the background are shown now that it is in
        // the foreground.
        showPendingBackgroundGameNotice();
        showDebugIssueReportIfRequested();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent, so the debug-report check below reads the new launch action
        // and not the original one.
        setIntent(intent);
        showDebugIssueReportIfRequested();
    }

    /**
     * Acts only for the debug action in a debuggable build; other intents and release builds
     * return at once.
     */
    private void showDebugIssueReportIfRequested() {
        Intent intent = getIntent();
        if (intent == null ||
                !DEBUG_ISSUE_REPORT_ACTION.equals(intent.getAction()) ||
                (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
            return;
        }
        // Consume it so a configuration recreate reports only one explicit
        // launch request.
        intent.setAction(null);
        // The report opens 750 ms later through showAstraDiagnosticReport, which skips it if the
        // Activity is finishing by then.
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                showAstraDiagnosticReport();
            }
        }, 750L);
    }

    // Landscape is requested once, and only while the Activity is resumed and
    // not finishing.
    private void requestLandscapeAfterResume() {
        if (!landscapeRequested && !landscapeRequestPosted && activityResumed &&
                !isFinishing()) {
            // post returns false if the main looper cannot accept the message, which leaves the
            // posted flag clear so a later resume can try again.
            landscapeRequestPosted = mainHandler.post(requestLandscapeRunnable);
        }
    }

    @Override
    protected void onPause() {
        // Clearing resumed and removing the queued runnable means a landscape request posted
        // before the pause never runs after it.
        activityResumed = false;
        mainHandler.removeCallbacks(requestLandscapeRunnable);
        landscapeRequestPosted = false;
        AstraDiagnosticReporter.recordBreadcrumb(this, AstraDiagnosticReporter.EVENT_ACTIVITY_PAUSE);
        // A finishing Activity never requests background play.
        backgroundGameRequested.set(
                !isFinishing() && nativeShouldRunBackgroundGame());
        // The service is stopped before super.onPause when no background play is wanted; when it
        // is wanted, it is started only after super.onPause below.
        if (!backgroundGameRequested.get()) {
            AstraBackgroundGameService.stop(this);
        }
        super.onPause();
        if (backgroundGameRequested.get() && !isFinishing()) {
            beginBackgroundGameService();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs again after stopping in case the start in onPause failed or did not take; skipped
        // once the Activity is finishing or the request has been cleared.
        if (backgroundGameRequested.get() && !isFinishing()) {
            ensureBackgroundGameServiceStarted();
        }
    }

    @Override
    public void onLowMemory() {
        AstraDiagnosticReporter.recordBreadcrumb(this, AstraDiagnosticReporter.EVENT_LOW_MEMORY);
        super.onLowMemory();
    }

    @Override
    protected void onDestroy() {
        // Cancel integrity refresh callbacks before this Activity is gone.
        AstraPlayIntegrityGate.destroyRefresh(integrityRefreshOwner);
        activityResumed = false;
        mainHandler.removeCallbacks(requestLandscapeRunnable);
        landscapeRequestPosted = false;
        // Removes the static registration now, so tryResumeLiveGame cannot target an instance that
        // is being destroyed.
        clearLiveGameActivity();
        // Decide before super.onDestroy().
        boolean normalFinish = isFinishing();
        final Context applicationContext = getApplicationContext();
        final long finishingGeneration = activityGeneration;
        if (normalFinish) {
            // A normal close also stops a service that onPause may have started.
            AstraBackgroundGameService.stop(this);
        }
        super.onDestroy();
        if (normalFinish) {
            // A new main-looper handler is used, so the posted task is not tied to mainHandler.
            final Handler normalCloseHandler =
                    new Handler(Looper.getMainLooper());
            normalCloseHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Skip when a newer Activity instance has been created
                    // during the grace period.
                    if (AstraNativeActivity.NEXT_ACTIVITY_GENERATION.get() !=
                            finishingGeneration) {
                        return;
                    }
                    AstraDiagnosticReporter.finishSession(applicationContext);
                }
            }, NORMAL_FINISH_GRACE_MILLISECONDS);
        }
    }

    @Override
    protected String getAstraNativeLibraryName() {
        // The base class loads this native library name.
        return "astra_client_production_shell";
    }

    @Override
    protected void onPhysicalSafeAreaInsetsChanged(
            int left,
            int top,
            int right,
            int bottom) {
        // The four inset values are passed to native code unchanged, in left, top, right, bottom
        // order.
        nativeOnPhysicalSafeAreaInsets(left, top, right, bottom);
    }

    /**
     * Returns {warmup, sample} in seconds; {0, 0} means no benchmark. The system property is
     * checked first, and meta-data is used only when the property is absent or invalid.
     */
    public int[] getAstraPhysicalBenchmarkConfiguration() {
        int[] adb = readAdbBenchmarkConfiguration();
        if (adb != null) {
            return adb;
        }
        try {
            ApplicationInfo info = getPackageManager().getApplicationInfo(
                    getPackageName(), PackageManager.GET_META_DATA);
            // The sample key must be present, or the benchmark is off even if a warmup value is
            // set.
            if (info.metaData == null ||
                    !info.metaData.containsKey(BENCHMARK_SAMPLE_META_DATA)) {
                return new int[] { 0, 0 };
            }
            // Warmup defaults to 20 and sample to 0; a sample of 0 then fails the range check
            // below, so a key that does not read as an int switches the benchmark off.
            int warmup = info.metaData.getInt(BENCHMARK_WARMUP_META_DATA, 20);
            int sample = info.metaData.getInt(BENCHMARK_SAMPLE_META_DATA, 0);
            // Allowed ranges are warmup 0–60 and sample 5–180 seconds, so meta-data of 30 with no
            // warmup gives {20, 30}, while a sample of 4 gives {0, 0}.
            if (warmup < 0 || warmup > 60 || sample < 5 || sample > 180) {
                return new int[] { 0, 0 };
            }
            return new int[] { warmup, sample };
        } catch (PackageManager.NameNotFoundException ignored) {
            return new int[] { 0, 0 };
        }
    }

    /**
     * Reads the system property through reflection on android.os.SystemProperties.get(key,
     * default), with "" as the default; null means no valid property value, and the caller then
     * uses meta-data.
     */
    private static int[] readAdbBenchmarkConfiguration() {
        try {
            Class<?> properties = Class.forName("android.os.SystemProperties");
            Object value = properties.getMethod("get", String.class, String.class)
                    .invoke(null, BENCHMARK_SYSTEM_PROPERTY, "");
            if (!(value instanceof String)) {
                return null;
            }
            String spec = (String)value;
            // An empty value or "0" switches the property source off.
            if (spec.length() == 0 || "0".equals(spec)) {
                return null;
            }
            // The -1 limit keeps trailing empty fields, so "20," gives two parts and then fails
            // parsing instead of being read as one part; "10,60" gives {10, 60} and "10,60,5" is
            // rejected.
            String[] parts = spec.split(",", -1);
            if (parts.length != 2) {
                return null;
            }
            int warmup = Integer.parseInt(parts[0]);
            int sample = Integer.parseInt(parts[1]);
            if (warmup < 0 || warmup > 60 || sample < 5 || sample > 180) {
                return null;
            }
            return new int[] { warmup, sample };
        } catch (ReflectiveOperationException | RuntimeException ignored) {
            return null;
        }
    }

    public void showAstraPhysicalBenchmarkState(
            final int state,
            final int seconds) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                String message;
                // State 0 is the start of measurement, so the baseline telemetry is taken again
                // here and replaces the readings from onCreate; state 2 only shows a restart
                // toast, and other states do nothing.
                if (state == 0) {
                    benchmarkStartBatteryTenths = readBatteryTenths();
                    benchmarkStartThermalStatus = readThermalStatus();
                    message = "FPS testi hazır. " + seconds +
                            " saniye oyunda kalın; ölçüm sırasında ekran açılmayacak.";
                } else if (state == 2) {
                    message = "FPS testi ekran/faz değiştiği için güvenli biçimde yeniden başlayacak.";
                } else {
                    return;
                }
                Toast.makeText(AstraNativeActivity.this, message,
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    public void onAstraNativeGameReady() {
        AstraDiagnosticReporter.recordBreadcrumb(this, AstraDiagnosticReporter.EVENT_GAME_READY);
    }

    public void onAstraNativeBootstrapFailed(String message) {
        AstraDiagnosticReporter.recordBreadcrumb(this, AstraDiagnosticReporter.EVENT_NATIVE_BOOTSTRAP_FAILED);
        AstraTesterFeedback.recordNativeBootstrapFailure(message);
    }

    public void showAstraPhysicalBenchmarkResult(final String report) {
        // A null or empty report shows nothing and writes no file.
        if (report == null || report.length() == 0) {
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Telemetry is added on the UI thread just before display, so the end battery and
                // thermal readings are taken when the result arrives.
                String finalReport = report + "\n" + buildDeviceTelemetry();
                // The same combined text is saved to disk, copied and shared, so all three match.
                writeBenchmarkReport(finalReport);
                new AlertDialog.Builder(AstraNativeActivity.this)
                        .setTitle("Fiziksel Cihaz FPS Sonucu")
                        .setMessage(finalReport)
                        .setCancelable(false)
                        .setPositiveButton("Kopyala",
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // The copy button writes the report to the clipboard under a fixed
                                // label; if there is no clipboard service, nothing is copied.
                                ClipboardManager clipboard =
                                        (ClipboardManager)getSystemService(
                                                CLIPBOARD_SERVICE);
                                if (clipboard != null) {
                                    clipboard.setPrimaryClip(
                                            ClipData.newPlainText(
                                                    "Astra FPS", finalReport));
                                }
                            }
                        })
                        .setNeutralButton("Paylaş",
                                new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which) {
                                // The share button sends the report as plain text with a subject
                                // through the system chooser.
                                Intent share =
                                        new Intent(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(
                                        Intent.EXTRA_SUBJECT,
                                        "Astra FPS benchmark");
                                share.putExtra(
                                        Intent.EXTRA_TEXT, finalReport);
                                startActivity(Intent.createChooser(
                                        share, "FPS sonucunu paylaş"));
                            }
                        })
                        .setNegativeButton("Kapat", null)
                        .show();
            }
        });
    }

    /**
     * Builds one line of device, display, package and telemetry data; Locale.ROOT keeps a dot as
     * the decimal separator, for example refresh_hz=120.00 battery_c=31.2->33.5.
     */
    private String buildDeviceTelemetry() {
        Display display = getWindowManager().getDefaultDisplay();
        String apkVersion = "unknown";
        long versionCode = 0L;
        try {
            PackageInfo info =
                    getPackageManager().getPackageInfo(getPackageName(), 0);
            apkVersion = info.versionName != null
                    ? sanitize(info.versionName) : "unknown";
            // getLongVersionCode exists only from Android P; older versions fall back to the int
            // versionCode. If the package lookup fails, "unknown" and 0 are kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                versionCode = info.getLongVersionCode();
            } else {
                versionCode = info.versionCode;
            }
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        int endBattery = readBatteryTenths();
        int endThermal = readThermalStatus();
        return String.format(Locale.ROOT,
                "cihaz=%s %s sdk=%d refresh_hz=%.2f density=%.2f "
                + "apk=%s(%d) battery_c=%s->%s thermal=%s->%s",
                sanitize(Build.MANUFACTURER),
                sanitize(Build.MODEL),
                Build.VERSION.SDK_INT,
                display.getRefreshRate(),
                getResources().getDisplayMetrics().density,
                apkVersion,
                versionCode,
                formatBattery(benchmarkStartBatteryTenths),
                formatBattery(endBattery),
                formatTelemetry(benchmarkStartThermalStatus),
                formatTelemetry(endThermal));
    }

    private int readBatteryTenths() {
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without listening; EXTRA_TEMPERATURE is in tenths of a degree Celsius.
        Intent battery =
                registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        return battery == null ? UNKNOWN_TELEMETRY
                : battery.getIntExtra(
                        BatteryManager.EXTRA_TEMPERATURE, UNKNOWN_TELEMETRY);
    }

    private int readThermalStatus() {
        // Thermal status exists only from Android Q; earlier versions report the sentinel.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return UNKNOWN_TELEMETRY;
        }
        PowerManager power = (PowerManager)getSystemService(POWER_SERVICE);
        return power == null ? UNKNOWN_TELEMETRY
                : power.getCurrentThermalStatus();
    }

    /**
     * Converts tenths to degrees with one decimal, so 312 gives "31.2"; the sentinel gives "na".
     */
    private static String formatBattery(int tenths) {
        return tenths == UNKNOWN_TELEMETRY
                ? "na"
                : String.format(Locale.ROOT, "%.1f", tenths / 10.0);
    }

    private static String formatTelemetry(int value) {
        return value == UNKNOWN_TELEMETRY ? "na" : Integer.toString(value);
    }

    /**
     * Keeps printable ASCII (0x20–0x7E), replaces every other character with '?', and stops at 80
     * characters; for example "Café" gives "Caf?", and a null or empty value gives "unknown".
     */
    private static String sanitize(String value) {
        if (value == null) {
            return "unknown";
        }
        StringBuilder sanitized =
                new StringBuilder(Math.min(80, value.length()));
        for (int index = 0;
                index < value.length() && sanitized.length() < 80;
                ++index) {
            char current = value.charAt(index);
            sanitized.append(current >= 0x20 && current <= 0x7E ? current : '?');
        }
        return sanitized.length() == 0 ? "unknown" : sanitized.toString();
    }

    /**
     * Writes only when the diagnostics directory exists or can be created, and when the report is
     * at most 32768 characters; otherwise nothing is written.
     */
    private void writeBenchmarkReport(String report) {
        File directory = new File(
                getFilesDir(),
                ".astra-diagnostics-v1");
        if ((!directory.isDirectory() && !directory.mkdirs()) ||
                report.length() > 32768) {
            return;
        }
        File pendingFile = new File(
                directory,
                "benchmark-latest.txt");
        FileOutputStream output = null;
        try {
            // Opened without append, so each result overwrites the previous benchmark file.
            output = new FileOutputStream(pendingFile, false);
            output.write(report.getBytes(StandardCharsets.UTF_8));
            output.write('\n');
            output.flush();
            // Forces the bytes to storage after flush, so the file survives a crash right after
            // the dialog; write errors are ignored, and the stream is closed in finally.
            output.getFD().sync();
        } catch (IOException ignored) {
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}
