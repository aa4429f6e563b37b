/*
 * Keeps a foreground service running while AstraNativeActivity reports that background play should
 * run. The service holds a partial wake lock and a high-performance Wi-Fi lock and shows an
 * ongoing notification with status text and a stop action. The static entry points tag each start
 * intent with the active request generation while holding the class lock, and onStartCommand acts
 * only on an intent whose generation matches the active one, then grants the native activity a
 * lease for it. A pending-start marker suppresses duplicate starts and defers stopService while a
 * start is in flight. Failures become breadcrumbs and notices at most once per generation.
 */
package com.cyrotor.client;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.concurrent.atomic.AtomicLong;

public final class AstraBackgroundGameService extends Service {
    private static final String CHANNEL_ID = "astra_background_game";
    private static final String ACTION_UPDATE = "com.cyrotor.client.action.UPDATE_BACKGROUND_GAME";
    private static final String ACTION_STOP = "com.cyrotor.client.action.STOP_BACKGROUND_GAME";
    private static final String EXTRA_REQUEST_GENERATION = "request_generation";
    private static final String EXTRA_START_REQUEST = "start_request";
    private static final String EXTRA_METIN_COUNT = "metin_count";
    private static final String EXTRA_BOSS_COUNT = "boss_count";
    private static final String EXTRA_CONNECTION_STATE = "connection_state";
    private static final int NOTIFICATION_ID = 1208;
    /**
     * Source of unique start-request ids; PENDING_START_REQUEST holds the id of the latest start
     * sent but not yet seen by onStartCommand, and is 0 when none is in flight.
     */
    private static final AtomicLong NEXT_START_REQUEST = new AtomicLong();
    private static final AtomicLong PENDING_START_REQUEST = new AtomicLong();
    /**
     * Generation carried by that pending start, used by dispatchStart to drop a second start for
     * the same generation.
     */
    private static final AtomicLong PENDING_START_GENERATION = new AtomicLong();
    private static final AtomicLong NEXT_REQUEST_GENERATION = new AtomicLong();
    /**
     * Zero means background play is not requested; a nonzero value identifies the current request,
     * and NEXT_REQUEST_GENERATION hands out positive values for it.
     */
    private static final AtomicLong ACTIVE_REQUEST_GENERATION = new AtomicLong();
    /**
     * Last generation whose lease grant was logged, so repeated grants log once and a revoke logs
     * only when it matches.
     */
    private static final AtomicLong DIAGNOSTIC_LEASE_GENERATION = new AtomicLong();
    /**
     * Each of these latches holds the highest generation for which its failure was already
     * reported; see markGenerationOnce.
     */
    private static final AtomicLong UPDATE_FAILURE_RECORDED_GENERATION = new AtomicLong();
    private static final AtomicLong NOTIFICATION_FAILURE_RECORDED_GENERATION = new AtomicLong();
    private static final AtomicLong NOTIFICATION_HIDDEN_RECORDED_GENERATION = new AtomicLong();
    private static final AtomicLong STOP_FAILURE_RECORDED_GENERATION = new AtomicLong();
    private PowerManager.WakeLock wakeLock;
    private WifiManager.WifiLock wifiLock;
    /**
     * True only after onCreate finished every step without an exception; cleared on initialization
     * failure and in onDestroy.
     */
    private boolean serviceReady;
    /**
     * Generation this instance has granted a lease for, or 0 when it holds none.
     */
    private long leasedGeneration;

    /**
     * Reuses the active generation when one exists, so calling this repeatedly never opens a new
     * request; otherwise it allocates one.
     */
    public static void begin(Context context) {
        synchronized (AstraBackgroundGameService.class) {
            if (!AstraNativeActivity.shouldRunBackgroundGame()) return;
            long generation = ACTIVE_REQUEST_GENERATION.get();
            while (generation == 0L) {
                long next = NEXT_REQUEST_GENERATION.incrementAndGet();
                // Keeps generations positive after the counter wraps: an increment past
                // Long.MAX_VALUE yields Long.MIN_VALUE, the counter is reset to 1 and the next
                // increment gives 2.
                if (next <= 0L) {
                    NEXT_REQUEST_GENERATION.compareAndSet(next, 1L);
                    next = NEXT_REQUEST_GENERATION.incrementAndGet();
                }
                // Installs the new value only while none is active, because onDestroy clears the
                // generation without taking the class lock; if the swap loses, the loop re-reads
                // and exits on the nonzero value.
                if (ACTIVE_REQUEST_GENERATION.compareAndSet(0L, next)) {
                    generation = next;
                    break;
                }
                generation = ACTIVE_REQUEST_GENERATION.get();
            }
            startForGeneration(context, generation);
        }
    }

    /**
     * Re-sends a start for the current generation without creating one; with no active generation
     * it does nothing.
     */
    public static void ensureStarted(Context context) {
        synchronized (AstraBackgroundGameService.class) {
            if (!AstraNativeActivity.shouldRunBackgroundGame()) return;
            long generation = ACTIVE_REQUEST_GENERATION.get();
            if (generation != 0L) startForGeneration(context, generation);
        }
    }

    private static void startForGeneration(Context context, long generation) {
        final Intent intent = new Intent(context, AstraBackgroundGameService.class);
        intent.putExtra(EXTRA_REQUEST_GENERATION, generation);
        dispatchStart(context, intent);
    }

    private static void dispatchStart(Context context, Intent intent) {
        final long generation = intent.getLongExtra(EXTRA_REQUEST_GENERATION, 0L);
        // Skips sending when a start for this same generation is still pending; this also drops an
        // update intent for that generation until the service has handled the start.
        if (generation != 0L
                && PENDING_START_REQUEST.get() != 0L
                && PENDING_START_GENERATION.get() == generation) {
            return;
        }
        final long request = NEXT_START_REQUEST.incrementAndGet();
        // Marks the new request as pending before sending so onStartCommand can clear exactly this
        // id when it arrives.
        final long previousRequest = PENDING_START_REQUEST.getAndSet(request);
        final long previousGeneration = PENDING_START_GENERATION.getAndSet(generation);
        intent.putExtra(EXTRA_START_REQUEST, request);
        try {
            context.startForegroundService(intent);
        } catch (RuntimeException failure) {
            // On failure the earlier pending values are restored only if no other call replaced
            // them meanwhile, and the exception still reaches the caller.
            PENDING_START_REQUEST.compareAndSet(request, previousRequest);
            PENDING_START_GENERATION.compareAndSet(generation, previousGeneration);
            throw failure;
        }
    }

    public static void stop(Context context) {
        // Discards the boolean result.
        stopForAutoHuntTransfer(context);
    }

    static boolean stopForAutoHuntTransfer(Context context) {
        synchronized (AstraBackgroundGameService.class) {
            // Clears the generation first so any start or update intent still queued is rejected
            // by onStartCommand.
            final long generation = ACTIVE_REQUEST_GENERATION.getAndSet(0L);
            if (generation != 0L) revokeLease(context, generation);
            // While a start is pending this returns without stopService; when that start arrives
            // it finds no active generation and stops itself. False is returned only when
            // stopService throws.
            if (PENDING_START_REQUEST.get() != 0L) return true;
            try {
                context.stopService(new Intent(context, AstraBackgroundGameService.class));
                return true;
            } catch (RuntimeException failure) {
                recordStopFailureOnce(context, generation);
                return false;
            }
        }
    }

    /**
     * Sends status only while a generation is active; since it goes through dispatchStart, it also
     * starts the service if it is not running.
     */
    public static void update(Context context, int metinCount, int bossCount, int connectionState) {
        synchronized (AstraBackgroundGameService.class) {
            if (!AstraNativeActivity.shouldRunBackgroundGame()) return;
            final long generation = ACTIVE_REQUEST_GENERATION.get();
            if (generation == 0L) return;
            final Intent intent = new Intent(context, AstraBackgroundGameService.class);
            intent.setAction(ACTION_UPDATE);
            intent.putExtra(EXTRA_REQUEST_GENERATION, generation);
            intent.putExtra(EXTRA_METIN_COUNT, metinCount);
            intent.putExtra(EXTRA_BOSS_COUNT, bossCount);
            intent.putExtra(EXTRA_CONNECTION_STATE, connectionState);
            try {
                // Re-reads the generation just before sending, since code that does not hold the
                // class lock, such as onDestroy, can clear it.
                if (ACTIVE_REQUEST_GENERATION.get() != generation) return;
                dispatchStart(context, intent);
            } catch (RuntimeException ignored) {
                // Reports a failed update once per generation and otherwise swallows the
                // exception.
                if (markGenerationOnce(UPDATE_FAILURE_RECORDED_GENERATION, generation)) {
                    record(context, AstraDiagnosticReporter.EVENT_BACKGROUND_SERVICE_UPDATE_FAILED);
                    AstraBackgroundGameNotice.publish(AstraBackgroundGameNotice.SERVICE_UPDATE_FAILED);
                }
            }
        }
    }

    /**
     * Raises the latch to generation only when the stored value is lower, returning true to the
     * single caller that raised it; with the latch at 3, generation 5 returns true and stores 5,
     * then 5 or 4 return false. Non-positive generations always return false, so events without a
     * generation are never reported.
     */
    private static boolean markGenerationOnce(AtomicLong latch, long generation) {
        if (generation <= 0L) return false;
        for (long recorded = latch.get();
                recorded < generation;
                recorded = latch.get()) {
            if (latch.compareAndSet(recorded, generation)) return true;
        }
        return false;
    }

    private static void recordStopFailureOnce(Context context, long generation) {
        if (!markGenerationOnce(STOP_FAILURE_RECORDED_GENERATION, generation)) return;
        record(context, AstraDiagnosticReporter.EVENT_BACKGROUND_SERVICE_STOP_FAILED);
        AstraBackgroundGameNotice.publish(AstraBackgroundGameNotice.SERVICE_STOP_FAILED);
    }

    private static void record(Context context, int event) {
        AstraDiagnosticReporter.recordBreadcrumb(context, event);
    }

    /**
     * Tells the native activity the lease is held and clears any recovered start-failure notice;
     * the breadcrumb is written only when the generation differs from the last one logged.
     */
    private static void grantLease(Context context, long generation) {
        AstraNativeActivity.setBackgroundGameServiceLease(generation, true);
        AstraBackgroundGameNotice.clearRecoveredStartFailure();
        if (DIAGNOSTIC_LEASE_GENERATION.getAndSet(generation) != generation) {
            record(context, AstraDiagnosticReporter.EVENT_BACKGROUND_LEASE_GRANTED);
        }
    }

    /**
     * Always informs the native side, but logs a revocation only for the generation whose grant
     * was logged, and resets that record to 0.
     */
    private static void revokeLease(Context context, long generation) {
        AstraNativeActivity.setBackgroundGameServiceLease(generation, false);
        if (DIAGNOSTIC_LEASE_GENERATION.compareAndSet(generation, 0L)) {
            record(context, AstraDiagnosticReporter.EVENT_BACKGROUND_LEASE_REVOKED);
        }
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    /**
     * The channel is created before startForeground because the notification names it, and
     * startForeground comes before the locks since the service was launched with
     * startForegroundService. Locks are not reference-counted, so one release frees each. Any
     * RuntimeException tears the service down.
     */
    @Override public void onCreate() {
        super.onCreate();
        try {
            final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (manager != null) {
                final NotificationChannel channel = new NotificationChannel(
                        CHANNEL_ID, "Astra arka plan oyunu", NotificationManager.IMPORTANCE_LOW);
                channel.setDescription("Otomatik av etkin olduğunda oyun bağlantısını korur.");
                manager.createNotificationChannel(channel);
            }
            startForeground(NOTIFICATION_ID, buildNotification("Otomatik av ve oyun bağlantısı korunuyor."));
            recordHiddenNotificationIfNeeded(manager);

            final PowerManager powerManager = (PowerManager) getSystemService(POWER_SERVICE);
            if (powerManager != null) {
                wakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "astra:background-game");
                wakeLock.setReferenceCounted(false);
                wakeLock.acquire();
            }
            final WifiManager wifiManager = (WifiManager) getApplicationContext()
                    .getSystemService(WIFI_SERVICE);
            if (wifiManager != null) {
                wifiLock = wifiManager.createWifiLock(
                        WifiManager.WIFI_MODE_FULL_HIGH_PERF, "astra:background-game-wifi");
                wifiLock.setReferenceCounted(false);
                wifiLock.acquire();
            }
            // Set last, so it is true only when every step above succeeded.
            serviceReady = true;
        } catch (RuntimeException ignored) {
            failServiceInitialization();
        }
    }

    /**
     * Treats the notification as hidden when there is no manager, app notifications are off, or
     * the channel importance is NONE; a missing channel counts as visible. Reported once per
     * active generation, and never when no generation is active.
     */
    private void recordHiddenNotificationIfNeeded(NotificationManager manager) {
        boolean hidden = manager == null;
        try {
            if (manager != null) {
                hidden = !manager.areNotificationsEnabled();
                if (!hidden) {
                    final NotificationChannel channel =
                            manager.getNotificationChannel(CHANNEL_ID);
                    hidden = channel != null
                            && channel.getImportance() == NotificationManager.IMPORTANCE_NONE;
                }
            }
        } catch (RuntimeException ignored) {
            // Notification state could not be read; nothing is recorded.
            return;
        }

        final long generation = ACTIVE_REQUEST_GENERATION.get();
        if (hidden && markGenerationOnce(NOTIFICATION_HIDDEN_RECORDED_GENERATION, generation)) {
            record(this, AstraDiagnosticReporter.EVENT_BACKGROUND_NOTIFICATION_HIDDEN);
            AstraBackgroundGameNotice.publish(AstraBackgroundGameNotice.NOTIFICATION_UNAVAILABLE);
        }
    }

    /**
     * Clears the active generation so a later begin allocates a fresh one, reports the failure
     * only when a generation was active, and ends this instance.
     */
    private void failServiceInitialization() {
        serviceReady = false;
        final long generation = ACTIVE_REQUEST_GENERATION.getAndSet(0L);
        if (generation != 0L) {
            record(this, AstraDiagnosticReporter.EVENT_BACKGROUND_SERVICE_INITIALIZATION_FAILED);
            AstraBackgroundGameNotice.publish(AstraBackgroundGameNotice.SERVICE_BEGIN_FAILED);
            revokeLease(this, generation);
        }
        // Locks are released even when no generation was active.
        releaseRuntimeLocksSafely(generation);
        try {
            stopForeground(true);
        } catch (RuntimeException ignored) {
            recordStopFailureOnce(this, generation);
        }
        stopSelf();
    }

    /**
     * Tapping the notification and the first action both reopen the activity; the stop action
     * sends ACTION_STOP back to onStartCommand. Both pending intents are immutable.
     */
    private Notification buildNotification(String text) {
        final Notification.Builder builder = new Notification.Builder(this, CHANNEL_ID);
        final Intent open = new Intent(this, AstraNativeActivity.class);
        open.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        final PendingIntent openIntent = PendingIntent.getActivity(
                this, 1, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final Intent stop = new Intent(this, AstraBackgroundGameService.class);
        stop.setAction(ACTION_STOP);
        final PendingIntent stopIntent = PendingIntent.getService(
                this, 0, stop,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return builder
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle("Otomatik Avlanma")
                .setContentText(text)
                .setContentIntent(openIntent)
                .addAction(android.R.drawable.ic_menu_view, "Oyuna dön", openIntent)
                .addAction(android.R.drawable.ic_media_pause, "Arka planı durdur", stopIntent)
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        boolean abort = false;
        if (serviceReady) {
            try {
                // Repeated for each start intent because every one was sent with
                // startForegroundService; a failure here aborts the service below.
                startForeground(NOTIFICATION_ID,
                        buildNotification("Otomatik av ve oyun bağlantısı korunuyor."));
            } catch (RuntimeException startFailure) {
                abort = true;
            }
        }

        synchronized (AstraBackgroundGameService.class) {
            if (abort) failServiceInitialization();
            // Clears the pending marker only when this intent carries the latest request id, so an
            // older start cannot clear a newer pending one; an intent without the extra reads 0
            // and changes nothing unless nothing is pending.
            if (intent != null
                    && PENDING_START_REQUEST.compareAndSet(
                            intent.getLongExtra(EXTRA_START_REQUEST, 0L), 0L)) {
                PENDING_START_GENERATION.set(0L);
            }
            if (!serviceReady) {
                stopSelfResult(startId);
                return START_NOT_STICKY;
            }
            // The stop action ends the request; stopSelf waits while another start is pending, and
            // that start, finding no generation, stops the service.
            if (intent != null && ACTION_STOP.equals(intent.getAction())) {
                record(this, AstraDiagnosticReporter.EVENT_BACKGROUND_STOP_ACTION);
                final long generation = ACTIVE_REQUEST_GENERATION.getAndSet(0L);
                if (generation != 0L) revokeLease(this, generation);
                if (PENDING_START_REQUEST.get() == 0L) stopSelf();
                return START_NOT_STICKY;
            }

            final long requestGeneration = intent == null ? 0L
                    : intent.getLongExtra(EXTRA_REQUEST_GENERATION, 0L);
            long activeGeneration = ACTIVE_REQUEST_GENERATION.get();
            // When the native side no longer wants background play, the active generation is
            // cleared; the compare-and-set avoids overwriting a generation that changed meanwhile.
            if (!AstraNativeActivity.shouldRunBackgroundGame()) {
                if (activeGeneration != 0L
                        && ACTIVE_REQUEST_GENERATION.compareAndSet(activeGeneration, 0L)) {
                    revokeLease(this, activeGeneration);
                }
                activeGeneration = 0L;
            }
            if (activeGeneration == 0L) {
                stopSelfResult(startId);
                return START_NOT_STICKY;
            }
            // A stale generation is ignored without stopping, since a newer request is active and
            // needs the service.
            if (requestGeneration != activeGeneration) return START_NOT_STICKY;
            // Moves the lease to the new generation, revoking the previous one first so the native
            // side never sees two leases from this instance.
            if (leasedGeneration != requestGeneration) {
                if (leasedGeneration != 0L) revokeLease(this, leasedGeneration);
                leasedGeneration = requestGeneration;
                grantLease(this, leasedGeneration);
            }
            // The intent is non-null here, because a matching nonzero generation can only come
            // from an intent.
            if (ACTION_UPDATE.equals(intent.getAction())) {
                publishStatus(intent.getIntExtra(EXTRA_METIN_COUNT, 0),
                        intent.getIntExtra(EXTRA_BOSS_COUNT, 0),
                        intent.getIntExtra(EXTRA_CONNECTION_STATE, 0));
            }
            return START_NOT_STICKY;
        }
    }

    /**
     * Connection state 1 shows the counts, 2 to 4 show fixed messages, and any other value shows
     * the default text; the notification is rebuilt so the stop and open actions stay attached.
     */
    private void publishStatus(int metinCount, int bossCount, int connectionState) {
        final String status;
        switch (connectionState) {
            case 1:
                status = "Metin " + metinCount + " • Boss " + bossCount;
                break;
            case 2:
                status = "Karakter oyundan düştü • Ağ bağlantısı bekleniyor";
                break;
            case 3:
                status = "Sunucuya yeniden bağlanılıyor";
                break;
            case 4:
                status = "Karakter geri yükleniyor • Oto av hazırlanıyor";
                break;
            default:
                status = "Otomatik av ve oyun bağlantısı korunuyor.";
                break;
        }
        final NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (manager != null) {
            try {
                manager.notify(NOTIFICATION_ID, buildNotification(status));
            } catch (RuntimeException ignored) {
                // A failed notification update is logged once per leased generation.
                if (markGenerationOnce(NOTIFICATION_FAILURE_RECORDED_GENERATION, leasedGeneration)) {
                    record(this, AstraDiagnosticReporter.EVENT_BACKGROUND_NOTIFICATION_UPDATE_FAILED);
                }
            }
        }
    }

    @Override public void onDestroy() {
        serviceReady = false;
        final long generation = leasedGeneration;
        leasedGeneration = 0L;
        // If the leased generation is still active, no stop call cleared it, so the stop is
        // reported as unexpected; after stop or the stop action the swap fails and nothing is
        // reported.
        if (generation != 0L
                && ACTIVE_REQUEST_GENERATION.compareAndSet(generation, 0L)) {
            record(this, AstraDiagnosticReporter.EVENT_BACKGROUND_SERVICE_UNEXPECTED_STOP);
            AstraBackgroundGameNotice.publish(AstraBackgroundGameNotice.SERVICE_UNEXPECTEDLY_STOPPED);
        }
        // The lease is revoked whether or not the stop was expected.
        if (generation != 0L) revokeLease(this, generation);
        releaseRuntimeLocksSafely(generation);
        try {
            stopForeground(true);
        } catch (RuntimeException ignored) {
            recordStopFailureOnce(this, generation);
        }
        super.onDestroy();
    }

    /**
     * Each lock is released in its own try so a failing Wi-Fi release does not skip the wake lock;
     * both fields are nulled either way.
     */
    private void releaseRuntimeLocksSafely(long generation) {
        try {
            if (wifiLock != null && wifiLock.isHeld()) wifiLock.release();
        } catch (RuntimeException ignored) {
            recordStopFailureOnce(this, generation);
        }
        wifiLock = null;
        try {
            if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
        } catch (RuntimeException ignored) {
            recordStopFailureOnce(this, generation);
        }
        wakeLock = null;
    }
}
