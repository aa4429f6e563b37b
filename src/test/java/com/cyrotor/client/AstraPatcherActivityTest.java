/*
 * Drives AstraPatcherActivity under Robolectric against the local server that AstraServerStandIn
 * starts once for the class and resets before each test, with policy fields, a served folder and
 * storage figures set per test. Screens are compared as text: waitFor idles the main looper in
 * short steps while the launcher's worker threads run, reading every shown TextView in view order,
 * one per line, until the wanted text appears or 30 seconds pass. Files in the app's files
 * directory, such as server.cfg, are written before a launch to pick a path and checked afterwards
 * for what was installed or left out. The last tests call the config, locale and storage-guidance
 * classes directly.
 */
package com.cyrotor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import stubs.server.AstraServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class AstraPatcherActivityTest {
    @Rule
    public TemporaryFolder cdn = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();
    private final File files = context.getFilesDir();
    /**
     * Every launcher a test starts, so tearDown can destroy each one.
     */
    private final List<ActivityController<AstraPatcherActivity>> started = new ArrayList<>();

    @BeforeClass
    public static void serve() throws Exception {
        AstraServerStandIn.start();
    }

    @Before
    public void setUp() {
        AstraServerStandIn.reset();
        // Another test class may have left a game running, which the launcher would resume; a
        // game that closes normally leaves none.
        Robolectric.buildActivity(AstraNativeActivity.class).setup().pause().stop().destroy();
    }

    @After
    public void tearDown() {
        // Locale tests change the default, so it is put back for the next test.
        Locale.setDefault(Locale.US);
        // A destroyed launcher drops the results its workers still deliver, so none reaches the
        // next test.
        for (ActivityController<AstraPatcherActivity> launcher : started) {
            launcher.pause().stop().destroy();
        }
    }

    @Test
    public void pickerShowsAndRememberedAerisSkipsItOnTheNextStart() throws Exception {
        AstraPatcherActivity first = start();
        // The manifest's theme and the picker's art resolve through the app's resource package.
        assertEquals(R.style.AstraPatcherTheme, first.getPackageManager()
                .getActivityInfo(first.getComponentName(), 0).getThemeResource());
        assertNotNull(first.getDrawable(R.drawable.astra_server_selector_astra));
        assertEquals("ASTRA sunucusu, se\u00e7ili", target(first, "ASTRA").getContentDescription());
        // Picking AERIS2, ticking the remember choice and continuing persists the choice as "4\n";
        // the next launch then shows no picker.
        target(first, "AERIS2").performClick();
        target(first, "Se\u00e7imimi").performClick();
        target(first, "Devam").performClick();
        assertEquals("4\n", read(new File(files, "server.cfg")));
        waitFor(first, "Retry");
        assertNull(target(start(), "AERIS2"));
    }

    @Test
    public void policyFailureOffersRetryAndUpdateRequiredStops() throws Exception {
        AstraServerConfig.write(files, AstraServerConfig.ASTRA_SERVER_ID);
        AstraServerStandIn.setPolicyField("mode", "OPEN");
        AstraPatcherActivity activity = start();
        // With mode OPEN the launcher is expected to stop at POLICY_NETWORK with Retry; the retry
        // then sees a policy that needs client version 2 and stops at UPDATE_REQUIRED, which
        // offers no Retry.
        String screen = waitFor(activity, "Retry");
        assertTrue(screen, screen.contains("POLICY_NETWORK"));
        AstraServerStandIn.resetPolicy();
        AstraServerStandIn.setPolicyField("minimum_client_version", 2);
        button(activity, "Retry").performClick();
        screen = waitFor(activity, "UPDATE_REQUIRED");
        assertFalse(screen, screen.contains("Retry"));
    }

    @Test
    public void fullPolicyWithTheRefusingServerEndsInRefusalWithRetry() throws Exception {
        AstraServerConfig.write(files, AstraServerConfig.ASTRA_SERVER_ID);
        AstraPatcherActivity activity = start();
        // The exact screen text, in order, of a refusal under the default policy, with nothing
        // downloaded and no ticket stored.
        assertEquals("Astra Updater\nSomething went wrong. Please try again.\nINTEGRITY\nRetry\n",
                waitFor(activity, "Retry"));
        assertFalse(new File(files, "play_integrity_ticket.bin").exists());
        assertFalse(new File(files, "client").exists());
    }

    @Test
    public void rejectionsOfferDeviceReviewAndCompatibilityCodeAndStayRefused() throws Exception {
        AstraServerConfig.write(files, AstraServerConfig.ASTRA_SERVER_ID);
        AstraServerStandIn.setPolicyField("huawei_integrity_available", true);
        AstraServerStandIn.setPolicyField("compatibility_available", true);
        AstraPatcherActivity activity = start();
        // Both options enabled give Retry and Compatibility code; a refused review drops the code
        // button until Retry brings it back.
        String screen = waitFor(activity, "Request device review");
        assertTrue(screen, screen.contains("\nHUAWEI_VERIFY_DEVICE\nRetry\nCompatibility code\n"));
        button(activity, "Request device review").performClick();
        screen = waitFor(activity, "\nREVIEW_UNAVAILABLE\nDV-");
        assertFalse(screen, screen.contains("Compatibility code"));
        button(activity, "Retry").performClick();
        waitFor(activity, "Compatibility code");
        button(activity, "Compatibility code").performClick();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText(
                " astra-aaaaa-bbbbb-ccccc-ddddd-eeeee-fffff-ggggg-hhhh ");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        screen = waitFor(activity, "\nCOMPATIBILITY_CODE\n");
        assertFalse(new File(files, "play_integrity_ticket.bin").exists());
        assertFalse(new File(files, "client").exists());
    }

    @Test
    public void approvalTakesTheReviewPathAndAStalePolicyIsFetchedAgain() throws Exception {
        AstraServerConfig.write(files, AstraServerConfig.ASTRA_SERVER_ID);
        AstraServerStandIn.setPolicyField("huawei_integrity_available", true);
        // Only to show the route: the stand-in refuses the review as it refuses every one.
        write(new File(files, "physical_review_approval_" + AstraServerConfig.ASTRA_SERVER_ID), "");
        AstraPatcherActivity activity = start();
        String screen = waitFor(activity, "Retry");
        assertTrue(screen, screen.contains("\nREVIEW\nRetry\n"));
        // The Play dialog's REMEDIATED comes long after the policy was loaded.
        AstraServerStandIn.setPolicyField("mode", "OPEN");
        // Three idle seconds make the loaded policy stale, so the REMEDIATED rejection delivered
        // through the private admission listener fetches the policy again; it now reads OPEN and
        // ends at POLICY_NETWORK.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        ReflectionHelpers.<AstraPlayIntegrityGate.Listener>getField(activity, "admission")
                .onRejected("REMEDIATED");
        waitFor(activity, "POLICY_NETWORK");
    }

    @Test
    public void localOnlyInstallsPythonPatchesVerifiesAndStartsTheGame() throws Exception {
        AstraServerConfig.write(files, AstraServerConfig.AERIS_SERVER_ID);
        AstraServerStandIn.setPolicyField("mode", "LOCAL_ONLY");
        AstraServerStandIn.serveCdnFolder(cdn.getRoot());
        // The served folder holds a top-level file and one in a subfolder whose name has a space,
        // while the local copy of client.dat has different content that must be replaced.
        write(cdn.newFile("client.dat"), "game data");
        new File(cdn.getRoot(), "maps").mkdir();
        write(cdn.newFile("maps/first map.bin"), "map one");
        new File(files, "client").mkdir();
        write(new File(files, "client/client.dat"), "old data!");
        // 1,000 blocks total, free and available leave room for the small download.
        ShadowStatFs.registerStats(files, 1000, 1000, 1000);
        AstraPatcherActivity activity = start();
        waitFor(activity, "Start");
        assertTrue(new File(files, "pythonhome/lib/python2.7/os.py").isFile());
        assertEquals("game data", read(new File(files, "client/client.dat")));
        assertEquals("map one", read(new File(files, "client/maps/first map.bin")));
        assertTrue(new File(files, AstraAndroidDeviceGate.LOCAL_ADMISSION_FILE).isFile());
        // Clicked twice, yet exactly one game is started and the launcher finishes.
        button(activity, "Start").performClick();
        button(activity, "Start").performClick();
        Intent game = shadowOf(activity).getNextStartedActivity();
        assertEquals(AstraNativeActivity.class.getName(), game.getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void tooLittleSpaceShowsStorageGuidanceAndDownloadsNothing() throws Exception {
        AstraServerConfig.write(files, AstraServerConfig.ASTRA_SERVER_ID);
        AstraServerStandIn.setPolicyField("mode", "LOCAL_ONLY");
        AstraServerStandIn.serveCdnFolder(cdn.getRoot());
        write(cdn.newFile("client.dat"), new String(new char[5000]).replace('\0', 'x'));
        // One available block against 5,000 needed bytes; the guidance is built with the same
        // figures, and nothing is written.
        ShadowStatFs.registerStats(files, 1000, 1, 1);
        AstraPatcherActivity activity = start();
        String screen = waitFor(activity, "Not enough storage space");
        assertTrue(screen, screen.contains(AstraStorageGuidance.message(5000L, ShadowStatFs.BLOCK_SIZE, "en")));
        assertFalse(new File(files, "client/client.dat").exists());
    }

    @Test
    public void patcherStringsComeFromTheTurkishTable() throws Exception {
        // With the Turkish locale the title and error text come from the Turkish table.
        Locale.setDefault(new Locale("tr", "TR"));
        AstraServerConfig.write(files, AstraServerConfig.ASTRA_SERVER_ID);
        AstraServerStandIn.setPolicyField("mode", "OPEN");
        String screen = waitFor(start(), "Tekrar dene");
        assertTrue(screen, screen.startsWith("Astra G\u00fcncelleyici\nBir sorun olu\u015ftu."));
    }

    @Test
    public void previousAbnormalSessionOffersTheReport() throws Exception {
        File diagnostics = new File(files, AstraDiagnosticReporter.DIAGNOSTIC_DIRECTORY_NAME);
        diagnostics.mkdirs();
        write(new File(diagnostics, "session-state.txt"), "format=astra-session-v1\nstate=running\n");
        // A new process: the reporter's session starts again.
        ReflectionHelpers.setStaticField(AstraDiagnosticReporter.class, "sSessionStarted", false);
        start();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
    }

    @Test
    public void serverConfigRules() throws Exception {
        // With no file the default id is read and no choice counts as persisted.
        assertEquals(AstraServerConfig.DEFAULT_SERVER_ID, AstraServerConfig.read(files));
        assertFalse(AstraServerConfig.hasPersistedSelection(files));
        // Rejected: empty, a leading zero, a leading space, a carriage return, ids 5 and 0, and a
        // second newline; a bare "3" with no newline is accepted.
        for (String bad : new String[] {"", "01", " 2", "2\r", "5\n", "0\n", "4\n\n"}) {
            write(new File(files, "server.cfg"), bad);
            try {
                AstraServerConfig.read(files);
                fail("accepted \"" + bad + "\"");
            } catch (IOException expected) {
            }
        }
        write(new File(files, "server.cfg"), "3");
        assertEquals(3, AstraServerConfig.read(files));
        try {
            AstraServerConfig.write(files, 5);
            fail("wrote server 5");
        } catch (IllegalArgumentException expected) {
        }
        // server.cfg is made a symbolic link to another file; the write must fail and leave that
        // file empty.
        File target = new File(files, "elsewhere");
        target.createNewFile();
        new File(files, "server.cfg").delete();
        Files.createSymbolicLink(new File(files, "server.cfg").toPath(), target.toPath());
        try {
            AstraServerConfig.write(files, 2);
            fail("wrote through a link");
        } catch (IOException expected) {
        }
        assertEquals(0L, target.length());
    }

    @Test
    public void patcherLocaleTableRules() throws Exception {
        File locale = new File(files, "locale");
        locale.mkdirs();
        String table = read(new File("src/main/assets/locale/en.tsv"));
        // The table minus its storage-error line still loads and yields that line's English text,
        // so that key alone may be left out.
        String required = table.replaceAll("MOBILE_PATCHER_STORAGE_ERROR\t[^\n]*\n", "");
        write(new File(locale, "en.tsv"), required);
        assertEquals("Not enough storage space. Free up space and try again.",
                AstraPatcherLocale.load(files).get("MOBILE_PATCHER_STORAGE_ERROR"));
        // Rejected in turn: a repeated key, an unknown key, a missing required key, an empty value
        // and an extra column.
        for (String bad : new String[] {
                required + "MOBILE_PATCHER_TITLE\tAgain\n",
                required + "MOBILE_PATCHER_EXTRA\tExtra\n",
                required.replace("MOBILE_PATCHER_START\tStart\n", ""),
                required.replace("\tStart\n", "\t\n"),
                required.replace("\tStart\n", "\tStart\tNow\n")}) {
            write(new File(locale, "en.tsv"), bad);
            try {
                AstraPatcherLocale.load(files);
                fail("accepted " + bad);
            } catch (IOException expected) {
            }
        }
        // A language without a table falls back to English.
        write(new File(locale, "en.tsv"), table);
        Locale.setDefault(Locale.GERMAN);
        assertEquals("Start", AstraPatcherLocale.load(files).get("MOBILE_PATCHER_START"));
    }

    @Test
    public void storageGuidanceRoundsRequiredUpAndAvailableDown() {
        // 1,234,567,891 bytes is 1.2346 GB in units of 10^9; rounded up it gives 1.24, rounded
        // down 1.23, and Turkish uses a decimal comma.
        assertEquals("1.24 GB", AstraStorageGuidance.gb(1_234_567_891L, true, "en"));
        assertEquals("1.23 GB", AstraStorageGuidance.gb(1_234_567_891L, false, "en"));
        assertEquals("1,24 GB", AstraStorageGuidance.gb(1_234_567_891L, true, "tr"));
        // 12 bytes rounds up to 0.01 GB against 0.00 available, so 0.01 must be freed; an unknown
        // language uses the English wording.
        assertEquals("Required: 0.01 GB\nAvailable: 0.00 GB\nFree up at least: 0.01 GB\n"
                + "Then try again.", AstraStorageGuidance.message(12L, 0L, "xx"));
        // Available exceeds required here, so the amount to free is 0.00.
        assertTrue(AstraStorageGuidance.message(10L, 20L, "en").contains("Free up at least: 0.00 GB"));
    }

    private AstraPatcherActivity start() {
        ActivityController<AstraPatcherActivity> launcher =
                Robolectric.buildActivity(AstraPatcherActivity.class).setup();
        started.add(launcher);
        return launcher.get();
    }

    /** Idles the main looper while the launcher's worker threads run, until the screen shows text. */
    private static String waitFor(AstraPatcherActivity activity, String text) throws Exception {
        // Wall-clock deadline: worker threads run in real time, so the looper is idled for 100 ms
        // and the thread sleeps 50 ms between looks.
        long deadline = System.currentTimeMillis() + 30_000L;
        String screen = "";
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            screen = screen(activity.getWindow().getDecorView());
            if (screen.contains(text)) {
                return screen;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("\"" + text + "\" never showed; the screen shows:\n" + screen);
    }

    /**
     * Depth-first over the view tree; Buttons are TextViews, so their labels appear as lines too.
     */
    private static String screen(View view) {
        StringBuilder shown = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            shown.append(((TextView) view).getText()).append('\n');
        }
        for (int index = 0; view instanceof ViewGroup && index < ((ViewGroup) view).getChildCount(); ++index) {
            shown.append(screen(((ViewGroup) view).getChildAt(index)));
        }
        return shown.toString();
    }

    /**
     * Matches by content description and returns null when nothing matches, which lets a test
     * check that a target is absent.
     */
    private static View target(AstraPatcherActivity activity, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label,
                View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        return found.isEmpty() ? null : found.get(0);
    }

    /**
     * Matches by text; with no match, found.get(0) throws IndexOutOfBoundsException.
     */
    private static Button button(AstraPatcherActivity activity, String label) {
        java.util.ArrayList<View> found = new java.util.ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        return (Button) found.get(0);
    }

    private static void write(File file, String text) throws IOException {
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
