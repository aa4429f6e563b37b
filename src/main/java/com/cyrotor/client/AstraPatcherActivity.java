/*
 * Runs the launcher as a chain of steps. onCreate either hands over to a running game or shows the
 * server picker or the patcher view. Showing the patcher fetches the policy, which leads to admit.
 * admit picks a local, Huawei or Play gate, and an approval starts preparePatch. On a worker
 * thread, preparePatch installs Python and then runs patch, which compares the CDN channel with
 * files/client, checks free space, downloads and re-verifies, and finally offers START. serverId,
 * policy and the status views are shared across these steps. Worker results reach the UI only
 * through onUi, which drops them once the activity is finishing or destroyed. The two retry
 * runnables re-enter the chain at the policy step or the patch step.
 */
package com.cyrotor.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.StatFs;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.HttpsURLConnection;

/**
 * The app's launcher: server picker, security policy, admission, bundled Python home, patch from
 * the release CDN, then START opens the game. Network and file work runs on worker threads, and
 * every result comes back to the UI thread.
 */
public final class AstraPatcherActivity extends Activity {
    private static final String LOG_TAG = "AstraPatcher";
    /**
     * The connect and read timeouts are applied to every connection that open creates.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 10_000;
    private static final int READ_TIMEOUT_MILLIS = 15_000;
    /**
     * Upper limit on the channel body, 1024 × 1024 bytes; copy throws as soon as more arrives.
     */
    private static final int MAXIMUM_CHANNEL_BYTES = 1_048_576;
    /**
     * Each activity instance takes the next value through incrementAndGet, so the first launcher
     * gets generation 1.
     */
    private static final AtomicLong NEXT_OWNER_GENERATION = new AtomicLong(0L);
    private static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    private static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /** One channel line: a path under files/client/, its size and its SHA-256. */
    private static final class Part {
        final String path;
        final long size;
        final String sha256;

        Part(String path, long size, String sha256) {
            this.path = path;
            this.size = size;
            this.sha256 = sha256;
        }
    }

    /**
     * One integrity owner per launcher instance. It is handed to every gate call and torn down in
     * onDestroy.
     */
    private final AstraIntegrityRefreshState.Owner integrityOwner =
            new AstraIntegrityRefreshState.Owner(NEXT_OWNER_GENERATION.incrementAndGet());
    private AstraPatcherLocale locale;
    private FrameLayout root;
    private AstraServerSelectionView picker;
    private TextView status;
    private ProgressBar progress;
    private LinearLayout buttons;
    /**
     * Set in showPatcher before any policy, admission, review or patch step reads it.
     */
    private int serverId;
    /**
     * Assigned only in onLoaded, and only when no update is required. showRejection reads it
     * directly, so it relies on a loaded policy.
     */
    private AstraAndroidSecurityPolicy.Policy policy;

    /**
     * Restarts the whole chain: policy, then admission, then patch.
     */
    private final Runnable retryPolicy = new Runnable() {
        @Override public void run() {
            fetchPolicy();
        }
    };

    /**
     * Skips policy and admission and runs the Python install and the patch again.
     */
    private final Runnable retryPatch = new Runnable() {
        @Override public void run() {
            preparePatch();
        }
    };

    /**
     * The same listener serves the Play, Huawei and compatibility-code gates, so every approval
     * leads to preparePatch.
     */
    private final AstraPlayIntegrityGate.Listener admission = new AstraPlayIntegrityGate.Listener() {
        @Override public void onApproved() {
            preparePatch();
        }

        @Override public void onRejected(String reason) {
            // After the Play dialog fixed the device, admission has to run again.
            if ("REMEDIATED".equals(reason)) {
                admit();
            } else {
                showRejection(reason);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The session and breadcrumb are recorded before the live-game check, so they are logged
        // even when the launcher closes at once.
        AstraDiagnosticReporter.startSession(this);
        AstraDiagnosticReporter.recordBreadcrumb(this, AstraDiagnosticReporter.EVENT_LAUNCHER_CREATE);
        // If a running game is brought back, the launcher finishes without building any views.
        if (AstraNativeActivity.tryResumeLiveGame(this)) {
            finish();
            return;
        }
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        try {
            locale = loadLocale();
        } catch (IOException cause) {
            // Without the table every text shows its key.
            Log.w(LOG_TAG, "locale_failed class=" + cause.getClass().getSimpleName());
        }
        // The issue dialog is shown before the picker or patcher views, which are then added
        // beneath it.
        if (AstraDiagnosticReporter.shouldOfferPreviousAbnormalReport()
                || AstraTesterFeedback.didCrashOnPreviousExecution()) {
            AstraIssueReporter.present(this);
        }
        // 0 means no usable selection; an absent or unreadable server.cfg leaves it at 0, which
        // sends the user to the picker.
        int persisted = 0;
        try {
            if (AstraServerConfig.hasPersistedSelection(getFilesDir())) {
                persisted = AstraServerConfig.read(getFilesDir());
            }
        } catch (IOException cause) {
            // An unreadable server.cfg is asked again rather than guessed.
            Log.w(LOG_TAG, "server_config_failed class=" + cause.getClass().getSimpleName());
        }
        if (persisted != 0) {
            showPatcher(persisted);
        } else {
            showPicker();
        }
    }

    @Override
    protected void onDestroy() {
        // The integrity owner is torn down first so that the gate treats this launcher as gone,
        // and then the picker is released.
        AstraPlayIntegrityGate.destroyRefresh(integrityOwner);
        if (picker != null) {
            picker.release();
        }
        super.onDestroy();
    }

    /** Copies the shipped tables (en, tr) for the user's language and English, then loads. */
    private AstraPatcherLocale loadLocale() throws IOException {
        File directory = new File(getFilesDir(), "locale");
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("patcher locale directory failed");
        }
        // Only names present in the assets are copied, so a missing table for the user's language
        // is skipped without an error.
        List<String> shipped = Arrays.asList(getAssets().list("locale"));
        // The user's language comes first, then English. For example, "tr" copies tr.tsv and
        // en.tsv, and an English user copies en.tsv twice.
        for (String name : new String[] {AstraPatcherLocale.language() + ".tsv", "en.tsv"}) {
            if (shipped.contains(name)) {
                try (InputStream in = getAssets().open("locale/" + name);
                     OutputStream out = new FileOutputStream(new File(directory, name))) {
                    // Long.MAX_VALUE places no size limit on a shipped asset.
                    copy(in, out, null, Long.MAX_VALUE);
                }
            }
        }
        return AstraPatcherLocale.load(getFilesDir());
    }

    private String text(String key) {
        return locale == null ? key : locale.get(key);
    }

    private void showPicker() {
        picker = new AstraServerSelectionView(this, R.drawable.astra_server_selector_astra,
                R.drawable.astra_server_selector_aeris, R.drawable.astra_server_selector_unchecked,
                AstraServerConfig.DEFAULT_SERVER_ID, false, new AstraServerSelectionView.Listener() {
            @Override public void onConfirm(int selected, boolean remember) {
                // A failed write shows a toast, restores the picker and returns, so the user stays
                // on the picker and can confirm again.
                if (remember) {
                    try {
                        AstraServerConfig.write(getFilesDir(), selected);
                    } catch (IOException cause) {
                        Toast.makeText(AstraPatcherActivity.this, text("MOBILE_PATCHER_ERROR"),
                                Toast.LENGTH_LONG).show();
                        picker.restoreAfterFailure();
                        return;
                    }
                }
                // The picker is released and removed before the patcher views are added to the
                // same root.
                picker.release();
                root.removeView(picker);
                picker = null;
                showPatcher(selected);
            }
        });
        picker.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override @SuppressWarnings("deprecation")
            public void onLayoutChange(View view, int left, int top, int right, int bottom,
                    int oldLeft, int oldTop, int oldRight, int oldBottom) {
                // Only a change of width or height triggers a new layout; moves at the same size
                // return early.
                if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) {
                    return;
                }
                WindowInsets insets = view.getRootWindowInsets();
                // Without insets every inset is passed as 0. For example, a 1080×2400 view is laid
                // out as layoutForSize(1080, 2400, 0, 0, 0, 0).
                if (insets == null) {
                    picker.layoutForSize(right - left, bottom - top, 0, 0, 0, 0);
                } else {
                    picker.layoutForSize(right - left, bottom - top,
                            insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                            insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
                }
            }
        });
        root.addView(picker, new FrameLayout.LayoutParams(MATCH, MATCH));
    }

    private void showPatcher(int selected) {
        // serverId is stored first because the logo choice and fetchPolicy read it.
        serverId = selected;
        root.addView(image(R.drawable.astra_patcher_splash, ImageView.ScaleType.CENTER_CROP),
                new FrameLayout.LayoutParams(MATCH, MATCH));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        column.setPadding(dp(24), dp(16), dp(24), dp(16));
        column.addView(image(R.drawable.astra_patcher_splash_icon, ImageView.ScaleType.FIT_CENTER),
                new LinearLayout.LayoutParams(dp(72), dp(72)));
        column.addView(image(AstraServerConfig.isAeris(serverId)
                ? R.drawable.astra_patcher_launcher_aeris : R.drawable.astra_patcher_launcher_astra,
                ImageView.ScaleType.FIT_CENTER), new LinearLayout.LayoutParams(MATCH, dp(64)));
        column.addView(label(text("MOBILE_PATCHER_TITLE"), 20));
        status = label("", 15);
        column.addView(status);
        progress = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        column.addView(progress, new LinearLayout.LayoutParams(MATCH, WRAP));
        buttons = new LinearLayout(this);
        buttons.setGravity(Gravity.CENTER);
        column.addView(buttons, new LinearLayout.LayoutParams(MATCH, WRAP));
        // The column is centered over the full-screen splash image added above.
        root.addView(column, new FrameLayout.LayoutParams(MATCH, WRAP, Gravity.CENTER));
        fetchPolicy();
    }

    private ImageView image(int resourceId, ImageView.ScaleType scaleType) {
        ImageView image = new ImageView(this);
        image.setScaleType(scaleType);
        image.setImageResource(resourceId);
        return image;
    }

    private TextView label(String value, int sizeSp) {
        TextView label = new TextView(this);
        label.setText(value);
        label.setTextSize(sizeSp);
        label.setTextColor(Color.WHITE);
        label.setShadowLayer(4f, 0f, 1f, Color.BLACK);
        label.setGravity(Gravity.CENTER);
        label.setPadding(0, dp(8), 0, dp(8));
        return label;
    }

    private int dp(int value) {
        // Rounds dp times density; at density 2.75, dp(24) gives 66 pixels.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /** done and total 0 show a running bar without a count. */
    private void showStatus(String message, int done, int total) {
        status.setText(message);
        progress.setVisibility(View.VISIBLE);
        // A total of 0 makes the bar indeterminate, and setMax gets at least 1. For example, (msg,
        // 2, 5) shows 2 of 5, and removing the buttons hides any stale Retry or START.
        progress.setIndeterminate(total == 0);
        progress.setMax(Math.max(1, total));
        progress.setProgress(done);
        buttons.removeAllViews();
    }

    private void showMessage(String message, Runnable retry) {
        status.setText(message);
        // INVISIBLE keeps the bar's space, so the layout does not jump between status and message.
        progress.setVisibility(View.INVISIBLE);
        buttons.removeAllViews();
        if (retry != null) {
            addButton(text("MOBILE_PATCHER_RETRY"), retry);
        }
    }

    private void showError(String detail, Runnable retry) {
        // The localized error title appears on the first line and the raw detail code, such as
        // "PATCH", on the second.
        showMessage(text("MOBILE_PATCHER_ERROR") + "\n" + detail, retry);
    }

    private void addButton(String title, final Runnable action) {
        Button button = new Button(this);
        button.setText(title);
        button.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                action.run();
            }
        });
        buttons.addView(button);
    }

    /** Runs a worker's result on the UI thread unless the launcher is gone by then. */
    private void onUi(final Runnable action) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // gone() is checked when the action runs on the UI thread, not when it is posted.
                if (!gone()) {
                    action.run();
                }
            }
        });
    }

    private boolean gone() {
        return isFinishing() || isDestroyed();
    }

    private boolean turkish() {
        // Only the exact code "tr" selects the Turkish button texts used in this class.
        return "tr".equals(AstraPatcherLocale.language());
    }

    private void fetchPolicy() {
        showStatus(text("MOBILE_PATCHER_PREPARING"), 0, 0);
        AstraAndroidSecurityPolicy.fetch(this, serverId, new AstraAndroidSecurityPolicy.Listener() {
            @Override public void onLoaded(AstraAndroidSecurityPolicy.Policy loaded) {
                if (gone()) {
                    return;
                }
                long version;
                try {
                    version = AstraAndroidSecurityPolicy.installedVersion(AstraPatcherActivity.this);
                } catch (Exception cause) {
                    // An unknown version always needs an update.
                    version = 0L;
                }
                // A required update shows an error without a Retry button and does not store the
                // policy.
                if (loaded.isUpdateRequired(version)) {
                    showError("UPDATE_REQUIRED", null);
                    return;
                }
                policy = loaded;
                admit();
            }

            @Override public void onFailure(String state) {
                if (!gone()) {
                    // A failure state S is shown as "POLICY_S", with Retry fetching the policy
                    // again.
                    showError("POLICY_" + state, retryPolicy);
                }
            }
        });
    }

    private void admit() {
        // A policy that is not fresh for this server is fetched again; its onLoaded calls admit
        // anew.
        if (!AstraAndroidSecurityPolicy.isFresh(policy, serverId)) {
            fetchPolicy();
            return;
        }
        showStatus(text("MOBILE_PATCHER_BUSY"), 0, 0);
        // Three paths: without full protection, the local device gate runs. With full protection,
        // the Huawei gate runs only when Huawei integrity is available, it is configured and no
        // physical review approval exists; otherwise the Play gate runs.
        if (!policy.isFullProtection()) {
            AstraAndroidDeviceGate.authorizeLocal(this, new AstraAndroidDeviceGate.Listener() {
                @Override public void onApproved() {
                    // The local gate's callbacks check gone() themselves because they are not
                    // routed through onUi.
                    if (!gone()) {
                        preparePatch();
                    }
                }

                @Override public void onRejected(String reasonCode) {
                    if (!gone()) {
                        showRejection(reasonCode);
                    }
                }
            });
        } else if (policy.isHuaweiIntegrityAvailable() && AstraHuaweiIntegrityProvider.isConfigured()
                && !AstraPhysicalDeviceReview.hasApproval(this, serverId)) {
            AstraPlayIntegrityGate.authorizeHuawei(this, serverId, integrityOwner, admission);
        } else {
            AstraPlayIntegrityGate.authorize(this, serverId, integrityOwner, admission, true);
        }
    }

    /** Retry fetches the policy again; the policy may allow a compatibility code. */
    private void showRejection(String reason) {
        // showError clears the buttons and adds Retry, so the optional buttons below are appended
        // after it.
        showError(reason, retryPolicy);
        if (policy.isCompatibilityAvailable()) {
            addButton(turkish() ? "Uyumluluk kodu" : "Compatibility code", new Runnable() {
                @Override public void run() {
                    promptCompatibilityCode();
                }
            });
        }
        // Play and Huawei name a device-integrity rejection differently.
        if ("DEVICE_INTEGRITY".equals(reason) || "HUAWEI_VERIFY_DEVICE".equals(reason)) {
            addButton(turkish() ? "Cihaz incelemesi iste" : "Request device review",
                    new Runnable() {
                @Override public void run() {
                    requestReview();
                }
            });
        }
    }

    private void promptCompatibilityCode() {
        final EditText code = new EditText(this);
        code.setSingleLine(true);
        code.setHint("ASTRA-XXXXX-...");
        new AlertDialog.Builder(this)
                .setTitle(turkish() ? "Uyumluluk kodu" : "Compatibility code")
                .setView(code)
                .setNegativeButton(android.R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        showStatus(text("MOBILE_PATCHER_BUSY"), 0, 0);
                        // The code is passed as typed, and its result comes back through the
                        // shared admission listener.
                        AstraPlayIntegrityGate.authorizeCompatibility(AstraPatcherActivity.this,
                                serverId, integrityOwner, code.getText().toString(), admission);
                    }
                })
                .show();
    }

    /**
     * Asks the backend to review this device. An approval makes the next admission take the
     * review path; a refusal shows its reason and support code.
     */
    private void requestReview() {
        showStatus(text("MOBILE_PATCHER_BUSY"), 0, 0);
        startWorker("AstraPatcherReview", new Runnable() {
            @Override public void run() {
                // null means the ticket was obtained; any text becomes the error detail.
                String failure = null;
                try {
                    AstraPhysicalDeviceReview.obtainTicket(AstraPatcherActivity.this, serverId);
                } catch (AstraPhysicalDeviceReview.ReviewRefusedException refused) {
                    // The support code is added on a second line only when it is not empty.
                    failure = refused.supportCode.isEmpty()
                            ? refused.reason : refused.reason + "\n" + refused.supportCode;
                } catch (Exception cause) {
                    // Any other exception shows only the fixed detail "REVIEW".
                    failure = "REVIEW";
                }
                final String shown = failure;
                onUi(new Runnable() {
                    @Override public void run() {
                        if (shown == null) {
                            // On success admission starts again. admit checks hasApproval, which
                            // can steer it away from the Huawei gate.
                            admit();
                        } else {
                            showError(shown, retryPolicy);
                        }
                    }
                });
            }
        });
    }

    private void preparePatch() {
        showStatus(text("MOBILE_PATCHER_BUSY"), 0, 0);
        startWorker("AstraPatcher", new Runnable() {
            @Override public void run() {
                try {
                    // Python is installed before patching. A failure in either step logs only the
                    // exception class and offers retryPatch.
                    AstraBundledPythonInstaller.ensureInstalled(AstraPatcherActivity.this);
                    patch();
                } catch (Exception cause) {
                    Log.w(LOG_TAG, "patch_failed class=" + cause.getClass().getSimpleName());
                    onUi(new Runnable() {
                        @Override public void run() {
                            showError("PATCH", retryPatch);
                        }
                    });
                }
            }
        });
    }

    /** Daemon threads, like the policy client's, never keep the process alive. */
    private static void startWorker(String name, Runnable work) {
        Thread worker = new Thread(work, name);
        // Daemon workers never keep the process alive.
        worker.setDaemon(true);
        worker.start();
    }

    /** Worker thread: channel, storage check, downloads, verification. */
    private void patch() throws Exception {
        final File client = new File(getFilesDir(), "client");
        postStatus(text("MOBILE_PATCHER_VERIFYING"), 0, 0);
        // A malformed channel or a failed request throws here, and preparePatch turns that into
        // the PATCH error.
        List<Part> parts = readChannel();
        final List<Part> needed = new ArrayList<>();
        long neededBytes = 0L;
        for (Part part : parts) {
            // Parts missing or differing in size or hash are queued. For sizes 10, 20 and 30 with
            // only the second one matching, neededBytes becomes 40.
            if (!matches(client, part)) {
                needed.add(part);
                neededBytes += part.size;
            }
        }
        final long required = neededBytes;
        // The whole size of each needed part is compared with free space, without counting space
        // that replaced files would free.
        final long available = new StatFs(getFilesDir().getPath()).getAvailableBytes();
        if (required > available) {
            // Not enough space shows storage guidance with retryPatch, and nothing is downloaded.
            onUi(new Runnable() {
                @Override public void run() {
                    showMessage(text("MOBILE_PATCHER_STORAGE_ERROR") + "\n"
                            + AstraStorageGuidance.message(required, available,
                                    AstraPatcherLocale.language()), retryPatch);
                }
            });
            return;
        }
        for (int index = 0; index < needed.size(); ++index) {
            // The text gets the 1-based number and the total, and the bar gets the number already
            // done. For 3 files, the second download passes 2 and 3 to the format and shows the
            // bar at 1 of 3.
            postStatus(text("MOBILE_PATCHER_DOWNLOADING") + "\n" + String.format(Locale.ROOT,
                    text("MOBILE_PATCHER_PROGRESS"), index + 1, needed.size()),
                    index, needed.size());
            download(client, needed.get(index));
        }
        postStatus(text("MOBILE_PATCHER_VERIFYING"), 0, 0);
        // Every part is checked again, not only the downloaded ones, so a file changed meanwhile
        // also fails the patch.
        for (Part part : parts) {
            if (!matches(client, part)) {
                throw new IOException("patched file verification failed");
            }
        }
        onUi(new Runnable() {
            @Override public void run() {
                showStatus(text("MOBILE_PATCHER_READY"), 1, 1);
                addButton(text("MOBILE_PATCHER_START"), new Runnable() {
                    @Override public void run() {
                        // The START button can outlive the activity, so it re-checks gone() before
                        // launching.
                        if (gone()) {
                            return;
                        }
                        // The game is started before the launcher finishes, with the ready
                        // breadcrumb recorded in between.
                        startActivity(new Intent(AstraPatcherActivity.this, AstraNativeActivity.class));
                        AstraDiagnosticReporter.recordBreadcrumb(AstraPatcherActivity.this,
                                AstraDiagnosticReporter.EVENT_LAUNCHER_READY);
                        finish();
                    }
                });
            }
        });
    }

    private void postStatus(final String message, final int done, final int total) {
        onUi(new Runnable() {
            @Override public void run() {
                showStatus(message, done, total);
            }
        });
    }

    private static HttpsURLConnection open(String path) throws Exception {
        URI base = new URI(AstraCdnContract.BASE_URL);
        // The multi-part URI constructor quotes what a path may not hold, such as spaces.
        URI uri = new URI(base.getScheme(), base.getAuthority(), base.getPath() + path, null, null);
        HttpsURLConnection connection = (HttpsURLConnection) uri.toURL().openConnection();
        // Redirects are not followed, so a 3xx answer is not 200 and fails the request.
        connection.setInstanceFollowRedirects(false);
        connection.setUseCaches(false);
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
        return connection;
    }

    /**
     * Lines are path, size and lowercase SHA-256, tab separated. Paths follow the bundled Python
     * installer's entry rule, applied under its fixed "pythonhome/" prefix.
     */
    private static List<Part> readChannel() throws Exception {
        HttpsURLConnection connection = open(AstraCdnContract.CHANNEL_PATH);
        try {
            // A 404 on the channel path falls back to the legacy path once; any other non-200
            // answer fails.
            if (connection.getResponseCode() == HttpsURLConnection.HTTP_NOT_FOUND) {
                connection.disconnect();
                connection = open(AstraCdnContract.LEGACY_CHANNEL_PATH);
            }
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("channel http failure");
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                copy(in, body, null, MAXIMUM_CHANNEL_BYTES);
            }
            List<Part> parts = new ArrayList<>();
            HashSet<String> seen = new HashSet<>();
            String text = new String(body.toByteArray(), StandardCharsets.UTF_8);
            // An empty channel lists no files.
            for (String line : text.isEmpty() ? new String[0] : text.split("\n")) {
                // The -1 limit keeps trailing empty fields, so "a\t1\t" gives three fields with an
                // empty hash rather than two.
                String[] fields = line.split("\t", -1);
                // One bad line rejects the whole channel. seen rejects duplicate paths, and at
                // most 15 digits keeps parseLong below the long range.
                if (fields.length != 3
                        || !AstraBundledPythonInstaller.isSafePath("pythonhome/" + fields[0])
                        || !seen.add(fields[0]) || !fields[1].matches("[0-9]{1,15}")
                        || !AstraBundledPythonInstaller.isLowerSha256(fields[2])) {
                    throw new IOException("channel line is invalid");
                }
                parts.add(new Part(fields[0], Long.parseLong(fields[1]), fields[2]));
            }
            return parts;
        } finally {
            // Disconnects whichever connection is current; the first one was already closed when a
            // 404 led to the legacy path.
            connection.disconnect();
        }
    }

    private static boolean matches(File client, Part part) throws IOException {
        File file = AstraBundledPythonInstaller.safeDestination(client, part.path);
        // The cheap existence and length checks come before hashing, so a mismatched file is never
        // read.
        if (!file.isFile() || file.length() != part.size) {
            return false;
        }
        MessageDigest digest = AstraBundledPythonInstaller.digest();
        try (InputStream in = new FileInputStream(file)) {
            // part.size is the limit, so a file that grows after the length check throws instead
            // of matching.
            copy(in, null, digest, part.size);
        }
        return part.sha256.equals(AstraBundledPythonInstaller.hex(digest.digest()));
    }

    /** Downloads into a temp file beside the target, verifies size and hash, then renames. */
    private static void download(File client, Part part) throws Exception {
        File target = AstraBundledPythonInstaller.safeDestination(client, part.path);
        File parent = target.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("client directory failed");
        }
        // The temp file is placed in the target's own directory, so ATOMIC_MOVE stays on one
        // filesystem.
        File temp = File.createTempFile(".astra-patch-", ".tmp", parent);
        HttpsURLConnection connection = open(part.path);
        try {
            if (connection.getResponseCode() != HttpsURLConnection.HTTP_OK) {
                throw new IOException("download http failure");
            }
            MessageDigest digest = AstraBundledPythonInstaller.digest();
            long received;
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(temp)) {
                // More bytes than announced throw inside copy; fewer are caught by the size check
                // below.
                received = copy(in, out, digest, part.size);
                // The data is synced to disk before the rename, so the target never appears with
                // content that was not written out.
                out.getFD().sync();
            }
            if (received != part.size
                    || !part.sha256.equals(AstraBundledPythonInstaller.hex(digest.digest()))) {
                throw new IOException("downloaded file verification failed");
            }
            Files.move(temp.toPath(), target.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
        } finally {
            connection.disconnect();
            // After a successful move the temp file no longer exists, so only failed downloads
            // leave one here to delete.
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    /** Copies and hashes up to limit bytes (either may be null); more than limit fails. */
    private static long copy(InputStream in, OutputStream out, MessageDigest digest, long limit)
            throws IOException {
        byte[] buffer = new byte[65536];
        long total = 0L;
        int read;
        while ((read = in.read(buffer)) >= 0) {
            total += read;
            // The limit is checked before writing. With a limit of 100 and two 64-byte reads,
            // total reaches 128 and copy throws, having written only the first 64 bytes.
            if (total > limit) {
                throw new IOException("download is larger than announced");
            }
            if (out != null) {
                out.write(buffer, 0, read);
            }
            if (digest != null) {
                digest.update(buffer, 0, read);
            }
        }
        return total;
    }
}
