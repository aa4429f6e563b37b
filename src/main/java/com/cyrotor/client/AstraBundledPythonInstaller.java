/*
 * Installs a Python home tree from a bundled zip asset into the app's files directory, tied to one
 * SHA-256 of the archive. ensureInstalled returns early when the active tree has its landmark
 * files and the marker file holds that hash plus a newline. Otherwise it copies and hashes the
 * asset into a stage directory, unzips it only if the hash matches, and checks the result. It then
 * moves the old tree to a backup, renames the staged tree into place and writes the marker last.
 * If publishing fails, the backup is restored.
 */
package com.cyrotor.client;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class AstraBundledPythonInstaller {
    private static final String ASSET_NAME = "astra_pythonhome.zip";
    /**
     * Compared against the lowercase hex produced by hex(); isLowerSha256 rejects any other form
     * before any file is touched.
     */
    private static final String EXPECTED_ARCHIVE_SHA256 =
            "8ea080a0d2370835550cc2bca1335b7ac572e2b78b0ed71ed7e4220e67caeb3f";
    /**
     * The marker sits beside the tree rather than inside it, so replacing the tree never removes
     * the record of the last good install.
     */
    private static final String MARKER = ".astra-bundled-python-v1";
    private static final String STAGE = ".astra-bundled-python-stage-v1";
    private static final String BACKUP = ".astra-bundled-python-backup-v1";
    private static final int BUFFER_BYTES = 131072;
    /**
     * Counts only non-directory entries; the byte cap applies to decompressed bytes summed over
     * all entries, not to the compressed asset.
     */
    private static final int MAX_FILES = 4096;
    private static final long MAX_UNCOMPRESSED_BYTES = 128L * 1024L * 1024L;

    private AstraBundledPythonInstaller() {
    }

    static void ensureInstalled(Context context) throws IOException {
        if (context == null || !isLowerSha256(EXPECTED_ARCHIVE_SHA256)) {
            throw new IOException("bundled Python contract is invalid");
        }
        File root = context.getFilesDir();
        File active = new File(root, "pythonhome");
        File marker = new File(root, MARKER);
        // The marker alone is not enough: deleting a landmark file from the tree forces a
        // reinstall. A marker over 128 bytes makes readBounded throw, which ends the call instead
        // of reinstalling.
        if (hasLandmarks(active) && marker.isFile()) {
            String value = new String(readBounded(marker, 128), StandardCharsets.US_ASCII);
            if ((EXPECTED_ARCHIVE_SHA256 + "\n").equals(value)) {
                return;
            }
        }
        File stage = new File(root, STAGE);
        File backup = new File(root, BACKUP);
        // Clears leftovers from an interrupted earlier run; deleteTree throws on a symlink instead
        // of following it.
        deleteTree(stage);
        deleteTree(backup);
        if (!stage.mkdirs()) {
            throw new IOException("bundled Python stage creation failed");
        }
        try {
            extractVerified(context.getAssets(), stage);
            File staged = new File(stage, "pythonhome");
            if (!hasLandmarks(staged)) {
                throw new IOException("bundled Python closure is incomplete");
            }
            // The old tree is kept as a backup until the new one is published and the marker is
            // written, so rollback has something to restore.
            if (active.exists() && !active.renameTo(backup)) {
                throw new IOException("old Python runtime backup failed");
            }
            try {
                if (!staged.renameTo(active)) {
                    throw new IOException("bundled Python publication failed");
                }
                // Written only after the rename succeeds; a crash in between leaves a tree without
                // a matching marker, so the next call installs again.
                writeAtomic(marker, (EXPECTED_ARCHIVE_SHA256 + "\n")
                        .getBytes(StandardCharsets.US_ASCII));
                deleteTree(backup);
                deleteTree(stage);
            } catch (IOException cause) {
                // Removes whatever reached the active path before restoring the backup; a failed
                // restore is attached as a suppressed exception so the first cause still
                // propagates.
                deleteTree(active);
                if (backup.exists() && !backup.renameTo(active)) {
                    cause.addSuppressed(new IOException("bundled Python rollback failed"));
                }
                throw cause;
            }
        } catch (IOException cause) {
            // Runs for failures before and after publication, so no stage is left behind either
            // way.
            deleteTree(stage);
            throw cause;
        }
    }

    /**
     * Two passes: the asset is first copied to a hidden file inside the stage while being hashed,
     * and only that verified copy is unzipped. This way the bytes extracted are the same bytes
     * that were hashed.
     */
    private static void extractVerified(AssetManager assets, File stage) throws IOException {
        MessageDigest digest = digest();
        Set<String> seen = new HashSet<>();
        File archive = new File(stage, "." + ASSET_NAME);
        try (InputStream in = new BufferedInputStream(
                assets.open(ASSET_NAME, AssetManager.ACCESS_STREAMING));
             FileOutputStream fileOut = new FileOutputStream(archive);
             BufferedOutputStream out = new BufferedOutputStream(fileOut)) {
            byte[] buffer = new byte[BUFFER_BYTES];
            int read;
            while ((read = in.read(buffer)) >= 0) {
                digest.update(buffer, 0, read);
                out.write(buffer, 0, read);
            }
            out.flush();
            // Syncs the copy to storage before it is reopened for extraction.
            fileOut.getFD().sync();
        }
        if (!EXPECTED_ARCHIVE_SHA256.equals(hex(digest.digest()))) {
            throw new IOException("bundled Python asset integrity failed");
        }
        try (ZipInputStream zip = new ZipInputStream(
                new BufferedInputStream(new FileInputStream(archive)))) {
            byte[] buffer = new byte[BUFFER_BYTES];
            long total = 0;
            int files = 0;
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                String name = entry.getName();
                // A directory entry's name ends with "/": it is checked without that slash, and
                // the root entry "pythonhome/" itself is accepted.
                boolean valid = entry.isDirectory()
                        ? "pythonhome/".equals(name)
                        || isSafePath(name.substring(0, name.length() - 1))
                        : isSafePath(name);
                // The set rejects duplicate entry names, so a later entry cannot overwrite an
                // earlier one.
                if (!valid || !seen.add(name)) {
                    throw new IOException("bundled Python path is invalid");
                }
                // A second guard after isSafePath: the canonical path must still lie under the
                // stage, which also catches symlinked parents.
                File output = safeDestination(stage, name);
                if (entry.isDirectory()) {
                    if (!output.isDirectory() && !output.mkdirs()) {
                        throw new IOException("bundled Python directory failed");
                    }
                    continue;
                }
                if (++files > MAX_FILES) {
                    throw new IOException("bundled Python file limit exceeded");
                }
                File parent = output.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new IOException("bundled Python parent failed");
                }
                try (FileOutputStream fileOut = new FileOutputStream(output);
                     BufferedOutputStream out = new BufferedOutputStream(fileOut)) {
                    int read;
                    while ((read = zip.read(buffer)) >= 0) {
                        // Checked on every read, so the limit holds even when an entry's declared
                        // size is false. With the 134217728-byte cap, a read that brings the total
                        // to 134217729 throws before those bytes are written.
                        total += read;
                        if (total > MAX_UNCOMPRESSED_BYTES) {
                            throw new IOException("bundled Python size limit exceeded");
                        }
                        out.write(buffer, 0, read);
                    }
                    out.flush();
                    fileOut.getFD().sync();
                }
            }
        }
        // Removes the copied archive so the stage holds only the extracted tree that gets renamed.
        if (!archive.delete()) {
            throw new IOException("bundled Python archive cleanup failed");
        }
    }

    /**
     * A cheap presence check on four files, used both for the installed tree and for the freshly
     * staged one; it does not verify file contents.
     */
    private static boolean hasLandmarks(File root) {
        return new File(root, "LICENSE").isFile()
                && new File(root, "stdlib_manifest.tsv").isFile()
                && new File(root, "lib/python2.7/os.py").isFile()
                && new File(root, "lib/python2.7/encodings/__init__.py").isFile();
    }

    /**
     * Accepts only relative names under "pythonhome/", at most 512 chars, with no backslash or
     * NUL. split with -1 keeps trailing empty parts, so "pythonhome/a/", "pythonhome//a" and
     * "pythonhome/lib/../x" all fail. "pythonhome" without the slash fails the prefix test.
     */
    static boolean isSafePath(String value) {
        if (value == null || value.isEmpty() || value.length() > 512
                || !value.startsWith("pythonhome/") || value.startsWith("/")
                || value.indexOf('\\') >= 0 || value.indexOf('\0') >= 0) {
            return false;
        }
        String[] parts = value.split("/", -1);
        for (String part : parts) {
            if (part.isEmpty() || ".".equals(part) || "..".equals(part)) {
                return false;
            }
        }
        return true;
    }

    static File safeDestination(File root, String value) throws IOException {
        File output = new File(root, value.replace('/', File.separatorChar));
        // The trailing separator stops a sibling such as a directory named "<root>x" from passing
        // the prefix test.
        String rootPath = root.getCanonicalPath() + File.separator;
        if (!output.getCanonicalPath().startsWith(rootPath)) {
            throw new IOException("bundled Python path escaped storage");
        }
        return output;
    }

    private static void writeAtomic(File destination, byte[] value) throws IOException {
        // The temp file is created in the destination's directory so the move is a rename within
        // one file system.
        File temp = File.createTempFile(".astra-python-", ".tmp", destination.getParentFile());
        try {
            try (FileOutputStream out = new FileOutputStream(temp)) {
                out.write(value);
                out.getFD().sync();
            }
            try {
                Files.move(temp.toPath(), destination.toPath(),
                        StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException | UnsupportedOperationException ignored) {
                Files.move(temp.toPath(), destination.toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            if (temp.exists()) {
                temp.delete();
            }
        }
    }

    private static byte[] readBounded(File file, int limit) throws IOException {
        if (!file.isFile() || file.length() > limit) {
            throw new IOException("bundled Python marker is invalid");
        }
        // The size check above bounds the allocation; the loop is needed because read may return
        // fewer bytes than asked, and end of stream before the full length means the file shrank.
        byte[] value = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            int offset = 0;
            while (offset < value.length) {
                int read = in.read(value, offset, value.length - offset);
                if (read < 0) {
                    throw new IOException("bundled Python marker is truncated");
                }
                offset += read;
            }
        }
        return value;
    }

    private static void deleteTree(File file) throws IOException {
        if (!file.exists()) {
            return;
        }
        // Refuses symlinks at any depth, so the recursive delete cannot leave the given tree.
        if (Files.isSymbolicLink(file.toPath())) {
            throw new IOException("bundled Python symlink is forbidden");
        }
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                throw new IOException("bundled Python directory cannot be listed");
            }
            // Children are deleted first because File.delete fails on a non-empty directory.
            for (File child : children) {
                deleteTree(child);
            }
        }
        if (!file.delete()) {
            throw new IOException("bundled Python cleanup failed");
        }
    }

    static MessageDigest digest() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException cause) {
            throw new IOException("SHA-256 is unavailable", cause);
        }
    }

    static String hex(byte[] value) {
        StringBuilder result = new StringBuilder(value.length * 2);
        for (byte item : value) {
            // Masking maps a signed byte to 0..255, so -1 prints as "ff"; a 32-byte digest gives
            // the 64 chars isLowerSha256 expects.
            result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        }
        return result.toString();
    }

    static boolean isLowerSha256(String value) {
        return value != null && value.matches("^[0-9a-f]{64}$");
    }
}
