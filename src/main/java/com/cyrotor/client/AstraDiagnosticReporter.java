/*
 * Keeps a per-process diagnostic session on disk and turns it into a bounded, filtered plain-text
 * report that can be shared through a content URI. startSession reads the previous session-state
 * file, decides whether the last run ended abnormally, writes a report if so, marks the new
 * session running and installs a default uncaught-exception handler; finishSession marks it ended.
 * Breadcrumbs, Java crash captures and native-written artifacts all live in one canonical private
 * directory. Every access to that shared state and the static session fields happens under one
 * lock. Each artifact line is re-validated against allow-lists or blocklists before it enters the
 * report.
 */
package com.cyrotor.client;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.StatFs;
import android.os.SystemClock;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Creates support-shareable Android diagnostic reports without source paths, crash text, or raw logs.
 */
public final class AstraDiagnosticReporter {
    /**
     * Event ids passed to recordBreadcrumb. breadcrumbName maps each one to the name written in
     * the breadcrumb file, and isKnownBreadcrumbName scans only the contiguous range from
     * EVENT_PROCESS_START to EVENT_INTEGRITY_REMEDIATION_FAILED. A new event therefore needs a
     * name case and an id inside that range, or its lines are dropped from reports.
     */
    public static final int EVENT_PROCESS_START = 1;
    public static final int EVENT_LAUNCHER_CREATE = 2;
    public static final int EVENT_LAUNCHER_READY = 3;
    public static final int EVENT_NATIVE_ACTIVITY_CREATE = 4;
    public static final int EVENT_NATIVE_LIBRARY_LOADED = 5;
    public static final int EVENT_NATIVE_RUNTIME_START = 6;
    public static final int EVENT_ACTIVITY_RESUME = 7;
    public static final int EVENT_ACTIVITY_PAUSE = 8;
    public static final int EVENT_AUTH_BEGIN = 9;
    public static final int EVENT_AUTH_READY = 10;
    public static final int EVENT_SELECT_BEGIN = 11;
    public static final int EVENT_SELECT_READY = 12;
    public static final int EVENT_GAME_ENTER_BEGIN = 13;
    public static final int EVENT_LOADING_BEGIN = 14;
    public static final int EVENT_MAP_READY = 15;
    public static final int EVENT_GAME_READY = 16;
    public static final int EVENT_SURFACE_LOST = 17;
    public static final int EVENT_LOW_MEMORY = 18;
    public static final int EVENT_SHARE_REQUESTED = 19;
    public static final int EVENT_JAVA_UNCAUGHT = 20;
    public static final int EVENT_NORMAL_END = 21;
    public static final int EVENT_NATIVE_BOOTSTRAP_FAILED = 22;
    public static final int EVENT_BACKGROUND_SERVICE_BEGIN_FAILED = 23;
    public static final int EVENT_BACKGROUND_SERVICE_ENSURE_FAILED = 24;
    public static final int EVENT_BACKGROUND_SERVICE_UPDATE_FAILED = 25;
    public static final int EVENT_BACKGROUND_SERVICE_STOP_FAILED = 26;
    public static final int EVENT_BACKGROUND_LEASE_GRANTED = 27;
    public static final int EVENT_BACKGROUND_LEASE_REVOKED = 28;
    public static final int EVENT_BACKGROUND_SERVICE_UNEXPECTED_STOP = 29;
    public static final int EVENT_BACKGROUND_HEADLESS_STOPPED = 30;
    public static final int EVENT_BACKGROUND_STOP_ACTION = 31;
    public static final int EVENT_BACKGROUND_SERVER_CONFIRMATION_TIMEOUT = 32;
    public static final int EVENT_BACKGROUND_SERVICE_INITIALIZATION_FAILED = 33;
    public static final int EVENT_BACKGROUND_NOTIFICATION_UPDATE_FAILED = 34;
    public static final int EVENT_BACKGROUND_NOTIFICATION_HIDDEN = 35;
    public static final int EVENT_INTEGRITY_REMEDIATION_SHOWN = 36;
    public static final int EVENT_INTEGRITY_REMEDIATION_SUCCESS = 37;
    public static final int EVENT_INTEGRITY_REMEDIATION_FAILED = 38;

    /**
     * Report cap: ReportBuffer silently stops writing past it, writeReportLocked refuses larger
     * output, and hasReport treats a larger file as no report at all.
     */
    public static final int MAX_REPORT_BYTES = 256 * 1024;
    /**
     * The native signal artifact is read from its start up to this many bytes. The client log
     * sections also take their read limits from this value: 32768 bytes for the previous session
     * and 65536 for the current one.
     */
    public static final int MAX_NATIVE_SIGNAL_BYTES = 64 * 1024;
    /**
     * Breadcrumb file cap. When an append would pass it, the file is first cut to its newest half
     * (65536 bytes).
     */
    public static final int MAX_NATIVE_BREADCRUMB_BYTES = 128 * 1024;
    public static final int MAX_NATIVE_CLIENT_LOG_BYTES = 96 * 1024;

    /**
     * Subdirectory of getFilesDir; diagnosticDirectory requires it to resolve to a direct child of
     * the canonical files directory.
     */
    static final String DIAGNOSTIC_DIRECTORY_NAME = ".astra-diagnostics-v1";
    static final String REPORT_FILE_NAME = "astra-diagnostic-report.txt";
    /**
     * shareLastReport appends this as the single path segment under contentAuthority.
     */
    static final String REPORT_URI_PATH = "report.txt";

    private static final String SESSION_FILE_NAME = "session-state.txt";
    private static final String JAVA_CRASH_FILE_NAME = "java-crash.txt";
    private static final String NATIVE_SIGNAL_FILE_NAME = "native-signal.txt";
    private static final String NATIVE_BREADCRUMB_FILE_NAME = "native-breadcrumbs.txt";
    /**
     * Client log files kept by native code in the diagnostic directory. The report reads the tail
     * of both, and clearActiveArtifacts leaves them in place across sessions.
     */
    private static final String NATIVE_CLIENT_LOG_CURRENT_FILE_NAME = "mobile_syserr_current.txt";
    private static final String NATIVE_CLIENT_LOG_PREVIOUS_FILE_NAME = "mobile_syserr_previous.txt";
    private static final String CONTENT_AUTHORITY_SUFFIX = ".diagnostics";
    private static final String REPORT_MIME_TYPE = "text/plain";
    /**
     * Session files larger than this are rejected whole by readSessionState, and writeSessionState
     * cannot produce more than this.
     */
    private static final int MAX_SESSION_BYTES = 4 * 1024;
    private static final int MAX_JAVA_CRASH_BYTES = 32 * 1024;
    /**
     * A Java crash capture records the thrown exception plus at most three causes, each with at
     * most 64 frames.
     */
    private static final int MAX_JAVA_CAUSES = 4;
    private static final int MAX_JAVA_FRAMES_PER_CAUSE = 64;
    /**
     * Any artifact line longer than this is dropped whole rather than truncated.
     */
    private static final int MAX_ARTIFACT_LINE_CHARS = 512;
    /**
     * Passed to getHistoricalProcessExitReasons as its maximum, and the loop over the returned
     * list stops at this many as well.
     */
    private static final int MAX_EXIT_HISTORY_RECORDS = 4;
    /**
     * Exit records stamped up to five minutes (300000 ms) past the current wall clock are still
     * accepted.
     */
    private static final long EXIT_TIMESTAMP_CLOCK_TOLERANCE_MS = 5L * 60L * 1_000L;
    /**
     * Upper bound for reported PSS and RSS values; anything outside zero to this bound is reported
     * as -1.
     */
    private static final long MAX_EXIT_MEMORY_KB = 1024L * 1024L * 1024L * 1024L;

    /**
     * Guards all static session fields and every diagnostic file read or write. Methods whose
     * names end in Locked expect the caller to hold it.
     */
    private static final Object LOCK = new Object();
    /**
     * Set by the first uncaught exception and never reset. A second one, on another thread or
     * during capture, skips capture and goes straight to the prior handler.
     */
    private static final AtomicBoolean HANDLING_UNCAUGHT = new AtomicBoolean(false);

    /**
     * Set only once startSession gets past its report step; captureUncaughtException does nothing
     * while it is null.
     */
    private static Context sApplicationContext;
    /**
     * Results of startSession's look at the previous session, read by the query methods below.
     * sPreviousAbnormalKind holds a value from classifyPreviousAbnormalSession.
     */
    private static boolean sPreviousSessionAbnormal;
    private static boolean sPreviousReportReady;
    private static String sPreviousAbnormalKind = "none";
    /**
     * True between a completed startSession and finishSession; it keeps each of them from acting
     * twice.
     */
    private static boolean sSessionStarted;
    /**
     * Identity of the running session, copied into every session-state write by
     * currentSessionState. The next launch matches exit records by this pid and start time.
     */
    private static String sSessionStartedUtc = "unknown";
    private static long sSessionStartedEpochMs = -1;
    private static int sSessionProcessId = -1;
    private static AppVersion sSessionAppVersion = AppVersion.unknown();
    /**
     * The handler installed here and the default handler it replaced. The replaced one receives
     * each uncaught exception after capture.
     */
    private static Thread.UncaughtExceptionHandler sInstalledExceptionHandler;
    private static Thread.UncaughtExceptionHandler sPriorExceptionHandler;

    private AstraDiagnosticReporter() {
    }

    /**
     * Appends .diagnostics to the package name, so com.example.app becomes
     * com.example.app.diagnostics. A missing context or package name throws rather than producing
     * a bare suffix.
     */
    static String contentAuthority(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("context is unavailable");
        }
        String packageName = context.getPackageName();
        if (packageName == null || packageName.length() == 0) {
            throw new IllegalStateException("package identity is unavailable");
        }
        return packageName + CONTENT_AUTHORITY_SUFFIX;
    }

    /** Returns true when the previous session ended without recording a clean shutdown. */
    public static boolean startSession(Context context) {
        // The application context is what gets stored for crash capture, so any Activity passed in
        // is not retained.
        Context applicationContext = applicationContext(context);
        if (applicationContext == null) {
            return false;
        }

        synchronized (LOCK) {
            // A repeated call in the same process returns the first result without rereading the
            // file, which by then already says running.
            if (sSessionStarted) {
                return sPreviousSessionAbnormal;
            }

            try {
                File directory = diagnosticDirectory(applicationContext);
                File sessionFile = childFile(directory, SESSION_FILE_NAME);
                // No file means a first run and a normal previous session. A file that cannot be
                // parsed, is oversized, or holds any state other than ended (running, java_crash,
                // unknown) counts as abnormal.
                boolean sessionFileExists = sessionFile.isFile();
                SessionState previousState = readSessionState(sessionFile);
                boolean abnormal = sessionFileExists
                        && (previousState == null || !"ended".equals(previousState.state));
                // Caps artifacts before the report reads them. Crash and signal files keep their
                // start, and breadcrumbs keep their end.
                trimArtifactFiles(directory);

                // The one-element array lets writeReportLocked return the classification beside
                // its boolean result. It stays unknown if report writing fails before classifying,
                // and none for a normal previous session.
                String[] abnormalKind = new String[]{abnormal ? "unknown" : "none"};
                boolean reportCreated = abnormal
                        && writeReportLocked(
                        applicationContext, "previous_abnormal_session", true, previousState, abnormalKind);
                // Unsent one-shot artifacts are intentionally retained for retry.  If report generation
                // fails, discarding the only available crash evidence would make recovery impossible.
                if (!abnormal || reportCreated) {
                    // After this, the breadcrumb, Java crash and native signal files describe only
                    // the new session.
                    clearActiveArtifacts(directory);
                }

                // These are assigned after the report, so that report describes the previous
                // session. Setting sApplicationContext here is what enables crash capture.
                sApplicationContext = applicationContext;
                sPreviousSessionAbnormal = abnormal;
                sPreviousReportReady = reportCreated;
                sPreviousAbnormalKind = abnormalKind[0];
                long nowEpochMs = System.currentTimeMillis();
                sSessionStartedUtc = utcFromEpochMs(nowEpochMs);
                sSessionStartedEpochMs = nowEpochMs;
                sSessionProcessId = android.os.Process.myPid();
                sSessionAppVersion = readAppVersion(applicationContext);
                SessionState current = new SessionState();
                current.state = "running";
                current.startedUtc = sSessionStartedUtc;
                current.startedEpochMs = sSessionStartedEpochMs;
                current.processId = sSessionProcessId;
                current.appVersionName = sSessionAppVersion.name;
                current.appVersionCode = sSessionAppVersion.code;
                // Running is on disk before the handler is installed. If this process then dies
                // without finishSession, the next startSession sees a state other than ended.
                writeSessionState(sessionFile, current);
                sSessionStarted = true;
                try {
                    installExceptionHandlerLocked();
                } catch (RuntimeException ignored) {
                    // The session continues without Java crash capture.
                }
                try {
                    appendBreadcrumbLocked(directory, EVENT_PROCESS_START);
                } catch (IOException ignored) {
                    // A missed optional breadcrumb must not prevent diagnostic collection or startup.
                }
                return abnormal;
            } catch (IOException | RuntimeException ignored) {
                return false;
            }
        }
    }

    /** Marks the current process as cleanly terminating. Safe to call more than once. */
    public static boolean finishSession(Context context) {
        Context applicationContext = applicationContext(context);
        if (applicationContext == null) {
            return false;
        }
        synchronized (LOCK) {
            if (!sSessionStarted) {
                return false;
            }
            try {
                File directory = diagnosticDirectory(applicationContext);
                // NORMAL_END is appended before the state write, so the breadcrumb is there even
                // if the state write then fails.
                appendBreadcrumbLocked(directory, EVENT_NORMAL_END);
                // Rebuilt from the static session fields rather than reread, which keeps this
                // process's start time, pid and version.
                SessionState state = currentSessionState("ended");
                state.endedUtc = utcNow();
                writeSessionState(childFile(directory, SESSION_FILE_NAME), state);
                // Cleared only once ended is on disk. A failed write leaves the session started so
                // a retry can succeed, while a call after success returns false.
                sSessionStarted = false;
                return true;
            } catch (IOException | RuntimeException ignored) {
                return false;
            }
        }
    }

    /**
     * Abnormal flag stored by the first startSession of this process that got past its report
     * step; false before then.
     */
    public static boolean previousSessionWasAbnormal() {
        synchronized (LOCK) {
            return sPreviousSessionAbnormal;
        }
    }

    /**
     * True only when the previous session was abnormal and its report was written at startup. A
     * later createCurrentReport overwrites that same report file.
     */
    public static boolean hasPreviousAbnormalReport() {
        synchronized (LOCK) {
            return sPreviousSessionAbnormal && sPreviousReportReady;
        }
    }

    /** Offers the report only for crash-like or unexplained terminations. */
    public static boolean shouldOfferPreviousAbnormalReport() {
        // The accepted kinds come from classifyPreviousAbnormalSession and classifyReason.
        // user_stop, app_exit and maintenance exits are not offered even when a report was
        // written.
        synchronized (LOCK) {
            if (!sPreviousSessionAbnormal || !sPreviousReportReady) {
                return false;
            }
            return "java_crash".equals(sPreviousAbnormalKind)
                    || "native_crash".equals(sPreviousAbnormalKind)
                    || "os_anr".equals(sPreviousAbnormalKind)
                    || "os_low_memory".equals(sPreviousAbnormalKind)
                    || "os_other".equals(sPreviousAbnormalKind)
                    || "unknown".equals(sPreviousAbnormalKind);
        }
    }

    /**
     * Unknown ids are rejected before taking the lock, and write failures become false instead of
     * propagating.
     */
    public static boolean recordBreadcrumb(Context context, int eventId) {
        Context applicationContext = applicationContext(context);
        if (applicationContext == null || breadcrumbName(eventId) == null) {
            return false;
        }
        synchronized (LOCK) {
            try {
                appendBreadcrumbLocked(diagnosticDirectory(applicationContext), eventId);
                return true;
            } catch (IOException | RuntimeException ignored) {
                return false;
            }
        }
    }

    public static boolean createCurrentReport(Context context) {
        Context applicationContext = applicationContext(context);
        if (applicationContext == null) {
            return false;
        }
        synchronized (LOCK) {
            try {
                File directory = diagnosticDirectory(applicationContext);
                // Trims first so the snapshot reads capped artifacts. previousAbnormal is false,
                // so no exit history is queried and the kind comes out as none; the session fields
                // reflect the on-disk state, normally running.
                trimArtifactFiles(directory);
                return writeReportLocked(
                        applicationContext,
                        "current_session_snapshot",
                        false,
                        readSessionState(childFile(directory, SESSION_FILE_NAME)),
                        null);
            } catch (IOException | RuntimeException ignored) {
                return false;
            }
        }
    }

    public static boolean shareLastReport(Activity activity) {
        // Shares whichever report file exists, from startup or a snapshot. Nothing is shared when
        // it is missing, empty or over MAX_REPORT_BYTES.
        if (activity == null || !hasReport(activity)) {
            return false;
        }
        recordBreadcrumb(activity, EVENT_SHARE_REQUESTED);

        Uri reportUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(contentAuthority(activity))
                .appendPath(REPORT_URI_PATH)
                .build();

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType(REPORT_MIME_TYPE);
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Astra diagnostic report");
        shareIntent.putExtra(Intent.EXTRA_TEXT, "Astra diagnostic report is attached.");
        shareIntent.putExtra(Intent.EXTRA_STREAM, reportUri);
        // The URI goes into ClipData as well as EXTRA_STREAM, so the read grant from
        // FLAG_GRANT_READ_URI_PERMISSION covers it for the receiving app.
        shareIntent.setClipData(ClipData.newRawUri("Astra diagnostic report", reportUri));
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        try {
            Intent chooser = Intent.createChooser(shareIntent, "Share Astra diagnostic report");
            // The chooser carries the same grant flag. Failures such as no matching activity are
            // caught as RuntimeException and turned into false.
            chooser.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(chooser);
            return true;
        } catch (RuntimeException ignored) {
            return false;
        }
    }

    public static boolean createAndShareCurrentReport(Activity activity) {
        // The short-circuit matters here: if the snapshot cannot be written, nothing is shared, so
        // an older report is not sent in its place.
        return activity != null && createCurrentReport(activity) && shareLastReport(activity);
    }

    public static boolean hasReport(Context context) {
        Context applicationContext = applicationContext(context);
        if (applicationContext == null) {
            return false;
        }
        try {
            // Only existence and size are checked, not content; these are the same bounds applied
            // before sharing.
            File report = reportFile(applicationContext);
            return report.isFile()
                    && report.length() > 0
                    && report.length() <= MAX_REPORT_BYTES;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /** Returns the bounded private native-crash sink, without exposing it outside this application. */
    public static File getNativeSignalFile(Context context) {
        return nativeArtifactFile(context, NATIVE_SIGNAL_FILE_NAME);
    }

    /** Returns the bounded private native-client breadcrumb sink. */
    public static File getNativeBreadcrumbFile(Context context) {
        return nativeArtifactFile(context, NATIVE_BREADCRUMB_FILE_NAME);
    }

    /**
     * Returns the private directory where native code may keep its client logs.
     */
    public static File getNativeClientLogDirectory(Context context) {
        // Returns the diagnostic directory itself, which is where the client log files are read
        // from. Returns null if the directory cannot be created or fails the canonical-path check.
        Context applicationContext = applicationContext(context);
        if (applicationContext == null) {
            return null;
        }
        synchronized (LOCK) {
            try {
                return diagnosticDirectory(applicationContext);
            } catch (IOException | RuntimeException ignored) {
                return null;
            }
        }
    }

    /**
     * Resolves the report inside the validated diagnostic directory. Throws IOException when the
     * directory or name fails validation.
     */
    static File reportFile(Context context) throws IOException {
        return childFile(diagnosticDirectory(context), REPORT_FILE_NAME);
    }

    /**
     * Shared by the native file getters. It resolves the name inside the validated directory under
     * the lock and returns null instead of throwing; the file itself may not exist yet.
     */
    private static File nativeArtifactFile(Context context, String fileName) {
        Context applicationContext = applicationContext(context);
        if (applicationContext == null) {
            return null;
        }
        synchronized (LOCK) {
            try {
                return childFile(diagnosticDirectory(applicationContext), fileName);
            } catch (IOException | RuntimeException ignored) {
                return null;
            }
        }
    }

    private static void installExceptionHandlerLocked() {
        // Returns early after the first install, so the prior handler is captured only once and is
        // never this handler.
        if (sInstalledExceptionHandler != null) {
            return;
        }
        sPriorExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        sInstalledExceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // Only the first uncaught exception of the process is captured, since the flag is
                // never reset.
                if (HANDLING_UNCAUGHT.compareAndSet(false, true)) {
                    try {
                        captureUncaughtException(throwable);
                    } catch (Throwable ignored) {
                        // The handler must never prevent process termination.
                    }
                }
                // Delegation follows capture even when capture failed or was skipped. With no
                // prior handler, the process is killed directly instead of being left running.
                Thread.UncaughtExceptionHandler prior = sPriorExceptionHandler;
                if (prior != null && prior != this) {
                    prior.uncaughtException(thread, throwable);
                } else {
                    android.os.Process.killProcess(android.os.Process.myPid());
                    System.exit(10);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(sInstalledExceptionHandler);
    }

    /**
     * Runs on the crashing thread. Does nothing before startSession has stored a context.
     */
    private static void captureUncaughtException(Throwable throwable) throws IOException {
        Context applicationContext = sApplicationContext;
        if (applicationContext == null) {
            return;
        }
        // Takes the shared lock, so it waits if another thread is writing diagnostics when the
        // crash happens.
        synchronized (LOCK) {
            File directory = diagnosticDirectory(applicationContext);
            appendBreadcrumbLocked(directory, EVENT_JAVA_UNCAUGHT);

            ReportBuffer buffer = new ReportBuffer(MAX_JAVA_CRASH_BYTES);
            // The format line and the exception= line are what hasValidJavaCrashArtifact requires
            // on the next launch. Every key written here must also be among safeJavaCrashLine's
            // allowed prefixes, or the line is omitted from reports.
            buffer.appendLine("format", "astra-java-crash-v1");
            buffer.appendLine("captured_utc", utcNow());
            buffer.appendLine("uptime_ms", Long.toString(SystemClock.elapsedRealtime()));

            Throwable current = throwable;
            int causeCount = 0;
            while (current != null && causeCount < MAX_JAVA_CAUSES) {
                String kind = causeCount == 0 ? "exception" : "cause";
                // Only class names are kept, sanitized to identifier characters; exception
                // messages are never written.
                buffer.appendLine(kind, safeJavaIdentifier(current.getClass().getName(), 160));

                StackTraceElement[] frames;
                try {
                    frames = current.getStackTrace();
                } catch (Throwable ignored) {
                    frames = new StackTraceElement[0];
                }
                // A cause with 100 frames writes 64 at= lines followed by frames_truncated=true.
                int frameLimit = Math.min(frames.length, MAX_JAVA_FRAMES_PER_CAUSE);
                for (int frameIndex = 0; frameIndex < frameLimit; frameIndex++) {
                    buffer.appendLine("at", safeJavaFrame(frames[frameIndex]));
                }
                if (frames.length > frameLimit) {
                    buffer.appendLine("frames_truncated", "true");
                }

                Throwable cause;
                try {
                    cause = current.getCause();
                } catch (Throwable ignored) {
                    cause = null;
                }
                // A throwable that is its own cause ends the walk. Longer cycles end once
                // MAX_JAVA_CAUSES entries have been written.
                current = cause == current ? null : cause;
                causeCount++;
            }
            // The crash file is written before the state, both atomically. If the process dies
            // between the two writes, the next launch still classifies java_crash from the valid
            // crash file.
            atomicWrite(childFile(directory, JAVA_CRASH_FILE_NAME), buffer.toByteArray());

            // The java_crash state alone is enough for classification, even without a readable
            // crash file.
            SessionState state = currentSessionState("java_crash");
            writeSessionState(childFile(directory, SESSION_FILE_NAME), state);
        }
    }

    /**
     * Builds the whole report in memory under the ReportBuffer cap, then replaces the report file
     * atomically. Any failure returns false and leaves the earlier report file as it was.
     */
    private static boolean writeReportLocked(
            Context context,
            String reason,
            boolean previousAbnormal,
            SessionState previousState,
            String[] abnormalKindOut) {
        try {
            File directory = diagnosticDirectory(context);
            File javaCrashFile = childFile(directory, JAVA_CRASH_FILE_NAME);
            File nativeSignalFile = childFile(directory, NATIVE_SIGNAL_FILE_NAME);
            // Exit history is consulted only for an abnormal previous session; snapshots get
            // not_applicable.
            PreviousProcessExit exitInfo = previousAbnormal
                    ? readPreviousProcessExit(context, previousState)
                    : PreviousProcessExit.unavailable("not_applicable");
            String abnormalKind = classifyPreviousAbnormalSession(
                    previousAbnormal, previousState, javaCrashFile, nativeSignalFile, exitInfo);
            // A null or zero-length array is allowed and is simply not filled.
            if (abnormalKindOut != null && abnormalKindOut.length != 0) {
                abnormalKindOut[0] = abnormalKind;
            }
            ReportBuffer buffer = new ReportBuffer(MAX_REPORT_BYTES);

            buffer.appendRaw("ASTRA DIAGNOSTIC REPORT\n");
            buffer.appendLine("format", "astra-diagnostic-v1");
            buffer.appendLine("generated_utc", utcNow());
            buffer.appendLine("reason", reason);
            buffer.appendLine("previous_abnormal_session", Boolean.toString(previousAbnormal));
            buffer.appendLine("previous_abnormal_kind", abnormalKind);
            buffer.appendLine("session_state", previousState != null ? previousState.state : "unknown");
            buffer.appendLine("session_started_utc", previousState != null ? previousState.startedUtc : "unknown");
            buffer.appendLine("session_ended_utc", previousState != null ? previousState.endedUtc : "unknown");
            // The version stored for the previous session and the installed version are both
            // written, so a report taken after an update shows both.
            AppVersion currentVersion = readAppVersion(context);
            buffer.appendLine(
                    "session_app_version_name",
                    previousState != null ? previousState.appVersionName : "unknown");
            buffer.appendLine(
                    "session_app_version_code",
                    previousState != null ? previousState.appVersionCode : "unknown");
            buffer.appendLine("current_app_version_name", currentVersion.name);
            buffer.appendLine("current_app_version_code", currentVersion.code);
            buffer.appendLine("android_sdk", Integer.toString(Build.VERSION.SDK_INT));
            buffer.appendLine("android_release", safeScalar(Build.VERSION.RELEASE, 64));
            buffer.appendLine("device_manufacturer", safeScalar(Build.MANUFACTURER, 96));
            buffer.appendLine("device_model", safeScalar(Build.MODEL, 128));
            buffer.appendLine("device_abis", safeAbis());
            // Written as -1 when StatFs fails.
            buffer.appendLine("storage_free_bytes", Long.toString(readFreeBytes(context)));

            // Section order is fixed: exit info, Java crash, native signal, previous then current
            // client log, breadcrumbs, then end=1. Because ReportBuffer stops at its cap, the
            // later sections are the ones lost, and a missing end=1 line marks a truncated report.
            appendPreviousProcessExitSection(buffer, exitInfo);
            appendJavaCrashSection(buffer, javaCrashFile);
            appendNativeSignalSection(buffer, nativeSignalFile);
            appendNativeClientLogSection(
                    buffer,
                    "previous_session",
                    childFile(directory, NATIVE_CLIENT_LOG_PREVIOUS_FILE_NAME),
                    MAX_NATIVE_SIGNAL_BYTES / 2);
            appendNativeClientLogSection(
                    buffer,
                    "current_session",
                    childFile(directory, NATIVE_CLIENT_LOG_CURRENT_FILE_NAME),
                    MAX_NATIVE_SIGNAL_BYTES);
            appendBreadcrumbSection(buffer, childFile(directory, NATIVE_BREADCRUMB_FILE_NAME));
            buffer.appendLine("end", "1");

            byte[] data = buffer.toByteArray();
            // These are the bounds hasReport applies, so every report written here is one it will
            // accept.
            if (data.length == 0 || data.length > MAX_REPORT_BYTES) {
                return false;
            }
            atomicWrite(childFile(directory, REPORT_FILE_NAME), data);
            return true;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private static PreviousProcessExit readPreviousProcessExit(
            Context context, SessionState previousState) {
        // Exit history needs API 30. The level check comes first, so Api30ExitInfo, which uses
        // ApplicationExitInfo, is never reached on older devices. Security and runtime or linkage
        // failures map to distinct availability states.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return PreviousProcessExit.unavailable("unsupported_api");
        }
        try {
            return Api30ExitInfo.read(context, previousState);
        } catch (SecurityException ignored) {
            return PreviousProcessExit.unavailable("restricted");
        } catch (RuntimeException | LinkageError ignored) {
            return PreviousProcessExit.unavailable("runtime_unavailable");
        }
    }

    private static String classifyPreviousAbnormalSession(
            boolean abnormal,
            SessionState previousState,
            File javaCrashFile,
            File nativeSignalFile,
            PreviousProcessExit exitInfo) {
        // First match wins: a java_crash state or valid Java crash file, then a valid native
        // signal file, then the OS exit classification, else unknown. For example, a native signal
        // file plus an OS record of REASON_CRASH yields native_crash.
        if (!abnormal) {
            return "none";
        }
        if ((previousState != null && "java_crash".equals(previousState.state))
                || hasValidJavaCrashArtifact(javaCrashFile)) {
            return "java_crash";
        }
        if (hasValidNativeSignalArtifact(nativeSignalFile)) {
            return "native_crash";
        }
        if (exitInfo.available) {
            return exitInfo.classification;
        }
        return "unknown";
    }

    private static boolean hasValidJavaCrashArtifact(File javaCrashFile) {
        try {
            // Valid only when, after line filtering, both the format line and an exception= line
            // are present. A missing file reads as empty and is invalid.
            byte[] data = readBounded(javaCrashFile, MAX_JAVA_CRASH_BYTES, false);
            String[] lines = new String(data, StandardCharsets.UTF_8).split("\\r?\\n");
            boolean validFormat = false;
            boolean hasException = false;
            for (String line : lines) {
                String safe = safeJavaCrashLine(line);
                if (safe == null) {
                    continue;
                }
                if ("format=astra-java-crash-v1".equals(safe)) {
                    validFormat = true;
                } else if (safe.startsWith("exception=")) {
                    hasException = true;
                }
            }
            return validFormat && hasException;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private static boolean hasValidNativeSignalArtifact(File nativeSignalFile) {
        try {
            // Same test for native output: the format line plus a signal= line that passes
            // safeNativeSignalLine. A value such as SIGSEGV or a decimal of up to three digits
            // qualifies, while SIG alone does not.
            byte[] data = readBounded(nativeSignalFile, MAX_NATIVE_SIGNAL_BYTES, false);
            String[] lines = new String(data, StandardCharsets.UTF_8).split("\\r?\\n");
            boolean validFormat = false;
            boolean hasSignal = false;
            for (String line : lines) {
                String safe = safeNativeSignalLine(line);
                if (safe == null) {
                    continue;
                }
                if ("format=astra-native-signal-v1".equals(safe)) {
                    validFormat = true;
                } else if (safe.startsWith("signal=")) {
                    hasSignal = true;
                }
            }
            return validFormat && hasSignal;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    private static void appendPreviousProcessExitSection(
            ReportBuffer buffer, PreviousProcessExit exitInfo) {
        // When unavailable, only the availability state is written, such as unsupported_api,
        // restricted or not_found. Otherwise every field is written, with -1 marking values
        // outside their safe ranges.
        buffer.appendRaw("\n[previous_process_exit]\n");
        buffer.appendLine("available", exitInfo.available ? "1" : "0");
        if (!exitInfo.available) {
            buffer.appendLine("state", exitInfo.availability);
            return;
        }
        buffer.appendLine("reason", exitInfo.reasonName);
        buffer.appendLine("reason_code", Integer.toString(exitInfo.reasonCode));
        buffer.appendLine("classification", exitInfo.classification);
        buffer.appendLine("status", Integer.toString(exitInfo.status));
        buffer.appendLine("timestamp_ms", Long.toString(exitInfo.timestampMs));
        buffer.appendLine("importance", Integer.toString(exitInfo.importance));
        buffer.appendLine("pss_kb", Long.toString(exitInfo.pssKb));
        buffer.appendLine("rss_kb", Long.toString(exitInfo.rssKb));
    }

    private static void appendJavaCrashSection(ReportBuffer buffer, File crashFile) throws IOException {
        buffer.appendRaw("\n[java_uncaught_exception]\n");
        // The crash file is refiltered line by line rather than copied, and counts of kept and
        // dropped lines close the section.
        byte[] data = readBounded(crashFile, MAX_JAVA_CRASH_BYTES, false);
        // A missing file and an empty one both produce none=1.
        if (data.length == 0) {
            buffer.appendLine("none", "1");
            return;
        }
        String text = new String(data, StandardCharsets.UTF_8);
        // Splitting on an optional CR then LF accepts both line endings. String.split discards
        // trailing empty strings, so a final newline adds no omitted line.
        String[] lines = text.split("\\r?\\n");
        int accepted = 0;
        int rejected = 0;
        for (String line : lines) {
            String safe = safeJavaCrashLine(line);
            if (safe != null) {
                buffer.appendRaw(safe + "\n");
                accepted++;
            } else {
                rejected++;
            }
        }
        buffer.appendLine("accepted_lines", Integer.toString(accepted));
        buffer.appendLine("omitted_lines", Integer.toString(rejected));
    }

    private static void appendNativeSignalSection(ReportBuffer buffer, File nativeSignalFile) throws IOException {
        buffer.appendRaw("\n[native_signal]\n");
        // Native signal lines pass a per-key check in safeNativeSignalLine before inclusion.
        byte[] data = readBounded(nativeSignalFile, MAX_NATIVE_SIGNAL_BYTES, false);
        if (data.length == 0) {
            buffer.appendLine("none", "1");
            return;
        }
        String text = new String(data, StandardCharsets.UTF_8);
        String[] lines = text.split("\\r?\\n");
        int accepted = 0;
        int rejected = 0;
        for (String line : lines) {
            String safe = safeNativeSignalLine(line);
            if (safe != null) {
                buffer.appendRaw(safe + "\n");
                accepted++;
            } else {
                rejected++;
            }
        }
        buffer.appendLine("accepted_lines", Integer.toString(accepted));
        buffer.appendLine("omitted_lines", Integer.toString(rejected));
    }

    private static void appendBreadcrumbSection(ReportBuffer buffer, File breadcrumbFile) throws IOException {
        buffer.appendRaw("\n[breadcrumbs]\n");
        // Read from the end of the file, so the newest events survive the cap and a partial first
        // line is dropped by readBounded.
        byte[] data = readBounded(breadcrumbFile, MAX_NATIVE_BREADCRUMB_BYTES, true);
        if (data.length == 0) {
            buffer.appendLine("none", "1");
            return;
        }
        String[] lines = new String(data, StandardCharsets.UTF_8).split("\\r?\\n");
        int accepted = 0;
        int rejected = 0;
        for (String line : lines) {
            String safe = safeBreadcrumbLine(line);
            if (safe != null) {
                buffer.appendRaw(safe + "\n");
                accepted++;
            } else {
                rejected++;
            }
        }
        buffer.appendLine("accepted_lines", Integer.toString(accepted));
        buffer.appendLine("omitted_lines", Integer.toString(rejected));
    }

    private static void appendNativeClientLogSection(
            ReportBuffer buffer, String name, File source, int maximumBytes) throws IOException {
        // The header becomes native_client_log_previous_session or
        // native_client_log_current_session.
        buffer.appendRaw("\n[native_client_log_" + name + "]\n");
        byte[] data = readBounded(source, maximumBytes, true);
        if (data.length == 0) {
            buffer.appendLine("none", "1");
            return;
        }
        String[] lines = new String(data, StandardCharsets.UTF_8).split("\\r?\\n");
        int accepted = 0;
        int omitted = 0;
        for (String line : lines) {
            // Client log lines go through safeNativeClientLogLine, which is looser than the shared
            // artifact envelope: slashes, @ and non-ASCII characters are allowed.
            String safe = safeNativeClientLogLine(line);
            if (safe != null) {
                buffer.appendRaw(safe + "\n");
                ++accepted;
            } else {
                ++omitted;
            }
        }
        buffer.appendLine("accepted_lines", Integer.toString(accepted));
        buffer.appendLine("omitted_lines", Integer.toString(omitted));
    }

    private static String safeNativeClientLogLine(String line) {
        if (line == null || line.length() == 0 || line.length() > MAX_ARTIFACT_LINE_CHARS) {
            return null;
        }
        // Lines are checked lowercased, so Password and PASSWORD both match. A hit drops the whole
        // line rather than masking part of it.
        String normalized = line.toLowerCase(Locale.US);
        String[] prohibited = new String[]{
                "password", "passwd", "auth_token", "access_token", "refresh_token",
                "authorization", "bearer ", "cookie=", "secret=", "pin=", "pin:",
                "username=", "account=", "email=", "player_id", "player-id", "player id",
                "character_id", "character-id", "character id", "dwpid=", "dwvid=",
                "vid=", "vid:", "vid[", "vid [", "leader instance ["
        };
        for (String value : prohibited) {
            if (normalized.contains(value)) {
                return null;
            }
        }
        // For example, slot=2 id=77 is dropped because it pairs a slot with an id, while slot=2
        // ready is kept. Substrings count, so pid= next to slot= also drops the line.
        if ((normalized.contains("slot=") || normalized.contains("slot:"))
                && (normalized.contains("id=") || normalized.contains("id:"))) {
            return null;
        }
        if ((normalized.contains("name=") || normalized.contains("name:"))
                && (normalized.contains("vid=") || normalized.contains("vid:"))) {
            return null;
        }
        // Tabs pass; other control characters and DEL drop the line, while characters above DEL
        // are allowed.
        for (int index = 0; index < line.length(); ++index) {
            char character = line.charAt(index);
            if ((character < 0x20 && character != '\t') || character == 0x7f) {
                return null;
            }
        }
        return line;
    }

    private static String safeJavaCrashLine(String line) {
        // Accepts only lines that pass the shared envelope and start with one of the keys
        // captureUncaughtException writes.
        if (!safeArtifactEnvelope(line)) {
            return null;
        }
        String[] allowedPrefixes = new String[]{
                "format=astra-java-crash-v1", "captured_utc=", "uptime_ms=", "exception=",
                "cause=", "at=", "frames_truncated="
        };
        for (String prefix : allowedPrefixes) {
            if (line.startsWith(prefix)) {
                return line;
            }
        }
        return null;
    }

    /**
     * The line is split at its first '='. An unknown key, or a value that fails its key's check,
     * drops the line. For example, tid=1234 passes, tid=12a is dropped, and abi=armeabi-v7a is
     * dropped because only two ABIs are accepted.
     */
    private static String safeNativeSignalLine(String line) {
        if (!safeArtifactEnvelope(line)) {
            return null;
        }
        int equals = line.indexOf('=');
        // Rejects a line that starts with '=' or ends right after it, so every kept key and value
        // is non-empty.
        if (equals <= 0 || equals == line.length() - 1) {
            return null;
        }
        String key = line.substring(0, equals);
        String value = line.substring(equals + 1);
        if ("format".equals(key)) {
            return "astra-native-signal-v1".equals(value) ? line : null;
        }
        if ("signal".equals(key)) {
            return isSignal(value) ? line : null;
        }
        if ("si_code".equals(key)) {
            return isUpperCode(value, 40) ? line : null;
        }
        if ("tid".equals(key) || "uptime_ms".equals(key)) {
            return isDecimal(value, 20) ? line : null;
        }
        if ("abi".equals(key)) {
            return "arm64-v8a".equals(value) || "x86_64".equals(value) ? line : null;
        }
        if ("build_id".equals(key) || "fault_address".equals(key)) {
            return isHex(value, 128) ? line : null;
        }
        if ("phase".equals(key)) {
            return isKnownPhase(value) ? line : null;
        }
        if ("frame".equals(key)) {
            return isSafeNativeFrame(value) ? line : null;
        }
        return null;
    }

    private static String safeBreadcrumbLine(String line) {
        if (!safeArtifactEnvelope(line)) {
            return null;
        }
        // A breadcrumb must be exactly decimal|NAME with one separator, such as 5123|AUTH_READY. A
        // name outside the event table or a second '|' drops it.
        int separator = line.indexOf('|');
        if (separator <= 0 || separator == line.length() - 1 || line.indexOf('|', separator + 1) >= 0) {
            return null;
        }
        String timestamp = line.substring(0, separator);
        String name = line.substring(separator + 1);
        return isDecimal(timestamp, 20) && isKnownBreadcrumbName(name) ? line : null;
    }

    /**
     * Shared gate for Java crash, native signal and breadcrumb lines: 1 to 512 characters and no
     * blocked credential or identity marker (checked lowercased). Only printable ASCII is allowed,
     * excluding / \ @ ? &. That character rule alone drops paths, URLs, email addresses and query
     * strings.
     */
    private static boolean safeArtifactEnvelope(String line) {
        if (line == null || line.length() == 0 || line.length() > MAX_ARTIFACT_LINE_CHARS) {
            return false;
        }
        String normalized = line.toLowerCase(Locale.US);
        // token= here also catches auth_token= and access_token= by substring.
        String[] prohibited = new String[]{
                "token=", "authorization=", "bearer ", "password=", "passwd=", "cookie=",
                "username=", "account=", "email=", "player_id", "player-id", "player id",
                "character_id", "character-id", "character id", "dwpid=", "dwvid=",
                "vid=", "vid:", "vid[", "vid [", "leader instance ["
        };
        for (String value : prohibited) {
            if (normalized.contains(value)) {
                return false;
            }
        }
        if ((normalized.contains("slot=") || normalized.contains("slot:"))
                && (normalized.contains("id=") || normalized.contains("id:"))) {
            return false;
        }
        if ((normalized.contains("name=") || normalized.contains("name:"))
                && (normalized.contains("vid=") || normalized.contains("vid:"))) {
            return false;
        }
        for (int index = 0; index < line.length(); ++index) {
            char character = line.charAt(index);
            if (character < 0x20
                    || character > 0x7e
                    || character == '/'
                    || character == '\\'
                    || character == '@'
                    || character == '?'
                    || character == '&') {
                return false;
            }
        }
        return true;
    }

    private static boolean isSafeNativeFrame(String value) {
        // A frame value has exactly five '|'-separated fields: an index of up to three digits, a
        // hex field, a module basename, a symbol, and another hex field. The -1 limit keeps empty
        // trailing fields, so they fail their own checks instead of changing the count.
        String[] fields = value.split("\\|", -1);
        return fields.length == 5
                && isDecimal(fields[0], 3)
                && isHex(fields[1], 32)
                && isModuleBasename(fields[2])
                && isSafeSymbol(fields[3])
                && isHex(fields[4], 32);
    }

    /**
     * Accepts a bare library name ending in .so, such as libmain.so, or the literal unknown. The
     * character check excludes slashes, so full paths fail.
     */
    private static boolean isModuleBasename(String value) {
        if (value.length() == 0 || value.length() > 96
                || (!value.endsWith(".so") && !"unknown".equals(value))) {
            return false;
        }
        for (int index = 0; index < value.length(); ++index) {
            char character = value.charAt(index);
            if (!isAsciiLetterOrDigit(character)
                    && character != '_'
                    && character != '-'
                    && character != '.') {
                return false;
            }
        }
        return true;
    }

    /**
     * Symbols are 1 to 192 characters from letters, digits and _ . $ : + - ( ) ~. A space, comma
     * or angle bracket fails, and with it the whole frame line.
     */
    private static boolean isSafeSymbol(String value) {
        if (value.length() == 0 || value.length() > 192) {
            return false;
        }
        for (int index = 0; index < value.length(); ++index) {
            char character = value.charAt(index);
            if (!isAsciiLetterOrDigit(character)
                    && character != '_'
                    && character != '.'
                    && character != '$'
                    && character != ':'
                    && character != '+'
                    && character != '-'
                    && character != '('
                    && character != ')'
                    && character != '~') {
                return false;
            }
        }
        return true;
    }

    /**
     * Accepts a decimal of one to three digits, or SIG followed by 1 to 13 uppercase letters or
     * digits, for at most 16 characters in total.
     */
    private static boolean isSignal(String value) {
        if (isDecimal(value, 3)) {
            return true;
        }
        if (!value.startsWith("SIG") || value.length() > 16) {
            return false;
        }
        for (int index = 3; index < value.length(); index++) {
            char character = value.charAt(index);
            if ((character < 'A' || character > 'Z') && (character < '0' || character > '9')) {
                return false;
            }
        }
        return value.length() > 3;
    }

    /**
     * Exact, case-sensitive phase names; anything else drops the phase line.
     */
    private static boolean isKnownPhase(String value) {
        return "UNKNOWN".equals(value)
                || "LAUNCHER".equals(value)
                || "PATCHER".equals(value)
                || "NATIVE_START".equals(value)
                || "AUTH".equals(value)
                || "SELECT".equals(value)
                || "LOADING".equals(value)
                || "GAME".equals(value)
                || "SHUTDOWN".equals(value);
    }

    /**
     * Used for si_code values. Lowercase letters are rejected, so SEGV_MAPERR passes but
     * segv_maperr does not.
     */
    private static boolean isUpperCode(String value, int maximumLength) {
        if (value.length() == 0 || value.length() > maximumLength) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if ((character < 'A' || character > 'Z')
                    && (character < '0' || character > '9')
                    && character != '_'
                    && character != '-'
                    && character != '.') {
                return false;
            }
        }
        return true;
    }

    /**
     * The length is checked before the digits, so an empty string is never decimal. Leading zeros
     * are allowed, and no numeric range is checked.
     */
    private static boolean isDecimal(String value, int maximumLength) {
        if (value.length() == 0 || value.length() > maximumLength) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            if (value.charAt(index) < '0' || value.charAt(index) > '9') {
                return false;
            }
        }
        return true;
    }

    /**
     * Parses only 1 to 19 plain digits, and maps zero, overflow and bad input to -1. For example,
     * 9999999999999999999 has 19 digits but exceeds Long.MAX_VALUE, so NumberFormatException
     * yields -1.
     */
    private static long safePositiveLong(String value) {
        if (!isDecimal(value, 19)) {
            return -1;
        }
        try {
            long parsed = Long.parseLong(value);
            return parsed > 0 ? parsed : -1;
        } catch (NumberFormatException ignored) {
            return -1;
        }
    }

    /**
     * For example, process_id=3000000000 parses as a long but exceeds Integer.MAX_VALUE. The pid
     * becomes -1 and exit lookup reports session_identity_unavailable.
     */
    private static int safePositiveInt(String value) {
        long parsed = safePositiveLong(value);
        return parsed > 0 && parsed <= Integer.MAX_VALUE ? (int) parsed : -1;
    }

    /**
     * Prefers the stored epoch value. Without a positive started_epoch_ms, it parses started_utc
     * in the format utcFromEpochMs writes, and unknown or unparsable text gives -1.
     */
    private static long sessionStartedEpochMs(SessionState state) {
        if (state == null) {
            return -1;
        }
        if (state.startedEpochMs > 0) {
            return state.startedEpochMs;
        }
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date parsed = formatter.parse(state.startedUtc);
            return parsed != null ? parsed.getTime() : -1;
        } catch (ParseException | RuntimeException ignored) {
            return -1;
        }
    }

    private static boolean isHex(String value, int maximumLength) {
        // An optional 0x or 0X prefix is stripped before the length check, so 0x plus up to
        // maximumLength hex digits passes. 0x alone is empty after stripping and fails.
        if (value.startsWith("0x") || value.startsWith("0X")) {
            value = value.substring(2);
        }
        if (value.length() == 0 || value.length() > maximumLength) {
            return false;
        }
        for (int index = 0; index < value.length(); index++) {
            char character = value.charAt(index);
            if ((character < '0' || character > '9')
                    && (character < 'a' || character > 'f')
                    && (character < 'A' || character > 'F')) {
                return false;
            }
        }
        return true;
    }

    /**
     * Callers hold LOCK. Each line is elapsedRealtime milliseconds, '|', then the event name, such
     * as 5123|AUTH_READY, which is the form safeBreadcrumbLine accepts.
     */
    private static void appendBreadcrumbLocked(File directory, int eventId) throws IOException {
        String name = breadcrumbName(eventId);
        if (name == null) {
            return;
        }
        File breadcrumbFile = childFile(directory, NATIVE_BREADCRUMB_FILE_NAME);
        String line = Long.toString(SystemClock.elapsedRealtime()) + '|' + name + '\n';
        byte[] data = line.getBytes(StandardCharsets.UTF_8);
        // When the append would pass 131072 bytes, the file is first rewritten with its newest
        // half, starting on a line boundary, so it stays bounded and recent events are kept. A
        // missing file has length 0 and skips this step.
        if (breadcrumbFile.length() + data.length > MAX_NATIVE_BREADCRUMB_BYTES) {
            byte[] trimmed = readBounded(breadcrumbFile, MAX_NATIVE_BREADCRUMB_BYTES / 2, true);
            atomicWrite(breadcrumbFile, trimmed);
        }
        FileOutputStream stream = null;
        try {
            // Appends in place rather than through atomicWrite; this is the same file
            // getNativeBreadcrumbFile hands out.
            stream = new FileOutputStream(breadcrumbFile, true);
            stream.write(data);
            stream.flush();
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
    }

    /**
     * Unknown ids return null, which recordBreadcrumb and appendBreadcrumbLocked treat as nothing
     * to record.
     */
    private static String breadcrumbName(int eventId) {
        switch (eventId) {
            case EVENT_PROCESS_START:
                return "PROCESS_START";
            case EVENT_LAUNCHER_CREATE:
                return "LAUNCHER_CREATE";
            case EVENT_LAUNCHER_READY:
                return "LAUNCHER_READY";
            case EVENT_NATIVE_ACTIVITY_CREATE:
                return "NATIVE_ACTIVITY_CREATE";
            case EVENT_NATIVE_LIBRARY_LOADED:
                return "NATIVE_LIBRARY_LOADED";
            case EVENT_NATIVE_RUNTIME_START:
                return "NATIVE_RUNTIME_START";
            case EVENT_ACTIVITY_RESUME:
                return "ACTIVITY_RESUME";
            case EVENT_ACTIVITY_PAUSE:
                return "ACTIVITY_PAUSE";
            case EVENT_AUTH_BEGIN:
                return "AUTH_BEGIN";
            case EVENT_AUTH_READY:
                return "AUTH_READY";
            case EVENT_SELECT_BEGIN:
                return "SELECT_BEGIN";
            case EVENT_SELECT_READY:
                return "SELECT_READY";
            case EVENT_GAME_ENTER_BEGIN:
                return "GAME_ENTER_BEGIN";
            case EVENT_LOADING_BEGIN:
                return "LOADING_BEGIN";
            case EVENT_MAP_READY:
                return "MAP_READY";
            case EVENT_GAME_READY:
                return "GAME_READY";
            case EVENT_SURFACE_LOST:
                return "SURFACE_LOST";
            case EVENT_LOW_MEMORY:
                return "LOW_MEMORY";
            case EVENT_SHARE_REQUESTED:
                return "SHARE_REQUESTED";
            case EVENT_JAVA_UNCAUGHT:
                return "JAVA_UNCAUGHT";
            case EVENT_NORMAL_END:
                return "NORMAL_END";
            case EVENT_NATIVE_BOOTSTRAP_FAILED:
                return "NATIVE_BOOTSTRAP_FAILED";
            case EVENT_BACKGROUND_SERVICE_BEGIN_FAILED:
                return "BACKGROUND_SERVICE_BEGIN_FAILED";
            case EVENT_BACKGROUND_SERVICE_ENSURE_FAILED:
                return "BACKGROUND_SERVICE_ENSURE_FAILED";
            case EVENT_BACKGROUND_SERVICE_UPDATE_FAILED:
                return "BACKGROUND_SERVICE_UPDATE_FAILED";
            case EVENT_BACKGROUND_SERVICE_STOP_FAILED:
                return "BACKGROUND_SERVICE_STOP_FAILED";
            case EVENT_BACKGROUND_LEASE_GRANTED:
                return "BACKGROUND_LEASE_GRANTED";
            case EVENT_BACKGROUND_LEASE_REVOKED:
                return "BACKGROUND_LEASE_REVOKED";
            case EVENT_BACKGROUND_SERVICE_UNEXPECTED_STOP:
                return "BACKGROUND_SERVICE_UNEXPECTED_STOP";
            case EVENT_BACKGROUND_HEADLESS_STOPPED:
                return "BACKGROUND_HEADLESS_STOPPED";
            case EVENT_BACKGROUND_STOP_ACTION:
                return "BACKGROUND_STOP_ACTION";
            case EVENT_BACKGROUND_SERVER_CONFIRMATION_TIMEOUT:
                return "BACKGROUND_SERVER_CONFIRMATION_TIMEOUT";
            case EVENT_BACKGROUND_SERVICE_INITIALIZATION_FAILED:
                return "BACKGROUND_SERVICE_INITIALIZATION_FAILED";
            case EVENT_BACKGROUND_NOTIFICATION_UPDATE_FAILED:
                return "BACKGROUND_NOTIFICATION_UPDATE_FAILED";
            case EVENT_BACKGROUND_NOTIFICATION_HIDDEN:
                return "BACKGROUND_NOTIFICATION_HIDDEN";
            case EVENT_INTEGRITY_REMEDIATION_SHOWN:
                return "INTEGRITY_REMEDIATION_SHOWN";
            case EVENT_INTEGRITY_REMEDIATION_SUCCESS:
                return "INTEGRITY_REMEDIATION_SUCCESS";
            case EVENT_INTEGRITY_REMEDIATION_FAILED:
                return "INTEGRITY_REMEDIATION_FAILED";
            default:
                return null;
        }
    }

    private static boolean isKnownBreadcrumbName(String candidate) {
        // Tries every id in the contiguous range; an id defined outside it could be written but
        // would be dropped from reports.
        for (int eventId = EVENT_PROCESS_START; eventId <= EVENT_INTEGRITY_REMEDIATION_FAILED; eventId++) {
            if (candidate.equals(breadcrumbName(eventId))) {
                return true;
            }
        }
        return false;
    }

    private static void trimArtifactFiles(File directory) throws IOException {
        // Crash and signal files keep their beginning, where the format and exception or signal
        // lines are. Breadcrumbs keep their newest end.
        trimArtifact(childFile(directory, JAVA_CRASH_FILE_NAME), MAX_JAVA_CRASH_BYTES, false);
        trimArtifact(childFile(directory, NATIVE_SIGNAL_FILE_NAME), MAX_NATIVE_SIGNAL_BYTES, false);
        trimArtifact(childFile(directory, NATIVE_BREADCRUMB_FILE_NAME), MAX_NATIVE_BREADCRUMB_BYTES, true);
    }

    private static void trimArtifact(File artifact, int limit, boolean keepEnd) throws IOException {
        // Missing files and files within the limit are left untouched.
        if (artifact.isFile() && artifact.length() > limit) {
            byte[] bounded = readBounded(artifact, limit, keepEnd);
            atomicWrite(artifact, bounded);
        }
    }

    /**
     * Called only after a report was made or when the previous session was normal.
     */
    private static void clearActiveArtifacts(File directory) throws IOException {
        deleteAtomicFile(childFile(directory, JAVA_CRASH_FILE_NAME));
        deleteAtomicFile(childFile(directory, NATIVE_SIGNAL_FILE_NAME));
        // Native client logs are left in place.
        deleteAtomicFile(childFile(directory, NATIVE_BREADCRUMB_FILE_NAME));
    }

    /**
     * Deletes the file together with the .bak and .new siblings that AtomicFile may leave, so no
     * leftover copy remains. Missing files are skipped; a file that exists but cannot be deleted
     * throws.
     */
    private static void deleteAtomicFile(File file) throws IOException {
        File backup = new File(file.getPath() + ".bak");
        File newData = new File(file.getPath() + ".new");
        File[] paths = new File[]{file, backup, newData};
        for (File path : paths) {
            if (path.exists() && !path.delete()) {
                throw new IOException("Unable to reset diagnostic artifact");
            }
        }
    }

    /**
     * Returns at most limit bytes, from the start or, with keepEnd, from the end. For example,
     * limit 10 on a 25-byte file reads bytes 15 to 24. If byte 17 is a newline, the result is
     * bytes 18 to 24. With no newline at all, nothing is returned.
     */
    private static byte[] readBounded(File file, int limit, boolean keepEnd) throws IOException {
        if (!file.isFile() || limit <= 0) {
            return new byte[0];
        }
        RandomAccessFile source = null;
        try {
            source = new RandomAccessFile(file, "r");
            long length = source.length();
            // Taking the minimum against the length means a file shorter than limit is read whole,
            // and the int cast cannot overflow.
            int capacity = (int) Math.min(limit, length);
            long offset = keepEnd ? Math.max(0, length - capacity) : 0;
            source.seek(offset);
            byte[] data = new byte[capacity];
            source.readFully(data);
            if (keepEnd && offset > 0) {
                int start = 0;
                while (start < data.length && data[start] != '\n') {
                    start++;
                }
                if (start < data.length) {
                    byte[] aligned = new byte[data.length - start - 1];
                    System.arraycopy(data, start + 1, aligned, 0, aligned.length);
                    return aligned;
                }
                return new byte[0];
            }
            return data;
        } finally {
            if (source != null) {
                source.close();
            }
        }
    }

    /**
     * Goes through AtomicFile: data is written, flushed and fsynced before finishWrite commits it
     * over the target. On any error the partial write is discarded, the old file stays, and the
     * error is rethrown.
     */
    private static void atomicWrite(File file, byte[] data) throws IOException {
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream output = null;
        try {
            output = atomicFile.startWrite();
            output.write(data);
            output.flush();
            output.getFD().sync();
            atomicFile.finishWrite(output);
        } catch (Throwable throwable) {
            if (output != null) {
                atomicFile.failWrite(output);
            }
            throw throwable;
        }
    }

    private static SessionState readSessionState(File sessionFile) throws IOException {
        if (!sessionFile.isFile()) {
            return null;
        }
        // Reads through AtomicFile, the same class used to write the file.
        AtomicFile atomicFile = new AtomicFile(sessionFile);
        FileInputStream input = null;
        try {
            input = atomicFile.openRead();
            // One byte more than the cap is read, so an oversized file is detected and rejected
            // instead of being parsed in part.
            byte[] data = new byte[MAX_SESSION_BYTES + 1];
            int offset = 0;
            while (offset < data.length) {
                int read = input.read(data, offset, data.length - offset);
                if (read < 0) {
                    break;
                }
                offset += read;
            }
            if (offset == 0 || offset > MAX_SESSION_BYTES) {
                return null;
            }
            String text = new String(data, 0, offset, StandardCharsets.UTF_8);
            SessionState state = new SessionState();
            String[] lines = text.split("\\r?\\n");
            for (String line : lines) {
                // Lines without '=' or starting with it are skipped, as are the format line and
                // unknown keys. Values pass through safeScalar, which also maps '=' inside a value
                // to '_'.
                int separator = line.indexOf('=');
                if (separator <= 0) {
                    continue;
                }
                String key = line.substring(0, separator);
                String value = safeScalar(line.substring(separator + 1), 160);
                if ("state".equals(key)) {
                    state.state = value;
                } else if ("started_utc".equals(key)) {
                    state.startedUtc = value;
                } else if ("started_epoch_ms".equals(key)) {
                    state.startedEpochMs = safePositiveLong(value);
                } else if ("process_id".equals(key)) {
                    state.processId = safePositiveInt(value);
                } else if ("ended_utc".equals(key)) {
                    state.endedUtc = value;
                } else if ("app_version_name".equals(key)) {
                    state.appVersionName = value;
                } else if ("app_version_code".equals(key)) {
                    state.appVersionCode = value;
                }
            }
            // state defaults to unknown and safeScalar never returns empty. A parsed file without
            // a state line therefore still returns a state, which startSession treats as abnormal.
            return state.state.length() != 0 ? state : null;
        } finally {
            if (input != null) {
                input.close();
            }
        }
    }

    private static void writeSessionState(File sessionFile, SessionState state) throws IOException {
        // At most 4096 bytes, written atomically. appendLine sanitizes each value, so an '='
        // inside a value cannot create extra keys.
        ReportBuffer buffer = new ReportBuffer(MAX_SESSION_BYTES);
        buffer.appendLine("format", "astra-session-v1");
        buffer.appendLine("state", state.state);
        buffer.appendLine("started_utc", state.startedUtc);
        buffer.appendLine("started_epoch_ms", Long.toString(state.startedEpochMs));
        buffer.appendLine("process_id", Integer.toString(state.processId));
        buffer.appendLine("ended_utc", state.endedUtc);
        buffer.appendLine("app_version_name", state.appVersionName);
        buffer.appendLine("app_version_code", state.appVersionCode);
        atomicWrite(sessionFile, buffer.toByteArray());
    }

    /**
     * Carries the identity captured by startSession; before that, it yields the unknown and -1
     * defaults.
     */
    private static SessionState currentSessionState(String state) {
        SessionState result = new SessionState();
        result.state = state;
        result.startedUtc = sSessionStartedUtc;
        result.startedEpochMs = sSessionStartedEpochMs;
        result.processId = sSessionProcessId;
        result.appVersionName = sSessionAppVersion.name;
        result.appVersionCode = sSessionAppVersion.code;
        return result;
    }

    /**
     * Resolves getFilesDir canonically and creates the subdirectory if it is absent. The result is
     * rejected unless its canonical form is a directory whose parent is that files directory, so a
     * symbolic link to elsewhere fails.
     */
    private static File diagnosticDirectory(Context context) throws IOException {
        File root = context.getFilesDir().getCanonicalFile();
        File directory = new File(root, DIAGNOSTIC_DIRECTORY_NAME);
        if (!directory.exists() && !directory.mkdir()) {
            throw new IOException("Unable to create diagnostic directory");
        }
        File canonicalDirectory = directory.getCanonicalFile();
        if (!canonicalDirectory.isDirectory() || !root.equals(canonicalDirectory.getParentFile())) {
            throw new IOException("Unsafe diagnostic directory");
        }
        return canonicalDirectory;
    }

    /**
     * Rejects names containing separators, then canonicalizes. The result must sit directly in the
     * directory under the same name, so .. or a symbolic link elsewhere throws.
     */
    private static File childFile(File directory, String name) throws IOException {
        if (name == null || name.length() == 0 || name.contains("/") || name.contains("\\")) {
            throw new IOException("Unsafe diagnostic file name");
        }
        File file = new File(directory, name).getCanonicalFile();
        if (!directory.getCanonicalFile().equals(file.getParentFile()) || !name.equals(file.getName())) {
            throw new IOException("Unsafe diagnostic file");
        }
        return file;
    }

    private static Context applicationContext(Context context) {
        if (context == null) {
            return null;
        }
        Context application = context.getApplicationContext();
        // Falls back to the given context when no application context is available.
        return application != null ? application : context;
    }

    /**
     * Reads the int versionCode. Any lookup failure gives unknown for both name and code, and a
     * null versionName becomes unknown through safeScalar.
     */
    private static AppVersion readAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String name = safeScalar(info.versionName, 96);
            return new AppVersion(name, Integer.toString(info.versionCode));
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            return AppVersion.unknown();
        }
    }

    private static long readFreeBytes(Context context) {
        try {
            StatFs statFs = new StatFs(context.getFilesDir().getPath());
            return statFs.getAvailableBytes();
        } catch (RuntimeException ignored) {
            return -1;
        }
    }

    /**
     * Joins sanitized ABIs with commas and stops once 160 characters are reached. The last ABI
     * added may carry it past 160, but no further ABIs follow.
     */
    private static String safeAbis() {
        StringBuilder output = new StringBuilder();
        String[] abis = Build.SUPPORTED_ABIS;
        if (abis != null) {
            for (String abi : abis) {
                if (output.length() != 0) {
                    output.append(',');
                }
                output.append(safeScalar(abi, 32));
                if (output.length() >= 160) {
                    break;
                }
            }
        }
        return output.length() != 0 ? output.toString() : "unknown";
    }

    /**
     * Rendered as Class#method(File:line). A null frame becomes unknown, and a negative value from
     * getLineNumber is written as it is.
     */
    private static String safeJavaFrame(StackTraceElement frame) {
        if (frame == null) {
            return "unknown";
        }
        return safeJavaIdentifier(frame.getClassName(), 160)
                + '#'
                + safeJavaIdentifier(frame.getMethodName(), 96)
                + '('
                + safeSourceFile(frame.getFileName())
                + ':'
                + Integer.toString(frame.getLineNumber())
                + ')';
    }

    /**
     * Keeps only the text after the last slash or backslash, so a/b/Foo.java becomes Foo.java,
     * then sanitizes it.
     */
    private static String safeSourceFile(String rawFileName) {
        if (rawFileName == null) {
            return "unknown";
        }
        int slash = Math.max(rawFileName.lastIndexOf('/'), rawFileName.lastIndexOf('\\'));
        String name = slash >= 0 ? rawFileName.substring(slash + 1) : rawFileName;
        return safeJavaIdentifier(name, 96);
    }

    /**
     * Replaces each character other than letters, digits, _ $ . - with '_' and stops at
     * maximumLength. Null or empty input gives unknown. For example, Outer<T> becomes Outer_T_.
     */
    private static String safeJavaIdentifier(String value, int maximumLength) {
        if (value == null || value.length() == 0) {
            return "unknown";
        }
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < value.length() && result.length() < maximumLength; index++) {
            char character = value.charAt(index);
            if ((character >= 'a' && character <= 'z')
                    || (character >= 'A' && character <= 'Z')
                    || (character >= '0' && character <= '9')
                    || character == '_'
                    || character == '$'
                    || character == '.'
                    || character == '-') {
                result.append(character);
            } else {
                result.append('_');
            }
        }
        return result.length() != 0 ? result.toString() : "unknown";
    }

    private static boolean isAsciiLetterOrDigit(char character) {
        return (character >= 'a' && character <= 'z')
                || (character >= 'A' && character <= 'Z')
                || (character >= '0' && character <= '9');
    }

    /**
     * Maps control characters, non-ASCII characters and / \ @ ? & = to '_', up to maximumLength
     * characters. A surrogate pair becomes two underscores, and null or empty input gives unknown.
     */
    private static String safeScalar(String value, int maximumLength) {
        if (value == null || value.length() == 0) {
            return "unknown";
        }
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < value.length() && result.length() < maximumLength; index++) {
            char character = value.charAt(index);
            if (character < 0x20 || character > 0x7e) {
                result.append('_');
            } else {
                switch (character) {
                    case '/':
                    case '\\':
                    case '@':
                    case '?':
                    case '&':
                    case '=':
                        result.append('_');
                        break;
                    default:
                        result.append(character);
                        break;
                }
            }
        }
        return result.length() != 0 ? result.toString() : "unknown";
    }

    private static String utcNow() {
        return utcFromEpochMs(System.currentTimeMillis());
    }

    /**
     * Builds a new SimpleDateFormat on each call, since that class is not thread-safe.
     */
    private static String utcFromEpochMs(long epochMs) {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date(epochMs));
    }

    /**
     * These clamps turn values outside fixed ranges into -1 before they reach the report, so -1 in
     * the exit section means out of range or unknown.
     */
    private static int safeExitStatus(int status) {
        return status >= 0 && status <= 0xffff ? status : -1;
    }

    /**
     * Timestamps must be positive and at most the fixed ceiling, else -1. A -1 result makes
     * Api30ExitInfo skip the record.
     */
    private static long safeExitTimestampMs(long timestampMs) {
        long maximumUtcMs = 253_402_300_799_999L;
        return timestampMs > 0 && timestampMs <= maximumUtcMs ? timestampMs : -1;
    }

    private static int safeExitReason(int reason) {
        return reason >= 0 && reason <= 4096 ? reason : -1;
    }

    private static long safeExitMemoryKb(long valueKb) {
        return valueKb >= 0 && valueKb <= MAX_EXIT_MEMORY_KB ? valueKb : -1;
    }

    private static int safeExitImportance(int importance) {
        return importance >= 0 && importance <= 10_000 ? importance : -1;
    }

    /**
     * Accumulates bytes up to a hard cap. Past it, writes are cut, possibly mid-line, and later
     * appends are ignored.
     */
    private static final class ReportBuffer {
        private final ByteArrayOutputStream output = new ByteArrayOutputStream();
        private final int maximumBytes;

        ReportBuffer(int maximumBytes) {
            this.maximumBytes = maximumBytes;
        }

        /**
         * Keys become identifiers of at most 64 characters and values safeScalar strings of at
         * most 512, so no value can add a line or an '='. For example, appendLine with reason and
         * a=b writes reason=a_b.
         */
        void appendLine(String key, String value) {
            appendRaw(safeJavaIdentifier(key, 64) + '=' + safeScalar(value, 512) + '\n');
        }

        void appendRaw(String value) {
            if (value == null || output.size() >= maximumBytes) {
                return;
            }
            byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
            // For example, with a 4096-byte cap and 4090 bytes already written, a 10-byte line
            // contributes only its first 6 bytes.
            int writable = Math.min(maximumBytes - output.size(), bytes.length);
            output.write(bytes, 0, writable);
        }

        byte[] toByteArray() {
            return output.toByteArray();
        }
    }

    /**
     * Session file contents, parsed or about to be written. Fields missing from the file keep
     * these unknown and -1 defaults.
     */
    private static final class SessionState {
        String state = "unknown";
        String startedUtc = "unknown";
        long startedEpochMs = -1;
        int processId = -1;
        String endedUtc = "unknown";
        String appVersionName = "unknown";
        String appVersionCode = "unknown";
    }

    private static final class AppVersion {
        final String name;
        final String code;

        AppVersion(String name, String code) {
            this.name = name;
            this.code = code;
        }

        static AppVersion unknown() {
            return new AppVersion("unknown", "unknown");
        }
    }

    /**
     * Either an available record with every field set, or an unavailable marker whose availability
     * string gives the reason and whose numbers are -1.
     */
    private static final class PreviousProcessExit {
        final boolean available;
        final String availability;
        final String reasonName;
        final String classification;
        final int reasonCode;
        final int status;
        final long timestampMs;
        final int importance;
        final long pssKb;
        final long rssKb;

        PreviousProcessExit(
                String reasonName,
                String classification,
                int reasonCode,
                int status,
                long timestampMs,
                int importance,
                long pssKb,
                long rssKb) {
            this.available = true;
            this.availability = "available";
            this.reasonName = reasonName;
            this.classification = classification;
            this.reasonCode = reasonCode;
            this.status = status;
            this.timestampMs = timestampMs;
            this.importance = importance;
            this.pssKb = pssKb;
            this.rssKb = rssKb;
        }

        private PreviousProcessExit(String availability) {
            this.available = false;
            this.availability = availability;
            this.reasonName = "unknown";
            this.classification = "unknown";
            this.reasonCode = -1;
            this.status = -1;
            this.timestampMs = -1;
            this.importance = -1;
            this.pssKb = -1;
            this.rssKb = -1;
        }

        static PreviousProcessExit unavailable(String availability) {
            return new PreviousProcessExit(availability);
        }
    }

    /**
     * Holds every ApplicationExitInfo reference and is called only after readPreviousProcessExit's
     * API-level check.
     */
    private static final class Api30ExitInfo {
        static PreviousProcessExit read(Context context, SessionState previousState) {
            // Needs both the previous pid and a start time; without either, records cannot be tied
            // to that session.
            int processId = previousState != null ? previousState.processId : -1;
            long sessionStartedEpochMs = sessionStartedEpochMs(previousState);
            if (processId <= 0 || sessionStartedEpochMs <= 0) {
                return PreviousProcessExit.unavailable("session_identity_unavailable");
            }
            Object managerService = context.getSystemService(Context.ACTIVITY_SERVICE);
            if (!(managerService instanceof ActivityManager)) {
                return PreviousProcessExit.unavailable("service_unavailable");
            }
            // Asks the system for up to four exit records for this package, filtered by the
            // previous pid.
            List<ApplicationExitInfo> records = ((ActivityManager) managerService)
                    .getHistoricalProcessExitReasons(
                            context.getPackageName(), processId, MAX_EXIT_HISTORY_RECORDS);
            if (records == null || records.isEmpty()) {
                return PreviousProcessExit.unavailable("not_found");
            }
            long now = System.currentTimeMillis();
            ApplicationExitInfo best = null;
            long bestTimestamp = -1;
            int limit = Math.min(records.size(), MAX_EXIT_HISTORY_RECORDS);
            for (int index = 0; index < limit; index++) {
                ApplicationExitInfo record = records.get(index);
                // A record counts only if its pid matches and its timestamp is valid, at most five
                // minutes in the future and not before the session start. That excludes an older
                // process that had the same pid. The newest record that qualifies wins.
                if (record == null || record.getPid() != processId) {
                    continue;
                }
                long timestamp = safeExitTimestampMs(record.getTimestamp());
                if (timestamp < 0
                        || timestamp > now + EXIT_TIMESTAMP_CLOCK_TOLERANCE_MS
                        || timestamp < sessionStartedEpochMs) {
                    continue;
                }
                if (best == null || timestamp > bestTimestamp) {
                    best = record;
                    bestTimestamp = timestamp;
                }
            }
            if (best == null) {
                return PreviousProcessExit.unavailable("not_found");
            }
            // Reason codes outside 0 to 4096 become -1, which reasonName reports as UNRECOGNIZED
            // and classifyReason as os_other.
            int reasonCode = safeExitReason(best.getReason());
            return new PreviousProcessExit(
                    reasonName(reasonCode),
                    classifyReason(reasonCode),
                    reasonCode,
                    safeExitStatus(best.getStatus()),
                    bestTimestamp,
                    safeExitImportance(best.getImportance()),
                    safeExitMemoryKb(best.getPss()),
                    safeExitMemoryKb(best.getRss()));
        }

        /**
         * Unlisted and out-of-range codes fall through to os_other, which
         * shouldOfferPreviousAbnormalReport still offers.
         */
        private static String classifyReason(int reason) {
            switch (reason) {
                case ApplicationExitInfo.REASON_CRASH_NATIVE:
                    return "native_crash";
                case ApplicationExitInfo.REASON_CRASH:
                    return "java_crash";
                case ApplicationExitInfo.REASON_ANR:
                    return "os_anr";
                case ApplicationExitInfo.REASON_LOW_MEMORY:
                    return "os_low_memory";
                case ApplicationExitInfo.REASON_USER_REQUESTED:
                case ApplicationExitInfo.REASON_USER_STOPPED:
                    return "user_stop";
                case ApplicationExitInfo.REASON_EXIT_SELF:
                    return "app_exit";
                case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
                case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
                case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                    return "maintenance";
                case ApplicationExitInfo.REASON_UNKNOWN:
                    return "unknown";
                case ApplicationExitInfo.REASON_SIGNALED:
                case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                case ApplicationExitInfo.REASON_FREEZER:
                case ApplicationExitInfo.REASON_OTHER:
                default:
                    return "os_other";
            }
        }

        /**
         * Name for the report's reason line. Unlisted codes become UNRECOGNIZED, while the raw
         * number is written separately as reason_code.
         */
        private static String reasonName(int reason) {
            switch (reason) {
                case ApplicationExitInfo.REASON_EXIT_SELF:
                    return "EXIT_SELF";
                case ApplicationExitInfo.REASON_SIGNALED:
                    return "SIGNALED";
                case ApplicationExitInfo.REASON_LOW_MEMORY:
                    return "LOW_MEMORY";
                case ApplicationExitInfo.REASON_CRASH:
                    return "CRASH";
                case ApplicationExitInfo.REASON_CRASH_NATIVE:
                    return "CRASH_NATIVE";
                case ApplicationExitInfo.REASON_ANR:
                    return "ANR";
                case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE:
                    return "INITIALIZATION_FAILURE";
                case ApplicationExitInfo.REASON_PERMISSION_CHANGE:
                    return "PERMISSION_CHANGE";
                case ApplicationExitInfo.REASON_EXCESSIVE_RESOURCE_USAGE:
                    return "EXCESSIVE_RESOURCE_USAGE";
                case ApplicationExitInfo.REASON_USER_REQUESTED:
                    return "USER_REQUESTED";
                case ApplicationExitInfo.REASON_USER_STOPPED:
                    return "USER_STOPPED";
                case ApplicationExitInfo.REASON_DEPENDENCY_DIED:
                    return "DEPENDENCY_DIED";
                case ApplicationExitInfo.REASON_OTHER:
                    return "OTHER";
                case ApplicationExitInfo.REASON_FREEZER:
                    return "FREEZER";
                case ApplicationExitInfo.REASON_PACKAGE_STATE_CHANGE:
                    return "PACKAGE_STATE_CHANGE";
                case ApplicationExitInfo.REASON_PACKAGE_UPDATED:
                    return "PACKAGE_UPDATED";
                case ApplicationExitInfo.REASON_UNKNOWN:
                    return "UNKNOWN";
                default:
                    return "UNRECOGNIZED";
            }
        }
    }
}
