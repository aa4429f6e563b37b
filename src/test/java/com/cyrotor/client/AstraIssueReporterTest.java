/*
 * Tests the in-game and launcher issue reporter, the report provider, the debug intent and the
 * queued crash reports, with FirebaseCrashlytics and ShadowAlertDialog reset before each test. The
 * send helper opens the reporter dialog, types a message and presses the positive button. It then
 * reads the 12-character hex code at the end of the result dialog and matches it against the last
 * report sent to Crashlytics. Reports are shared through a content URI that serves only the exact
 * report path, read-only. The crash queue is set up by writing SharedPreferences slots directly
 * before the activity is created.
 */
package com.cyrotor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.widget.EditText;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystem;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AstraIssueReporterTest {
    private static final String AUTHORITY = "content://com.cyrotor.client.diagnostics";
    /**
     * The one URI the provider accepts; every variant in the unknown list is refused.
     */
    private static final Uri REPORT_URI = Uri.parse(AUTHORITY + "/report.txt");

    @Before
    public void setUp() {
        FirebaseCrashlytics.reset();
        ShadowAlertDialog.reset();
    }

    @Test
    public void gameReporterSendsAndSharesTheCurrentSessionReport() throws Exception {
        AstraNativeActivity activity =
                Robolectric.buildActivity(AstraNativeActivity.class).setup().get();
        // The message is trimmed before it is sent, and an empty message is sent as empty.
        send(activity, "  The map froze after login  ", "The map froze after login");
        send(activity, "", "");

        activity.showAstraDiagnosticReport();
        // The neutral button shares the report as a chooser that wraps an ACTION_SEND carrying the
        // report URI, with read permission granted.
        ShadowAlertDialog.getLatestAlertDialog()
                .getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue((chooser.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(REPORT_URI, stream);
        ContentResolver resolver = activity.getContentResolver();
        // The shared file is read back through the resolver and must name the current session
        // snapshot as its reason.
        try (ParcelFileDescriptor descriptor = resolver.openFileDescriptor(stream, "r");
             FileInputStream input = new FileInputStream(descriptor.getFileDescriptor())) {
            String text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            assertTrue(text.contains("reason=current_session_snapshot\n"));
        }
        try {
            // Opening for write must fail with FileNotFoundException.
            resolver.openFileDescriptor(stream, "w");
            fail("the report must be read-only");
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void launcherSendsThePreviousReportAsItIs() throws Exception {
        Activity launcher = Robolectric.buildActivity(Activity.class).setup().get();
        // A report from an earlier session is written first; the launcher sends it unchanged as
        // the second log entry.
        String previous = "ASTRA DIAGNOSTIC REPORT\nreason=previous_abnormal_session\nend=1\n";
        java.nio.file.Files.write(AstraDiagnosticReporter.reportFile(launcher).toPath(),
                previous.getBytes(StandardCharsets.UTF_8));
        FirebaseCrashlytics.Report report = send(launcher, "crashed", "crashed");
        assertEquals(previous, report.logs.get(1));
    }

    @Test
    public void debugIntentOpensTheReporterOnlyInDebuggableBuilds() {
        Intent debug = new Intent("com.cyrotor.client.DEBUG_ISSUE_REPORT");
        // With the debuggable flag cleared, the debug action does nothing, and no dialog appears
        // even after a second of idling.
        RuntimeEnvironment.getApplication().getApplicationInfo().flags &=
                ~ApplicationInfo.FLAG_DEBUGGABLE;
        Robolectric.buildActivity(AstraNativeActivity.class, debug).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        RuntimeEnvironment.getApplication().getApplicationInfo().flags |=
                ApplicationInfo.FLAG_DEBUGGABLE;
        AstraNativeActivity activity = Robolectric.buildActivity(
                AstraNativeActivity.class, new Intent(debug)).setup().get();
        // Setup moves Robolectric's clock a little, so the delay is checked at 700 and 750 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // The action is consumed, so a recreate does not open it again.
        assertNull(activity.getIntent().getAction());
    }

    @Test
    public void providerServesOnlyTheExactUriReadOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ProviderInfo info = new ProviderInfo();
        info.authority = "com.cyrotor.client.diagnostics";
        info.grantUriPermissions = true;
        info.exported = true;
        // Creating the provider with exported set to true throws SecurityException.
        try {
            Robolectric.buildContentProvider(AstraDiagnosticReportProvider.class).create(info);
            fail("an exported provider must be refused");
        } catch (SecurityException expected) {
        }
        info.exported = false;
        AstraDiagnosticReportProvider provider = Robolectric
                .buildContentProvider(AstraDiagnosticReportProvider.class).create(info).get();
        // Before any report exists, opening fails. After createCurrentReport it opens for read and
        // has type text/plain, while w and rw still fail.
        assertOpenFails(provider, REPORT_URI, "r");
        assertTrue(AstraDiagnosticReporter.createCurrentReport(context));
        provider.openFile(REPORT_URI, "r").close();
        assertEquals("text/plain", provider.getType(REPORT_URI));
        assertOpenFails(provider, REPORT_URI, "w");
        assertOpenFails(provider, REPORT_URI, "rw");
        // An encoded dot, a query, a fragment, another file name, another authority and a file
        // scheme are each refused with IllegalArgumentException, even by getType.
        String[] unknown = {
            AUTHORITY + "/report%2Etxt", AUTHORITY + "/report.txt?x=1",
            AUTHORITY + "/report.txt#x", AUTHORITY + "/other.txt",
            "content://com.example.diagnostics/report.txt", "file:///report.txt"};
        for (String uri : unknown) {
            try {
                provider.getType(Uri.parse(uri));
                fail(uri);
            } catch (IllegalArgumentException expected) {
            }
        }
        try {
            // query refuses any selection, and delete throws UnsupportedOperationException.
            provider.query(REPORT_URI, null, "1=1", null, null);
            fail("a selection must be refused");
        } catch (IllegalArgumentException expected) {
        }
        try {
            provider.delete(REPORT_URI, null, null);
            fail("the provider must be read-only");
        } catch (UnsupportedOperationException expected) {
        }
    }

    @Test
    public void crashReportQueueRetriesOnCreateAndResumeAtMostThreeTimes() {
        // Queue layout: schema 2, a count, and per-slot keys report_N_id, created, attempts,
        // message, diagnostic and has_diagnostic.
        SharedPreferences queue = RuntimeEnvironment.getApplication()
                .getSharedPreferences("astra_tester_feedback_queue_v2", Context.MODE_PRIVATE);
        // The app's clock under Robolectric.
        long now = ShadowSystem.currentTimeMillis();
        // Slot 0 has made 2 attempts and slot 1 already 3. Slot 2 was created 8 days ago, which is
        // 8 × 24 × 60 × 60 × 1000 = 691,200,000 ms before now.
        String lastTry = UUID.randomUUID().toString();
        String spent = UUID.randomUUID().toString();
        SharedPreferences.Editor editor = queue.edit().putInt("schema", 2).putInt("count", 3);
        putReport(editor, 0, lastTry, now, 2);
        putReport(editor, 1, spent, now, 3);
        putReport(editor, 2, UUID.randomUUID().toString(), now - 8L * 24 * 60 * 60 * 1000, 0);
        editor.commit();

        ActivityController<AstraNativeActivity> controller =
                Robolectric.buildActivity(AstraNativeActivity.class).setup();
        // Create sends the report on its third attempt; the spent and the expired ones stay unsent
        // and resume in the same process does not send it again.
        List<FirebaseCrashlytics.Report> sent = FirebaseCrashlytics.sentReports();
        assertEquals(1, sent.size());
        assertEquals(lastTry, sent.get(0).keys.get("astra_report_id"));
        assertEquals("3", sent.get(0).keys.get("astra_report_attempt"));
        // The count falls from 3 to 2, and slot 0 now shows 3 attempts.
        assertEquals(2, queue.getInt("count", -1));
        assertEquals(3, queue.getInt("report_0_attempts", -1));

        String queued = UUID.randomUUID().toString();
        // Slot 2 is filled again with a fresh report and the count raised to 3, so the resume that
        // follows finds that report and sends it.
        editor = queue.edit().putInt("count", 3);
        putReport(editor, 2, queued, now, 0);
        editor.commit();
        controller.pause().resume();
        sent = FirebaseCrashlytics.sentReports();
        assertEquals(2, sent.size());
        assertEquals(queued, sent.get(1).keys.get("astra_report_id"));

        // A new report makes room by dropping the oldest of the four kept.
        assertTrue(AstraTesterFeedback.submitCrashReport(controller.get(), "one"));
        assertTrue(AstraTesterFeedback.submitCrashReport(controller.get(), "two"));
        assertEquals(4, queue.getInt("count", -1));
        // The two submissions reach the cap of 4 and push one out, leaving the spent report in
        // slot 0.
        assertEquals(spent, queue.getString("report_0_id", ""));
    }

    /**
     * Opens the game's or the launcher's reporter dialog and submits the message. It checks that
     * the code shown and the sent text match the last Crashlytics report, whose second log must
     * start with the report header.
     */
    private static FirebaseCrashlytics.Report send(
            Activity activity, String message, String sentMessage) {
        if (activity instanceof AstraNativeActivity) {
            ((AstraNativeActivity) activity).showAstraDiagnosticReport();
        } else {
            AstraIssueReporter.present(activity);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(message);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String result = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        // The code is the last 12 uppercase hex characters of the result message.
        Matcher code = Pattern.compile("([0-9A-F]{12})$").matcher(result);
        assertTrue(result, code.find());
        List<FirebaseCrashlytics.Report> sent = FirebaseCrashlytics.sentReports();
        FirebaseCrashlytics.Report report = sent.get(sent.size() - 1);
        assertEquals(code.group(1), report.keys.get("astra_report_code"));
        assertEquals(sentMessage, report.keys.get("astra_player_message"));
        assertTrue(report.logs.get(1).startsWith("ASTRA DIAGNOSTIC REPORT\n"));
        return report;
    }

    /**
     * Writes one queue slot in the key layout above, with an empty message and no diagnostic.
     */
    private static void putReport(
            SharedPreferences.Editor editor, int slot, String id, long created, int attempts) {
        String prefix = "report_" + slot + "_";
        editor.putString(prefix + "id", id)
                .putLong(prefix + "created", created)
                .putInt(prefix + "attempts", attempts)
                .putString(prefix + "message", "")
                .putString(prefix + "diagnostic", "")
                .putBoolean(prefix + "has_diagnostic", false);
    }

    /**
     * Passes only on FileNotFoundException; any other IOException fails the test as an error.
     */
    private static void assertOpenFails(
            AstraDiagnosticReportProvider provider, Uri uri, String mode) {
        try {
            provider.openFile(uri, mode).close();
            fail(mode);
        } catch (FileNotFoundException expected) {
        } catch (java.io.IOException unexpected) {
            throw new AssertionError(unexpected);
        }
    }
}
