/*
 * Shows one alert dialog for reporting a problem, worded in Turkish when the default locale's
 * language is "tr" and in English otherwise. When the caller is the game activity, a fresh report
 * is written before the dialog appears. Share is always offered. Send is added only when direct
 * crash reports are supported, and its outcome opens a second dialog that shows a report code or a
 * failure notice.
 */
package com.cyrotor.client;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.widget.EditText;
import android.widget.Toast;

import java.util.Locale;

/**
 * The tester's issue dialog: an optional message, Send (a Crashlytics tester report carrying the
 * diagnostic report), Share (the diagnostic report through AstraDiagnosticReportProvider) and
 * Close. From the game a current-session report is written first; from the launcher the report of
 * the previous abnormal session is used as it is.
 */
final class AstraIssueReporter {
    /**
     * Enforced by a LengthFilter on the message field, so the text Send reads never exceeds 500
     * characters.
     */
    private static final int MAX_MESSAGE_CHARS = 500;

    private AstraIssueReporter() {
    }

    static void present(final Activity activity) {
        // A null or finishing activity gets no dialog, and no report is written for it.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Only an AstraNativeActivity counts as the game; any other activity gets the
        // previous-session wording and no new report.
        final boolean fromGame = activity instanceof AstraNativeActivity;
        if (fromGame) {
            // Like the other diagnostic writes of the activity, this runs on the UI thread.
            AstraDiagnosticReporter.createCurrentReport(activity);
        }
        // The comparison ignores case, and every other language falls back to the English texts.
        final boolean turkish =
                "tr".equalsIgnoreCase(Locale.getDefault().getLanguage());
        final EditText message = new EditText(activity);
        message.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(MAX_MESSAGE_CHARS)});
        message.setHint(turkish ? "Mesaj (iste\u011fe ba\u011fl\u0131)" : "Message (optional)");
        String text;
        if (fromGame) {
            text = turkish
                    ? "Sorunu k\u0131saca anlatabilirsiniz. Bu oturumun tan\u0131lama raporu eklenir."
                    : "You can describe the problem. The diagnostic report of this session is attached.";
        } else {
            text = turkish
                    ? "Astra son oturumda beklenmedik bi\u00e7imde kapand\u0131. Tan\u0131lama raporunu g\u00f6nderebilir veya payla\u015fabilirsiniz."
                    : "Astra closed unexpectedly last time. You can send or share its diagnostic report.";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(turkish ? "Sorun Bildir" : "Report a Problem")
                .setMessage(text)
                .setView(message)
                .setNeutralButton(turkish ? "Payla\u015f" : "Share",
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A false result only raises a toast, while the dialog itself closes as it
                        // does after any button.
                        if (!AstraDiagnosticReporter.shareLastReport(activity)) {
                            Toast.makeText(activity, turkish
                                    ? "Tan\u0131lama raporu payla\u015f\u0131lamad\u0131."
                                    : "The diagnostic report could not be shared.",
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                })
                .setNegativeButton(turkish ? "Kapat" : "Close", null);
        // Without direct crash report support, the dialog has just Share and Close.
        if (AstraTesterFeedback.supportsDirectCrashReport()) {
            builder.setPositiveButton(turkish ? "G\u00f6nder" : "Send",
                    new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The message is read when the button is clicked, so it holds whatever was
                    // typed up to that point.
                    boolean queued = AstraTesterFeedback.submitCrashReport(
                            activity, message.getText().toString());
                    // A failed queue yields an empty code. An empty code returned after a
                    // successful queue also leads to the failure text below.
                    String code = queued
                            ? AstraTesterFeedback.reportCode(
                                    AstraTesterFeedback.lastQueuedReportId(activity))
                            : "";
                    String result;
                    if (code.length() != 0) {
                        result = (turkish ? "Rapor iletildi. Rapor kodu: "
                                : "Report sent. Report code: ") + code;
                    } else {
                        result = turkish
                                ? "Rapor g\u00f6nderilemedi. Payla\u015f ile iletebilirsiniz."
                                : "The report could not be sent. You can use Share instead.";
                    }
                    // The result goes into a new dialog because the first one is dismissed by the
                    // button press.
                    new AlertDialog.Builder(activity)
                            .setTitle(turkish ? "Sorun Bildir" : "Report a Problem")
                            .setMessage(result)
                            .setPositiveButton(turkish ? "Tamam" : "OK", null)
                            .show();
                }
            });
        }
        builder.show();
    }
}
