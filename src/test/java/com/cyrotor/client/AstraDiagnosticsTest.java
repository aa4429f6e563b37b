package com.cyrotor.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class AstraDiagnosticsTest {
    /** Android's own crash handler, which the reporter forwards to; here it only keeps them. */
    private static final List<Throwable> FORWARDED = new ArrayList<>();
    private static final Thread.UncaughtExceptionHandler ANDROID_HANDLER =
            new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    FORWARDED.add(throwable);
                }
            };

    private Context context;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        ShadowProcess.setPid(4242);
        FirebaseCrashlytics.reset();
        newProcess();
    }

    /** Leaves no abnormal session in memory for the tests that follow. */
    @After
    public void endSession() {
        AstraDiagnosticReporter.finishSession(context);
    }

    @Test
    public void benchmarkFromMetaDataShowsStateThenResultWithCopyShareAndFile() throws Exception {
        metaData(-1, 30);
        AstraNativeActivity game = startGame().get();
        assertArrayEquals(new int[] {20, 30}, game.getAstraPhysicalBenchmarkConfiguration());
        game.showAstraPhysicalBenchmarkState(0, 30);
        assertEquals("FPS testi hazır. 30 saniye oyunda kalın; ölçüm sırasında ekran açılmayacak.",
                ShadowToast.getTextOfLatestToast());

        game.showAstraPhysicalBenchmarkResult("fps_avg=59.9");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        String report = shadowOf(dialog).getMessage().toString();
        assertTrue(report, report.startsWith("fps_avg=59.9\ncihaz="));
        assertEquals(report + "\n", read("benchmark-latest.txt"));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(report, ((ClipboardManager) game.getSystemService(Context.CLIPBOARD_SERVICE))
                .getPrimaryClip().getItemAt(0).getText().toString());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        Intent share = shadowOf(game).getNextStartedActivity()
                .getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(report, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    // A valid property wins; a malformed or out-of-range one falls back to the meta-data, whose
    // values must lie in the same bounds (warmup 0..60, sample 5..180).
    @Test
    public void benchmarkConfigurationBounds() {
        metaData(10, 30);
        AstraNativeActivity game = startGame().get();
        ShadowSystemProperties.override("debug.astra.physical_benchmark", "0,180");
        assertArrayEquals(new int[] {0, 180}, game.getAstraPhysicalBenchmarkConfiguration());
        ShadowSystemProperties.override("debug.astra.physical_benchmark", "20,");
        assertArrayEquals(new int[] {10, 30}, game.getAstraPhysicalBenchmarkConfiguration());
        ShadowSystemProperties.override("debug.astra.physical_benchmark", "61,30");
        assertArrayEquals(new int[] {10, 30}, game.getAstraPhysicalBenchmarkConfiguration());
        metaData(10, 4);
        assertArrayEquals(new int[] {0, 0}, game.getAstraPhysicalBenchmarkConfiguration());
    }

    // A Java crash is captured without its message, and the next start reports it.
    @Test
    public void javaCrashIsCapturedAndReportedByTheNextStart() throws Exception {
        startGame();
        Thread crashing = new Thread(new Runnable() {
            @Override
            public void run() {
                throw new IllegalStateException("token secret");
            }
        });
        crashing.start();
        crashing.join();
        assertEquals(1, FORWARDED.size());

        newProcess();
        startGame();
        assertTrue(AstraDiagnosticReporter.shouldOfferPreviousAbnormalReport());
        String report = read("astra-diagnostic-report.txt");
        assertTrue(report.contains("\nreason=previous_abnormal_session\n"));
        assertTrue(report.contains("\nprevious_abnormal_kind=java_crash\n"));
        assertTrue(report.contains("\nexception=java.lang.IllegalStateException\n"
                + "at=com.cyrotor.client.AstraDiagnosticsTest$"));
        assertTrue(report.matches("(?s).*\\|NATIVE_ACTIVITY_CREATE\n.*\\|JAVA_UNCAUGHT\n.*"));
        assertFalse(report.contains("secret"));
        assertFalse(new File(directory(), "java-crash.txt").exists());
    }

    // An unended session is classified by its OS exit record (none past the 5-minute clock
    // tolerance); an exit the user asked for is reported but not offered.
    @Test
    public void unendedSessionIsClassifiedByTheExitHistory() throws Exception {
        AstraDiagnosticReporter.startSession(context);
        ShadowActivityManager activityManager = shadowOf(
                (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));
        activityManager.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_CRASH_NATIVE, 300_001L));
        activityManager.addApplicationExitInfo(exit(ApplicationExitInfo.REASON_USER_REQUESTED, 0L));
        newProcess();
        assertTrue(AstraDiagnosticReporter.startSession(context));
        assertTrue(AstraDiagnosticReporter.hasPreviousAbnormalReport());
        assertFalse(AstraDiagnosticReporter.shouldOfferPreviousAbnormalReport());
        assertTrue(read("astra-diagnostic-report.txt").contains("\nprevious_abnormal_kind=user_stop\n"));
    }

    // The current-session report keeps only lines of the known shapes from each artifact.
    @Test
    public void currentReportFiltersArtifactLines() throws Exception {
        startGame();
        write("native-signal.txt", "format=astra-native-signal-v1\nsignal=SIGSEGV\nabi=arm64-v8a\n"
                + "frame=0|7f12ab|libmain.so|foo+12|0x1c\nframe=1|7f|/data/libx.so|foo|0x1\n"
                + "signal=SIGSEGVX;\ncomment=hello\n");
        write("mobile_syserr_current.txt", "map /data/a?b=1 ç\nauth_token=abc\nslot=2 id=7\nbell\u0007\n");
        write("native-breadcrumbs.txt", read("native-breadcrumbs.txt")
                + "99|MAP_READY\n1|NOT_AN_EVENT\n2|LOW_MEMORY|3\n");
        assertTrue(AstraDiagnosticReporter.createCurrentReport(context));
        String report = read("astra-diagnostic-report.txt");
        assertTrue(report.contains("\nreason=current_session_snapshot\n"));
        assertTrue(report.contains("\n[native_signal]\nformat=astra-native-signal-v1\nsignal=SIGSEGV\n"
                + "abi=arm64-v8a\nframe=0|7f12ab|libmain.so|foo+12|0x1c\naccepted_lines=4\nomitted_lines=3\n"));
        assertTrue(report.contains("\n[native_client_log_current_session]\nmap /data/a?b=1 ç\n"
                + "accepted_lines=1\nomitted_lines=3\n"));
        assertTrue(report.contains("|ACTIVITY_RESUME\n99|MAP_READY\naccepted_lines=5\nomitted_lines=2\n"));
    }

    // A native bootstrap failure is sent, its code kept only when it is a plain code.
    @Test
    public void nativeBootstrapFailureIsRecordedAndSent() throws Exception {
        AstraNativeActivity game = startGame().get();
        game.onAstraNativeBootstrapFailed("egl_context_lost");
        game.onAstraNativeBootstrapFailed("EGL lost at /data/x");
        List<FirebaseCrashlytics.Report> sent = FirebaseCrashlytics.sentReports();
        assertEquals("Native bootstrap failed: egl_context_lost", sent.get(0).exception.getMessage());
        assertEquals("egl_context_lost", sent.get(0).keys.get("astra_native_bootstrap_failure"));
        assertEquals("bootstrap_create_failed", sent.get(1).keys.get("astra_native_bootstrap_failure"));
        assertTrue(read("native-breadcrumbs.txt").endsWith("|NATIVE_BOOTSTRAP_FAILED\n"));
    }

    // A slot with a bad id or a second spelling of an id is dropped and a message is cut to 500
    // characters when the stored queue is loaded; what is left is sent on resume.
    @Test
    public void crashReportQueueIsNormalisedWhenLoaded() {
        SharedPreferences queue =
                context.getSharedPreferences("astra_tester_feedback_queue_v2", Context.MODE_PRIVATE);
        ActivityController<AstraNativeActivity> controller = startGame();
        String id = UUID.randomUUID().toString();
        SharedPreferences.Editor editor = queue.edit().putInt("schema", 2).putInt("count", 3);
        putReport(editor, 0, "not-a-report-id", "bad");
        putReport(editor, 1, id.toUpperCase(), new String(new char[501]).replace('\0', 'm'));
        putReport(editor, 2, id, "again");
        editor.commit();
        controller.pause().resume();
        List<FirebaseCrashlytics.Report> sent = FirebaseCrashlytics.sentReports();
        assertEquals(1, sent.size());
        assertEquals(id, sent.get(0).keys.get("astra_report_id"));
        assertEquals(500, sent.get(0).keys.get("astra_player_message").length());
        assertEquals(1, queue.getInt("count", -1));
        assertEquals(1, queue.getInt("report_0_attempts", -1));
    }

    /** What a new process starts with: no session in memory, Android's handler as the default. */
    private static void newProcess() {
        ReflectionHelpers.setStaticField(AstraDiagnosticReporter.class, "sSessionStarted", false);
        ReflectionHelpers.setStaticField(AstraDiagnosticReporter.class, "sInstalledExceptionHandler", null);
        ReflectionHelpers.<AtomicBoolean>getStaticField(
                AstraDiagnosticReporter.class, "HANDLING_UNCAUGHT").set(false);
        Thread.setDefaultUncaughtExceptionHandler(ANDROID_HANDLER);
        FORWARDED.clear();
    }

    private static ActivityController<AstraNativeActivity> startGame() {
        return Robolectric.buildActivity(AstraNativeActivity.class).setup();
    }

    private void metaData(int warmup, int sample) {
        Bundle values = new Bundle();
        if (warmup >= 0) {
            values.putInt("com.cyrotor.client.PHYSICAL_BENCHMARK_WARMUP_SECONDS", warmup);
        }
        values.putInt("com.cyrotor.client.PHYSICAL_BENCHMARK_SAMPLE_SECONDS", sample);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
                .applicationInfo.metaData = values;
    }

    private ApplicationExitInfo exit(int reason, long later) {
        return ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
                .setPid(android.os.Process.myPid()).setReason(reason)
                .setTimestamp(ShadowSystem.currentTimeMillis() + later).build();
    }

    private File directory() {
        return new File(context.getFilesDir(), ".astra-diagnostics-v1");
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(directory(), name).toPath()), StandardCharsets.UTF_8);
    }

    private void write(String name, String text) throws Exception {
        Files.write(new File(directory(), name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static void putReport(SharedPreferences.Editor editor, int slot, String id, String message) {
        String prefix = "report_" + slot + "_";
        editor.putString(prefix + "id", id).putLong(prefix + "created", ShadowSystem.currentTimeMillis())
                .putInt(prefix + "attempts", 0).putString(prefix + "message", message)
                .putString(prefix + "diagnostic", "").putBoolean(prefix + "has_diagnostic", false);
    }
}
