/*
 * Serves one diagnostic report file read-only through a single content URI whose authority comes
 * from AstraDiagnosticReporter.contentAuthority. attachInfo refuses to start unless the manifest
 * entry is non-exported, grants URI permissions and has that authority. Every call then requires
 * the exact URI. query returns display name and size, and openFile returns a read-only descriptor.
 * Both recheck that the file exists and is between 1 and MAX_REPORT_BYTES bytes long on each call.
 * insert, update and delete always throw.
 */
package com.cyrotor.client;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public final class AstraDiagnosticReportProvider extends ContentProvider {
    private static final String MIME_TYPE = "text/plain";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // Throwing here aborts provider setup, so a manifest that exports the provider or uses a
        // different authority fails at startup instead of serving the file.
        if (info == null || info.exported || !info.grantUriPermissions
                || !AstraDiagnosticReporter.contentAuthority(context)
                .equals(info.authority)) {
            throw new SecurityException("Astra diagnostic provider manifest is unsafe");
        }
    }

    @Override
    public String getType(Uri uri) {
        requireExactReportUri(uri);
        return MIME_TYPE;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] arguments, String sortOrder) {
        requireExactReportUri(uri);
        // There is only one row, so any selection, argument or sort order is rejected; null and
        // empty strings are both accepted.
        if ((selection != null && !selection.isEmpty())
                || (arguments != null && arguments.length != 0)
                || (sortOrder != null && !sortOrder.isEmpty())) {
            throw new IllegalArgumentException("Unsupported report query");
        }
        final File file;
        try {
            file = requireReportFile();
        } catch (FileNotFoundException cause) {
            throw new IllegalStateException("Diagnostic report is unavailable", cause);
        }
        // A null projection means both columns; any other requested column throws instead of
        // returning a null value.
        String[] columns = projection == null
                ? new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE}
                : projection;
        Object[] values = new Object[columns.length];
        for (int index = 0; index < columns.length; index++) {
            if (OpenableColumns.DISPLAY_NAME.equals(columns[index])) {
                values[index] = "astra-diagnostic-report.txt";
            } else if (OpenableColumns.SIZE.equals(columns[index])) {
                // The size is read at query time, so it reflects the file as it is now, not a
                // cached value.
                values[index] = file.length();
            } else {
                throw new IllegalArgumentException("Unsupported report column");
            }
        }
        MatrixCursor cursor = new MatrixCursor(columns, 1);
        cursor.addRow(values);
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        requireExactReportUri(uri);
        // Only the exact mode "r" is accepted; "w", "rw" and even "rt" are refused.
        if (!"r".equals(mode)) {
            throw new FileNotFoundException("Diagnostic report is read-only");
        }
        File file = requireReportFile();
        if (file.length() <= 0L
                || file.length() > AstraDiagnosticReporter.MAX_REPORT_BYTES) {
            throw new FileNotFoundException("Diagnostic report is unavailable");
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("Diagnostic report provider is read-only");
    }

    @Override
    public int update(
            Uri uri, ContentValues values, String selection, String[] arguments) {
        throw new UnsupportedOperationException("Diagnostic report provider is read-only");
    }

    @Override
    public int delete(Uri uri, String selection, String[] arguments) {
        throw new UnsupportedOperationException("Diagnostic report provider is read-only");
    }

    /**
     * Compares the encoded path, so an escaped form such as "/report%2Etxt" does not match
     * "/report.txt". Any query string or fragment, even an empty one, is refused.
     */
    private void requireExactReportUri(Uri uri) {
        Context context = getContext();
        if (uri == null || !"content".equals(uri.getScheme())
                || context == null
                || !AstraDiagnosticReporter.contentAuthority(context)
                .equals(uri.getAuthority())
                || !"/report.txt".equals(uri.getEncodedPath())
                || uri.getQuery() != null || uri.getFragment() != null) {
            throw new IllegalArgumentException("Unknown diagnostic report URI");
        }
    }

    private File requireReportFile() throws FileNotFoundException {
        Context context = getContext();
        if (context == null) {
            throw new FileNotFoundException("Provider context is unavailable");
        }
        try {
            File file = AstraDiagnosticReporter.reportFile(context);
            if (!file.isFile() || file.length() <= 0L
                    || file.length() > AstraDiagnosticReporter.MAX_REPORT_BYTES) {
                throw new FileNotFoundException("Diagnostic report is unavailable");
            }
            return file;
        } catch (IOException cause) {
            // The IOException from reportFile is wrapped in a FileNotFoundException because
            // openFile may only declare that type; the cause is kept.
            FileNotFoundException error =
                    new FileNotFoundException("Diagnostic report is unavailable");
            error.initCause(cause);
            throw error;
        }
    }
}
