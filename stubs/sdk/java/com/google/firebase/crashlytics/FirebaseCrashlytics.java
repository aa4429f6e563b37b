/*
 * Stand-in for the Firebase Crashlytics SDK, which Maven Central does not serve. This is not the
 * vendor's code: it is written from the project's calls (AstraTesterFeedback) and has only the
 * members the project uses, plus sentReports() and reset() for runs and tests.
 *
 * It keeps what is recorded in memory: custom keys, log lines and recorded exceptions, each
 * report holding the keys in force and the lines logged since the previous report.
 * sendUnsentReports() moves the unsent reports to the "sent" list, which sentReports() returns.
 * Nothing is persisted, so no crash of a previous execution is ever known.
 */
package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseCrashlytics {
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private final Map<String, String> customKeys = new LinkedHashMap<>();
    private final ArrayList<String> logs = new ArrayList<>();
    private final ArrayList<Report> unsent = new ArrayList<>();
    private final ArrayList<Report> sent = new ArrayList<>();

    private FirebaseCrashlytics() {
    }

    /**
     * Gives the instance with no FirebaseApp set up, unlike the SDK, whose getInstance throws when
     * the default FirebaseApp is not initialized.
     */
    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    /** True only when a previous execution recorded a crash; nothing is persisted here. */
    public boolean didCrashOnPreviousExecution() {
        return false;
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized void log(String message) {
        logs.add(message);
    }

    public void recordException(Throwable throwable) {
        recordException(throwable, new CustomKeysAndValues.Builder().build());
    }

    /** The given keys apply to this report only, on top of the keys set with setCustomKey. */
    public synchronized void recordException(Throwable throwable, CustomKeysAndValues keys) {
        Map<String, String> inForce = new LinkedHashMap<>(customKeys);
        inForce.putAll(keys.keysAndValues);
        unsent.add(new Report(throwable, inForce, logs));
        logs.clear();
    }

    public synchronized void sendUnsentReports() {
        sent.addAll(unsent);
        unsent.clear();
    }

    /** The reports sent so far in this process, oldest first (a copy). */
    public static List<Report> sentReports() {
        synchronized (INSTANCE) {
            return new ArrayList<>(INSTANCE.sent);
        }
    }

    /** Forgets keys, logs and reports, sent or not, so each test starts empty. */
    public static void reset() {
        synchronized (INSTANCE) {
            INSTANCE.customKeys.clear();
            INSTANCE.logs.clear();
            INSTANCE.unsent.clear();
            INSTANCE.sent.clear();
        }
    }

    /** One recorded exception; its keys and logs cannot be changed. */
    public static final class Report {
        public final Throwable exception;
        public final Map<String, String> keys;
        public final List<String> logs;

        Report(Throwable exception, Map<String, String> keys, List<String> logs) {
            this.exception = exception;
            this.keys = Collections.unmodifiableMap(new LinkedHashMap<>(keys));
            this.logs = Collections.unmodifiableList(new ArrayList<>(logs));
        }
    }
}
