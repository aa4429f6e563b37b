/*
 * Robolectric tests for the background-play service that the game activity starts when it pauses
 * while the stub engine wants background play. They drive AstraNativeActivity through pause and
 * resume, take the start intents it issues, and build AstraBackgroundGameService from those
 * intents. Each test then checks the foreground notification, the wake and Wi-Fi locks, the lease
 * calls recorded by the stub AstraEngine, and the dialog shown on the next resume. Each lease is
 * matched to the request_generation extra of the start intent that produced it. The
 * AstraBackgroundGameNotice slot and the preflight status bits are also tested directly.
 */
package com.cyrotor.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.ForegroundServiceStartNotAllowedException;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.PowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.List;

import stubs.host.AstraEngine;

@RunWith(RobolectricTestRunner.class)
public class AstraBackgroundGameServiceTest {
    private Application application;
    private ActivityController<AstraNativeActivity> controller;
    private AstraNativeActivity game;

    @Before
    public void startGameWantingBackgroundPlay() {
        application = RuntimeEnvironment.getApplication();
        // The notice slot is static, so it is emptied first; otherwise a notice left by an earlier
        // test could surface in this test's dialog checks.
        AstraBackgroundGameNotice.consume();
        controller = Robolectric.buildActivity(AstraNativeActivity.class).setup();
        game = controller.get();
        // The first resume already asked to stop an idle service.
        shadowOf(application).getNextStoppedService();
        // The call log is cleared and background play switched on only after setup, so the first
        // lease recorded comes from the test's own pause.
        AstraEngine.reset();
        AstraEngine.setShouldRunBackgroundGame(true);
    }

    @Test
    public void pauseStartsTheServiceWithLocksAndLeaseAndResumeStopsIt() {
        // Pause issues the start; nextStart takes that intent, whose generation the lease helper
        // reads.
        controller.pause();
        Intent start = nextStart();
        ServiceController<AstraBackgroundGameService> service = start(start);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("Oyuna dön", notification.actions[0].title.toString());
        assertEquals("Arka planı durdur", notification.actions[1].title.toString());
        // The latest wake lock created is the one the service took when it started.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        assertEquals(1, wifiLocks());
        // So far there is exactly one lease call: active, for this start's generation.
        assertEquals(Arrays.asList(lease(start, true)), leases());

        // The native status makes the activity issue another start intent; delivered as start id
        // 2, it puts the first two values into the notification text.
        game.onAstraBackgroundGameStatus(3, 2, 1);
        service.withIntent(nextStart()).startCommand(0, 2);
        assertEquals("Metin 3 • Boss 2", shownText());

        // Resume requests the stop and records the inactive lease, but the locks are released only
        // when the service is destroyed.
        controller.resume();
        assertNotNull(shadowOf(application).getNextStoppedService());
        assertEquals(lease(start, false), leases().get(1));
        service.destroy();
        assertFalse(wakeLock.isHeld());
        assertEquals(0, wifiLocks());
        // A stop that was asked for leaves no notice.
        assertEquals(0, AstraBackgroundGameNotice.consume());
    }

    @Test
    public void notificationStopActionStopsTheServiceAndRevokesTheLease() throws Exception {
        controller.pause();
        Intent start = nextStart();
        ServiceController<AstraBackgroundGameService> service = start(start);
        // actions[1] is the stop action; sending its PendingIntent produces a start intent that is
        // delivered as start id 2.
        shadowOf(service.get()).getLastForegroundNotification().actions[1].actionIntent.send();
        service.withIntent(nextStart()).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        assertEquals(lease(start, false), leases().get(1));
        // A late status from native finds no generation to update.
        game.onAstraBackgroundGameStatus(1, 1, 1);
        // No start intent follows, so nextStart returns null.
        assertNull(nextStart());
    }

    // A failed start is told on the next resume, with what the preflight found.
    @Test
    public void startFailureShowsOnResumeWithThePreflightDetails() {
        controller.pause();
        // The service is built without create, so the throw can be set before create and
        // startCommand run.
        ServiceController<AstraBackgroundGameService> service =
                Robolectric.buildService(AstraBackgroundGameService.class, nextStart());
        shadowOf(service.get()).setThrowInStartForeground(
                new ForegroundServiceStartNotAllowedException("not now"));
        service.create().startCommand(0, 1);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // The lease list keeps a single entry after the refused start.
        assertEquals(1, leases().size());

        // Robolectric grants no permission and does not exempt the app from battery optimization.
        controller.resume();
        assertEquals("Android could not start background play. Check auto-hunt and start it again.\n\n"
                + "A required foreground-service permission is missing. Update or reinstall Astra, then report the problem.\n"
                + "Astra notifications are disabled. Enable notifications.\n"
                + "Battery optimization can stop background hunting. Set Astra to Unrestricted.",
                dialogMessage());
    }

    @Test
    public void preflightStatusHasOneBitPerProblem() {
        // With these permissions granted and battery optimization ignored, no bit is set.
        // Background restriction and power-save mode then give 2 | 8 = 10.
        shadowOf(application).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS,
                android.Manifest.permission.FOREGROUND_SERVICE,
                android.Manifest.permission.FOREGROUND_SERVICE_SPECIAL_USE);
        PowerManager power = (PowerManager) game.getSystemService(Context.POWER_SERVICE);
        shadowOf(power).setIgnoringBatteryOptimizations(game.getPackageName(), true);
        assertEquals(0, game.getAstraBackgroundHuntPreflightStatus());
        shadowOf((ActivityManager) game.getSystemService(Context.ACTIVITY_SERVICE))
                .setBackgroundRestricted(true);
        shadowOf(power).setIsPowerSaveMode(true);
        assertEquals(2 | 8, game.getAstraBackgroundHuntPreflightStatus());
    }

    // The slot keeps the first notice until consumed; only "notification unavailable" (8) gives
    // way, and only start failures (1, 2) are withdrawn when a later start gets its lease.
    @Test
    public void noticeSlotKeepsOneNoticeUntilConsumed() {
        // Trace: 0 and 9 are refused, 8 fills the empty slot and a second 8 is refused, 3 replaces
        // 8, and 6 cannot replace 3. The clear leaves 3, one consume returns it, and a later 2 is
        // withdrawn by the clear.
        assertFalse(AstraBackgroundGameNotice.publish(0));
        assertFalse(AstraBackgroundGameNotice.publish(9));
        assertTrue(AstraBackgroundGameNotice.publish(8));
        assertFalse(AstraBackgroundGameNotice.publish(8));
        assertTrue(AstraBackgroundGameNotice.publish(3));
        assertFalse(AstraBackgroundGameNotice.publish(6));
        AstraBackgroundGameNotice.clearRecoveredStartFailure();
        assertEquals(3, AstraBackgroundGameNotice.consume());
        assertEquals(0, AstraBackgroundGameNotice.consume());
        AstraBackgroundGameNotice.publish(2);
        AstraBackgroundGameNotice.clearRecoveredStartFailure();
        assertEquals(0, AstraBackgroundGameNotice.consume());
    }

    // A stop while the start is on its way is deferred: the start arrives, finds no generation
    // and the service stops itself without a lease. onStop's second start is dropped.
    @Test
    public void stopWhileTheStartIsPendingLetsTheServiceStopItself() {
        // Across the whole chain no stop is requested and only one start intent exists. Building
        // the service from it shows it stops itself, and the only lease call is inactive for that
        // generation.
        controller.pause().stop().restart().start().resume();
        assertNull(shadowOf(application).getNextStoppedService());
        List<Intent> starts = shadowOf(application).getAllStartedServices();
        assertEquals(1, starts.size());
        assertTrue(shadowOf(start(starts.get(0)).get()).isStoppedBySelf());
        assertEquals(Arrays.asList(lease(starts.get(0), false)), leases());
    }

    // An update of an older generation is ignored; the next generation's start moves the lease;
    // the service dying while its generation is wanted is told on the next resume.
    @Test
    public void leaseFollowsTheNewestGenerationAndAnUnexpectedStopIsTold() {
        controller.pause();
        // The status update issues a start carrying the first generation; resume and pause then
        // issue a newer generation's start without a stop.
        ServiceController<AstraBackgroundGameService> service = start(nextStart());
        game.onAstraBackgroundGameStatus(5, 1, 1);
        Intent oldUpdate = nextStart();
        controller.resume().pause();
        assertNull(shadowOf(application).getNextStoppedService());
        Intent newStart = nextStart();
        // The old update arrives after the newer start was issued: the service keeps running and
        // shows its default text instead of the status values.
        service.withIntent(oldUpdate).startCommand(0, 2);
        assertFalse(shadowOf(service.get()).isStoppedBySelf());
        assertEquals("Otomatik av ve oyun bağlantısı korunuyor.", shownText());
        // Only the newer generation's start makes the last lease call active, for that generation.
        service.withIntent(newStart).startCommand(0, 3);
        assertEquals(lease(newStart, true), leases().get(leases().size() - 1));

        service.destroy();
        assertEquals(lease(newStart, false), leases().get(leases().size() - 1));
        controller.resume();
        assertTrue(dialogMessage().startsWith(
                "Background hunting stopped. Check auto-hunt and start it again.\n\n"));
    }

    // A hidden notification is told, without the preflight list.
    @Test
    public void hiddenNotificationIsTold() {
        shadowOf(notifications()).setNotificationsEnabled(false);
        controller.pause();
        start(nextStart());
        controller.resume();
        assertEquals("Background play can continue, but its status notification is disabled. "
                + "You can check notification settings.", dialogMessage());
    }

    /**
     * Creates the service from a start intent and delivers it as start id 1.
     */
    private static ServiceController<AstraBackgroundGameService> start(Intent intent) {
        return Robolectric.buildService(AstraBackgroundGameService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Returns null when the activity issued no further start, which
     * notificationStopActionStopsTheServiceAndRevokesTheLease relies on.
     */
    private Intent nextStart() {
        return shadowOf(application).getNextStartedService();
    }

    private NotificationManager notifications() {
        return (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private String shownText() {
        // The tests read the service's text from the notification posted under id 1208.
        return shadowOf(notifications()).getNotification(1208).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    private int wifiLocks() {
        return shadowOf((WifiManager) application.getSystemService(Context.WIFI_SERVICE))
                .getActiveLockCount();
    }

    /**
     * Asserts that the latest dialog is showing before returning its message.
     */
    private static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Each entry is a call recorded by the stub engine, in the same form lease builds.
     */
    private static List<String> leases() {
        return AstraEngine.calls("nativeSetBackgroundGameServiceLease");
    }

    /**
     * For example, generation 5 and active give nativeSetBackgroundGameServiceLease(5,true); a
     * missing extra gives generation 0.
     */
    private static String lease(Intent start, boolean active) {
        return "nativeSetBackgroundGameServiceLease("
                + start.getLongExtra("request_generation", 0L) + "," + active + ")";
    }
}
