/*
 * Keeps a small queue of tester crash reports in SharedPreferences and delivers them to Firebase
 * Crashlytics as non-fatal exceptions. submitCrashReport builds a report from the player's message
 * and a bounded diagnostic log file, adds it to the queue and tries delivery, while onCreate and
 * onResume retry the queue. Every queue read goes through loadAndTrimQueueLocked, which validates
 * and prunes entries, and every write goes through saveQueueLocked, which rewrites the whole
 * preferences file. Both run under REPORT_QUEUE_LOCK, which also guards the per-process set of
 * attempted IDs. A report is attempted at most once per process and at most
 * MAX_COLD_START_ATTEMPTS times overall, and the attempt count is persisted before delivery.
 */
package com.cyrotor.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.google.firebase.crashlytics.CustomKeysAndValues;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class AstraTesterFeedback {
  private static final String REPORT_QUEUE_PREFERENCES = "astra_tester_feedback_queue_v2";
  /**
   * A queue is loaded only when its stored schema equals this value; any other value makes
   * loadAndTrimQueueLocked return an empty queue that must be rewritten.
   */
  private static final int REPORT_QUEUE_SCHEMA = 2;
  private static final String QUEUE_SCHEMA_KEY = "schema";
  private static final String QUEUE_COUNT_KEY = "count";
  private static final String REPORT_SLOT_PREFIX = "report_";
  /**
   * Cap on queued reports, and also the largest stored count the loader accepts.
   */
  private static final int MAX_PENDING_REPORTS = 4;
  /**
   * Lifetime cap on delivery attempts per report; a report at the cap stays queued until it ages
   * out or newer reports push it out.
   */
  private static final int MAX_COLD_START_ATTEMPTS = 3;
  /**
   * Seven days: 7 * 24 * 60 * 60 * 1000 = 604,800,000 ms.
   */
  private static final long REPORT_RETENTION_MILLIS = 7 * 24 * 60 * 60 * 1000L;
  private static final int MAX_PLAYER_MESSAGE_CHARS = 500;
  private static final int MAX_DIAGNOSTIC_LOG_CHARS = 16_000;
  /**
   * Guards the preferences queue and ATTEMPTED_REPORT_IDS_THIS_PROCESS; methods ending in Locked
   * expect it to be held.
   */
  private static final Object REPORT_QUEUE_LOCK = new Object();
  /**
   * Static, so it lasts for the life of the process; entries are removed only by the rollback in
   * attemptPendingReportsLocked.
   */
  private static final Set<String> ATTEMPTED_REPORT_IDS_THIS_PROCESS = new HashSet<>();

  private AstraTesterFeedback() {}

  static boolean supportsDirectCrashReport() {
    return true;
  }

  static void onCreate(Activity activity) {
    // Retry reports persisted by an earlier session.
    retryPendingReports(activity);
  }

  static void onResume(Activity activity) {
    // This only retries the persisted queue.
    retryPendingReports(activity);
  }

  /**
   * Any runtime failure in obtaining Crashlytics, such as it not being initialized, yields false.
   */
  static boolean didCrashOnPreviousExecution() {
    try {
      return FirebaseCrashlytics.getInstance().didCrashOnPreviousExecution();
    } catch (RuntimeException e) {
      return false;
    }
  }

  /**
   * Returns true once the report is committed to the queue, whether or not delivery works; returns
   * false for a null activity, a failed commit or a runtime exception.
   */
  static boolean submitCrashReport(Activity activity, String playerMessage) {
    if (activity == null) return false;
    try {
      long createdMillis = System.currentTimeMillis();
      String diagnostic = readBoundedDiagnostic(activity);
      String trimmedMessage = playerMessage == null ? "" : playerMessage.trim();
      // The attempt count starts at 0, and hasDiagnostic is true only when a non-empty diagnostic
      // was read.
      PendingReport report =
          new PendingReport(
              UUID.randomUUID().toString(),
              createdMillis,
              0,
              bounded(trimmedMessage, MAX_PLAYER_MESSAGE_CHARS),
              diagnostic,
              diagnostic.length() != 0);

      synchronized (REPORT_QUEUE_LOCK) {
        SharedPreferences preferences = reportQueue(activity);
        QueueState loaded = loadAndTrimQueueLocked(preferences, createdMillis);
        ArrayList<PendingReport> reports = loaded.reports;
        // Drop the oldest reports to make room for the new one.
        while (reports.size() >= MAX_PENDING_REPORTS) {
          reports.remove(0);
        }
        // Saves keep list order, so index 0 is the oldest; with four queued, one removal leaves
        // three and this add brings it back to four.
        reports.add(report);
        if (!saveQueueLocked(preferences, reports)) {
          return false;
        }
        // The report is persisted; try to deliver it and any other untried ones.
        attemptPendingReportsLocked(preferences, reports);
        return true;
      }
    } catch (RuntimeException e) {
      // A local queue or diagnostic read failure is reported as a failed submit.
      return false;
    }
  }

  /**
   * Loading also trims the queue; if trimming changed anything, the cleaned queue is saved first
   * and "" is returned if that commit fails. The last entry is the newest report.
   */
  static String lastQueuedReportId(Activity activity) {
    if (activity == null) return "";
    try {
      synchronized (REPORT_QUEUE_LOCK) {
        SharedPreferences preferences = reportQueue(activity);
        QueueState loaded = loadAndTrimQueueLocked(preferences, System.currentTimeMillis());
        if (loaded.needsRewrite && !saveQueueLocked(preferences, loaded.reports)) {
          return "";
        }
        ArrayList<PendingReport> reports = loaded.reports;
        return reports.isEmpty() ? "" : reports.get(reports.size() - 1).reportId;
      }
    } catch (RuntimeException e) {
      return "";
    }
  }

  /**
   * Example: "123e4567-e89b-12d3-a456-426614174000" loses its dashes, keeps the first 12 hex
   * digits "123e4567e89b" and becomes "123E4567E89B". A canonical ID always has 32 hex digits, so
   * the substring cannot overflow.
   */
  static String reportCode(String reportId) {
    String canonical = safeReportId(reportId);
    if (canonical.length() == 0) return "";
    return (canonical.replace("-", "").substring(0, 12)).toUpperCase(Locale.US);
  }

  private static void retryPendingReports(Activity activity) {
    if (activity == null) return;
    try {
      synchronized (REPORT_QUEUE_LOCK) {
        SharedPreferences preferences = reportQueue(activity);
        QueueState loaded = loadAndTrimQueueLocked(preferences, System.currentTimeMillis());
        // Trimming is persisted before any attempt, so pruned entries are removed even when
        // nothing is eligible.
        if (loaded.needsRewrite && !saveQueueLocked(preferences, loaded.reports)) return;
        attemptPendingReportsLocked(preferences, loaded.reports);
      }
    } catch (RuntimeException e) {
      // Keep the queue intact for a later retry.
    }
  }

  /**
   * Marks every eligible report, persists the raised counts, then records each report with
   * Crashlytics and flushes. It changes the caller's list in place.
   */
  private static void attemptPendingReportsLocked(
      SharedPreferences preferences, ArrayList<PendingReport> reports) {
    FirebaseCrashlytics crashlytics;
    try {
      crashlytics = FirebaseCrashlytics.getInstance();
    } catch (RuntimeException e) {
      return;
    }
    ArrayList<Integer> attemptedNow = new ArrayList<>();
    boolean canAttempt = false;
    for (int i = 0; i < reports.size(); i++) {
      PendingReport existing = reports.get(i);
      if (existing.attemptCount >= MAX_COLD_START_ATTEMPTS) continue;
      if (ATTEMPTED_REPORT_IDS_THIS_PROCESS.contains(existing.reportId)) continue;
      // Each report is attempted at most once per process; the attempt is
      // counted and persisted before delivery.
      ATTEMPTED_REPORT_IDS_THIS_PROCESS.add(existing.reportId);
      attemptedNow.add(i);
      reports.set(i, existing.withAttemptCount(existing.attemptCount + 1));
      canAttempt = true;
    }
    // With nothing eligible, no write and no Crashlytics call happen.
    if (!canAttempt) return;
    if (!saveQueueLocked(preferences, reports)) {
      // Roll back the attempt counts when they could not be persisted.
      for (int index : attemptedNow) {
        PendingReport existing = reports.get(index);
        ATTEMPTED_REPORT_IDS_THIS_PROCESS.remove(existing.reportId);
        // Restores the in-memory counts so the list matches what remains stored.
        reports.set(index, existing.withAttemptCount(existing.attemptCount - 1));
      }
      return;
    }
    boolean reported = false;
    for (int index : attemptedNow) {
      try {
        recordPendingReport(crashlytics, reports.get(index));
        reported = true;
      } catch (RuntimeException e) {
        // Keep the persisted attempt count.
      }
    }
    // The flush happens only if at least one record call returned without an exception.
    if (!reported) return;
    try {
      crashlytics.sendUnsentReports();
    } catch (RuntimeException e) {
      // Delivery is best effort.
    }
  }

  /**
   * When a diagnostic is present, it is logged between begin and end markers tagged with the
   * report ID before the exception is recorded with the report's custom keys.
   */
  private static void recordPendingReport(FirebaseCrashlytics crashlytics, PendingReport report) {
    CustomKeysAndValues keys =
        new CustomKeysAndValues.Builder()
            .putBoolean("astra_tester_crash_report", true)
            .putString("astra_report_id", report.reportId)
            .putString("astra_report_code", reportCode(report.reportId))
            .putLong("astra_report_created_millis", report.createdMillis)
            .putInt("astra_report_attempt", report.attemptCount)
            .putBoolean("astra_diagnostic_attached", report.hasDiagnostic)
            .putString("astra_player_message", report.playerMessage)
            .build();
    if (report.hasDiagnostic) {
      crashlytics.log("ASTRA_TESTER_DIAGNOSTIC_BEGIN " + report.reportId);
      crashlytics.log(report.diagnostic);
      crashlytics.log("ASTRA_TESTER_DIAGNOSTIC_END " + report.reportId);
    }
    // Recorded as a non-fatal exception carrying the report keys.
    crashlytics.recordException(new AstraTesterCrashReportException(), keys);
  }

  /**
   * Returns the valid reports in slot order, plus whether the stored form differs from what
   * saveQueueLocked would write. A missing or mistyped schema or count gives an empty queue, which
   * needs a rewrite only if the file holds any keys.
   */
  private static QueueState loadAndTrimQueueLocked(
      SharedPreferences preferences, long nowMillis) {
    Map<String, ?> values = preferences.getAll();
    ArrayList<PendingReport> reports = new ArrayList<>();
    Object schemaValue = values.get(QUEUE_SCHEMA_KEY);
    Object countValue = values.get(QUEUE_COUNT_KEY);
    if (!(schemaValue instanceof Integer)
        || ((Integer) schemaValue) != REPORT_QUEUE_SCHEMA
        || !(countValue instanceof Integer)) {
      return new QueueState(reports, !values.isEmpty());
    }
    int count = (Integer) countValue;
    if (count < 0 || count > MAX_PENDING_REPORTS) return new QueueState(reports, true);
    // Two header keys plus six keys per slot: a count of 3 expects 20 entries, and any extra or
    // missing key forces a rewrite.
    boolean needsRewrite = values.size() != 2 + count * 6;
    Set<String> seen = new HashSet<>();
    for (int i = 0; i < count; i++) {
      String prefix = REPORT_SLOT_PREFIX + i + "_";
      Object idValue = values.get(prefix + "id");
      Object createdValue = values.get(prefix + "created");
      Object attemptsValue = values.get(prefix + "attempts");
      Object messageValue = values.get(prefix + "message");
      Object diagnosticValue = values.get(prefix + "diagnostic");
      Object hasDiagnosticValue = values.get(prefix + "has_diagnostic");
      if (!(idValue instanceof String)
          || !(createdValue instanceof Long)
          || !(attemptsValue instanceof Integer)
          || !(messageValue instanceof String)
          || !(diagnosticValue instanceof String)
          || !(hasDiagnosticValue instanceof Boolean)) {
        needsRewrite = true;
        continue;
      }
      String id = safeReportId((String) idValue);
      long created = (Long) createdValue;
      int attempts = (Integer) attemptsValue;
      String playerMessage = (String) messageValue;
      String diagnostic = (String) diagnosticValue;
      boolean hasDiagnostic = (Boolean) hasDiagnosticValue;
      // Drops a report with a malformed or repeated ID, a non-positive creation time, an age
      // beyond retention, or an attempt count outside 0..3. A creation time later than now is
      // kept, because the age check only applies when now >= created.
      if (id.length() == 0
          || !seen.add(id)
          || created <= 0
          || (nowMillis >= created && nowMillis - created > REPORT_RETENTION_MILLIS)
          || attempts < 0
          || attempts > MAX_COLD_START_ATTEMPTS) {
        needsRewrite = true;
        continue;
      }
      // Oversized fields are cut, and hasDiagnostic is recomputed from the cut text; any change
      // keeps the report but marks the queue for rewrite.
      String boundedMessage = bounded(playerMessage, MAX_PLAYER_MESSAGE_CHARS);
      String boundedDiagnostic = bounded(diagnostic, MAX_DIAGNOSTIC_LOG_CHARS);
      boolean normalizedHasDiagnostic = boundedDiagnostic.length() != 0;
      if (!boundedMessage.equals(playerMessage)
          || !boundedDiagnostic.equals(diagnostic)
          || hasDiagnostic != normalizedHasDiagnostic) {
        needsRewrite = true;
      }
      reports.add(
          new PendingReport(
              id, created, attempts, boundedMessage, boundedDiagnostic, normalizedHasDiagnostic));
    }
    // Also catches slots skipped above, so a rewrite compacts the remaining reports into slots
    // 0..n-1.
    if (reports.size() != count) needsRewrite = true;
    return new QueueState(reports, needsRewrite);
  }

  private static boolean saveQueueLocked(
      SharedPreferences preferences, ArrayList<PendingReport> reports) {
    // clear() removes every key, so slots left from a longer earlier queue do not survive.
    // commit() writes synchronously and reports success.
    SharedPreferences.Editor editor =
        preferences
            .edit()
            .clear()
            .putInt(QUEUE_SCHEMA_KEY, REPORT_QUEUE_SCHEMA)
            .putInt(QUEUE_COUNT_KEY, reports.size());
    for (int i = 0; i < reports.size(); i++) {
      PendingReport report = reports.get(i);
      String prefix = REPORT_SLOT_PREFIX + i + "_";
      editor
          .putString(prefix + "id", report.reportId)
          .putLong(prefix + "created", report.createdMillis)
          .putInt(prefix + "attempts", report.attemptCount)
          .putString(prefix + "message", report.playerMessage)
          .putString(prefix + "diagnostic", report.diagnostic)
          .putBoolean(prefix + "has_diagnostic", report.hasDiagnostic);
    }
    return editor.commit();
  }

  private static SharedPreferences reportQueue(Activity activity) {
    Context context = activity.getApplicationContext();
    // Falls back to the activity itself when there is no application context.
    return (context != null ? context : activity)
        .getSharedPreferences(REPORT_QUEUE_PREFERENCES, Context.MODE_PRIVATE);
  }

  private static String readBoundedDiagnostic(Activity activity) {
    try {
      File log = AstraDiagnosticReporter.reportFile(activity);
      // A file that is missing, empty or larger than AstraDiagnosticReporter.MAX_REPORT_BYTES
      // yields ""; otherwise the content is decoded as UTF-8 and cut to 16,000 chars.
      if (!log.isFile() || log.length() <= 0
          || log.length() > AstraDiagnosticReporter.MAX_REPORT_BYTES) return "";
      return bounded(
          new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8),
          MAX_DIAGNOSTIC_LOG_CHARS);
    } catch (IOException | RuntimeException e) {
      return "";
    }
  }

  /**
   * Null becomes ""; longer values keep their first max UTF-16 chars.
   */
  private static String bounded(String value, int max) {
    if (value == null) return "";
    return value.length() > max ? value.substring(0, max) : value;
  }

  /**
   * Only 36-char strings that parse as a UUID pass; the result is UUID.toString's lowercase form,
   * so uppercase hex input comes back normalized.
   */
  private static String safeReportId(String value) {
    if (value == null || value.length() != 36) return "";
    try {
      return UUID.fromString(value).toString();
    } catch (IllegalArgumentException e) {
      return "";
    }
  }

  /**
   * Not queued: one immediate record-and-flush attempt. An invalid or empty code is replaced with
   * "bootstrap_create_failed".
   */
  static void recordNativeBootstrapFailure(String failureCode) {
    String sanitizedCode = safeFailureCode(failureCode);
    if (sanitizedCode.length() == 0) sanitizedCode = "bootstrap_create_failed";
    try {
      FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
      crashlytics.setCustomKey("astra_native_bootstrap_failure", sanitizedCode);
      crashlytics.recordException(new AstraNativeBootstrapFailureException(sanitizedCode));
      crashlytics.sendUnsentReports();
    } catch (RuntimeException e) {
      // Crashlytics failures are ignored.
    }
  }

  /**
   * Accepts 1 to 127 chars drawn only from a–z, 0–9 and '_'; for example "jni_load_2" passes,
   * while "JNI-load" returns "".
   */
  private static String safeFailureCode(String value) {
    if (value == null || value.length() == 0 || value.length() > 127) return "";
    for (int i = 0; i < value.length(); i++) {
      char candidate = value.charAt(i);
      if ((candidate < 'a' || candidate > 'z')
          && (candidate < '0' || candidate > '9')
          && candidate != '_') {
        return "";
      }
    }
    return value;
  }

  /**
   * Immutable snapshot of one queued report; withAttemptCount copies it with a new count instead
   * of changing it.
   */
  private static final class PendingReport {
    final String reportId;
    final long createdMillis;
    final int attemptCount;
    final String playerMessage;
    final String diagnostic;
    final boolean hasDiagnostic;

    PendingReport(
        String reportId,
        long createdMillis,
        int attemptCount,
        String playerMessage,
        String diagnostic,
        boolean hasDiagnostic) {
      this.reportId = reportId;
      this.createdMillis = createdMillis;
      this.attemptCount = attemptCount;
      this.playerMessage = playerMessage;
      this.diagnostic = diagnostic;
      this.hasDiagnostic = hasDiagnostic;
    }

    PendingReport withAttemptCount(int attemptCount) {
      return new PendingReport(
          reportId, createdMillis, attemptCount, playerMessage, diagnostic, hasDiagnostic);
    }
  }

  /**
   * Result of a load: the surviving reports and whether the stored file must be rewritten to match
   * them.
   */
  private static final class QueueState {
    final ArrayList<PendingReport> reports;
    final boolean needsRewrite;

    QueueState(ArrayList<PendingReport> reports, boolean needsRewrite) {
      this.reports = reports;
      this.needsRewrite = needsRewrite;
    }
  }

  /**
   * Every report raises this exception with the same message, so reports are told apart only by
   * their custom keys and log lines.
   */
  private static final class AstraTesterCrashReportException extends Exception {
    AstraTesterCrashReportException() {
      super("Tester shared a previous abnormal session report");
    }
  }

  private static final class AstraNativeBootstrapFailureException extends Exception {
    AstraNativeBootstrapFailureException(String failureCode) {
      super("Native bootstrap failed: " + failureCode);
    }
  }
}
