/*
 * Decides whether this device may proceed and records that decision as small files in the app's
 * private files directory. validateLocalDevice rejects devices that show emulator traits, unless a
 * debuggable build carries a test server setting. authorizeLocal first wipes every admission file,
 * runs that check, then writes a 16-byte local admission record on a background thread and reports
 * the outcome to a Listener on the UI thread. The marker writer and the admission writer follow
 * one pattern: write a .tmp sibling, fsync it, then rename it onto the final name.
 */
package com.cyrotor.client;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;

final class AstraAndroidDeviceGate {
    private static final int ADMISSION_SCHEMA = 1;

    private static final int ANDROID_PLATFORM_MARKER = -1518731262;

    private static final int ADMISSION_BYTES = 16;

    private static final String LOG_TAG = "AstraAndroidDevice";

    static final String PLAY_TICKET_FILE = "play_integrity_ticket.bin";

    private static final String HUAWEI_TICKET_MARKER_FILE = "huawei_integrity_ticket.marker";

    static final String LOCAL_ADMISSION_FILE = "android_local_admission.bin";

    private AstraAndroidDeviceGate() {
    }

    /**
     * Returns null when the device passes; otherwise it returns a reason code: CONFIG for a null
     * context, or EMULATOR when an emulator signal is present and the debug test exemption does
     * not apply.
     */
    static String validateLocalDevice(Context context) {
        if (context == null) {
            return "CONFIG";
        }
        if (hasStrongEmulatorSignal() && !isDevelopmentEmulatorTest(context)) {
            return "EMULATOR";
        }
        return null;
    }

    static void authorizeLocal(final Activity activity, final Listener listener) {
        if (activity == null || listener == null) {
            // With a null activity or listener, reject returns without calling back, so the caller
            // hears nothing in that case.
            reject(activity, listener, "CONFIG");
            return;
        }
        // Runs before validation so that a rejected or failed attempt never leaves an admission
        // file from an earlier run on disk.
        clearAdmissionFiles(activity);
        final String rejection = validateLocalDevice(activity);
        if (rejection != null) {
            reject(activity, listener, rejection);
            return;
        }

        // The package lookup and the fsync happen off the UI thread, and both outcomes are posted
        // back with runOnUiThread, so listener methods run on the UI thread.
        Thread admission = new Thread(new Runnable() {
            public void run() {
                try {
                    writeLocalAdmission(activity);
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            listener.onApproved();
                        }
                    });
                } catch (Exception error) {
                    Log.w(LOG_TAG, "local_admission_failed class="
                            + error.getClass().getSimpleName());
                    // Removes any partial .tmp or committed file before reporting CONFIG, so a
                    // failed write leaves no admission behind.
                    clearAdmissionFiles(activity);
                    reject(activity, listener, "CONFIG");
                }
            }
        }, "AstraLocalAdmission");
        // As a daemon, this thread does not keep the process alive.
        admission.setDaemon(true);
        admission.start();
    }

    static void clearAdmissionFiles(Context context) {
        if (context == null) {
            return;
        }
        // Delegates one marker to AstraPhysicalDeviceReview, then deletes each file owned here
        // together with its .tmp sibling.
        AstraPhysicalDeviceReview.clearTicketMarker(context);
        deleteFile(context, PLAY_TICKET_FILE);
        deleteFile(context, PLAY_TICKET_FILE + ".tmp");
        deleteFile(context, LOCAL_ADMISSION_FILE);
        deleteFile(context, LOCAL_ADMISSION_FILE + ".tmp");
        deleteFile(context, HUAWEI_TICKET_MARKER_FILE);
        deleteFile(context, HUAWEI_TICKET_MARKER_FILE + ".tmp");
    }

    static boolean isHuaweiTicket(Context context) {
        return context != null
                && new File(context.getFilesDir(),
                HUAWEI_TICKET_MARKER_FILE).isFile();
    }

    /**
     * Writes the four marker bytes to a .tmp file, syncs them to storage, then renames that file
     * onto the marker name; isHuaweiTicket checks only that the file exists, not its content.
     */
    static void markHuaweiTicket(Context context) throws IOException {
        if (context == null) {
            throw new IOException("missing context");
        }
        File target = new File(context.getFilesDir(),
                HUAWEI_TICKET_MARKER_FILE);
        File staging = new File(context.getFilesDir(),
                HUAWEI_TICKET_MARKER_FILE + ".tmp");
        try (FileOutputStream output = new FileOutputStream(staging, false)) {
            output.write(new byte[] {
                    'A', 'S', 'H', 'M'
            });
            output.getFD().sync();
        }
        // A failed rename throws and leaves the staging file in place; clearHuaweiTicketMarker or
        // clearAdmissionFiles later removes it.
        if (!staging.renameTo(target)) {
            throw new IOException("Huawei ticket marker commit failed");
        }
    }

    static void clearHuaweiTicketMarker(Context context) {
        if (context == null) {
            return;
        }
        deleteFile(context, HUAWEI_TICKET_MARKER_FILE);
        deleteFile(context, HUAWEI_TICKET_MARKER_FILE + ".tmp");
    }

    private static void writeLocalAdmission(Context context) throws Exception {
        long versionCode = installedVersion(context);
        // The upper bound fits in an int, so the cast below keeps the exact value; zero or
        // negative codes are rejected.
        if (versionCode <= 0 || versionCode > 2_100_000_000L) {
            throw new IOException("invalid Android version code");
        }

        // Little-endian layout of 4 bytes each: magic, version code, schema, platform marker, 16
        // in total; version code 42 is stored as 2A 00 00 00 at offsets 4 to 7.
        ByteBuffer encoded = ByteBuffer.allocate(ADMISSION_BYTES)
                .order(ByteOrder.LITTLE_ENDIAN);
        encoded.put((byte) 'A');
        encoded.put((byte) 'S');
        encoded.put((byte) 'L');
        encoded.put((byte) 'O');
        encoded.putInt((int) versionCode);
        encoded.putInt(ADMISSION_SCHEMA);
        encoded.putInt(ANDROID_PLATFORM_MARKER);

        File target = new File(context.getFilesDir(), LOCAL_ADMISSION_FILE);
        File staging = new File(context.getFilesDir(),
                LOCAL_ADMISSION_FILE + ".tmp");
        // Opening without append truncates any stale .tmp; sync forces the bytes to storage before
        // the rename publishes them under the final name.
        try (FileOutputStream output = new FileOutputStream(staging, false)) {
            output.write(encoded.array());
            output.getFD().sync();
        }
        if (!staging.renameTo(target)) {
            throw new IOException("local admission commit failed");
        }
    }

    /**
     * Missing files are skipped, and a failed delete is only logged, so callers go on clearing the
     * remaining files.
     */
    private static void deleteFile(Context context, String name) {
        File file = new File(context.getFilesDir(), name);
        if (file.exists() && !file.delete()) {
            Log.w(LOG_TAG, "admission_delete_failed name=" + name);
        }
    }

    private static long installedVersion(Context context) throws Exception {
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                context.getPackageName(), 0);
        // getLongVersionCode exists from API 28; older releases expose only the int versionCode
        // field.
        if (Build.VERSION.SDK_INT >= 28) {
            return packageInfo.getLongVersionCode();
        }
        return packageInfo.versionCode;
    }

    // Conservative local signals that point to common emulators.
    private static boolean hasStrongEmulatorSignal() {
        // Every Build value is lowercased with null read as empty, so the tests below ignore case
        // and never dereference null.
        String fingerprint = lower(Build.FINGERPRINT);
        String model = lower(Build.MODEL);
        String hardware = lower(Build.HARDWARE);
        String product = lower(Build.PRODUCT);
        String manufacturer = lower(Build.MANUFACTURER);
        String brand = lower(Build.BRAND);
        String device = lower(Build.DEVICE);

        // A single match is enough: fingerprint, model, hardware, product or manufacturer
        // substrings, a brand and device that both start with generic, or the presence of any of
        // three emulator device or library files.
        return fingerprint.startsWith("generic")
                || fingerprint.contains("emulator")
                || fingerprint.contains("vbox")
                || model.contains("google_sdk")
                || model.contains("emulator")
                || model.contains("android sdk built for")
                || hardware.contains("goldfish")
                || hardware.contains("ranchu")
                || hardware.contains("vbox")
                || product.contains("sdk_gphone")
                || product.contains("google_sdk")
                || product.contains("vbox")
                || manufacturer.contains("genymotion")
                || (brand.startsWith("generic") && device.startsWith("generic"))
                || new File("/dev/socket/qemud").exists()
                || new File("/dev/qemu_pipe").exists()
                || new File("/system/lib/libc_malloc_debug_qemu.so").exists();
    }

    /**
     * Grants the exemption only when the build is debuggable and the manifest metadata holds a
     * non-blank TEST_SERVER_IP value; any lookup error means no exemption.
     */
    private static boolean isDevelopmentEmulatorTest(Context context) {
        try {
            ApplicationInfo appInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(),
                            PackageManager.GET_META_DATA);
            boolean debuggable = (appInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
            if (!debuggable || appInfo.metaData == null) {
                return false;
            }
            return !appInfo.metaData.getString(
                    "com.cyrotor.client.TEST_SERVER_IP", "").trim().isEmpty();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static String lower(String value) {
        // Locale.US keeps the lowercase result independent of the device locale, so the
        // comparisons behave the same in every language setting.
        return value == null ? "" : value.toLowerCase(Locale.US);
    }

    /**
     * Posts onRejected with the reason code to the UI thread, or does nothing when the activity or
     * listener is null.
     */
    private static void reject(final Activity activity,
                               final Listener listener,
                               final String reasonCode) {
        if (activity == null || listener == null) {
            return;
        }
        activity.runOnUiThread(new Runnable() {
            public void run() {
                listener.onRejected(reasonCode);
            }
        });
    }

    /**
     * Receives the result of authorizeLocal, delivered on the UI thread.
     */
    interface Listener {
        void onApproved();

        void onRejected(String reasonCode);
    }
}
