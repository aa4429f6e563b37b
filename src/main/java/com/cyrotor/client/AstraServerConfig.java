/*
 * Stores the chosen server id as a one-digit ASCII file named server.cfg inside a caller-supplied
 * directory. Every entry point first goes through configFile, which rejects a null, missing or
 * symlinked directory. read returns the default id when the file is absent, and throws IOException
 * for symlinks, wrong sizes or unexpected content. write puts the id and a newline into a synced
 * temp file in the same directory and atomically moves it over the target. It then calls read
 * again to confirm the published value. hasPersistedSelection tells "never saved" apart from
 * "saved" using the same symlink and regular-file checks as read.
 */
package com.cyrotor.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

final class AstraServerConfig {
    /**
     * Ids 1 to 4 form the contiguous range that isSupported accepts, and isAeris treats 3 and 4 as
     * Aeris; each id is persisted as its single decimal digit.
     */
    static final int ASTRA_MERGED_SERVER_ID = 1;
    static final int ASTRA_SERVER_ID = 2;
    static final int AERIS_MERGED_SERVER_ID = 3;
    static final int AERIS_SERVER_ID = 4;
    static final int DEFAULT_SERVER_ID = ASTRA_SERVER_ID;

    private static final String FILE_NAME = "server.cfg";
    /**
     * The size bound caps the buffer before any content check; accepted content is one digit,
     * optionally followed by a newline, so it is one or two bytes.
     */
    private static final int MAXIMUM_FILE_BYTES = 3;

    private AstraServerConfig() {
    }

    /**
     * Returns false only when nothing exists at the path; a symlink or a non-regular entry throws
     * instead, so callers can tell a missing choice from a broken one.
     */
    static boolean hasPersistedSelection(File filesDir) throws IOException {
        File configFile = configFile(filesDir);
        // The link test runs before exists() because File.exists follows links, so a dangling link
        // would otherwise look like an absent file.
        if (Files.isSymbolicLink(configFile.toPath())) {
            throw new IOException("server.cfg symbolic links are not allowed");
        }
        if (!configFile.exists()) {
            return false;
        }
        if (!configFile.isFile()) {
            throw new IOException("server.cfg is invalid");
        }
        return true;
    }

    static int read(File filesDir) throws IOException {
        File configFile = configFile(filesDir);
        if (Files.isSymbolicLink(configFile.toPath())) {
            throw new IOException("server.cfg symbolic links are not allowed");
        }
        if (!configFile.exists()) {
            return DEFAULT_SERVER_ID;
        }
        if (!configFile.isFile() || configFile.length() < 1L
                || configFile.length() > MAXIMUM_FILE_BYTES) {
            throw new IOException("server.cfg is invalid");
        }

        // The cast is exact because the size check above limits the length to 1 to 3 bytes.
        int expectedLength = (int) configFile.length();
        byte[] bytes = new byte[expectedLength];
        try (FileInputStream inputStream = new FileInputStream(configFile)) {
            int totalRead = 0;
            // InputStream.read may return fewer bytes than requested, so the loop keeps reading
            // until the length measured earlier is filled; end of stream first means the file
            // shrank.
            while (totalRead < expectedLength) {
                int read = inputStream.read(bytes, totalRead, expectedLength - totalRead);
                if (read < 0) {
                    throw new IOException("server.cfg is truncated");
                }
                totalRead += read;
            }
            // Any byte beyond the measured length means the file grew after length() was taken.
            if (inputStream.read() != -1) {
                throw new IOException("server.cfg changed while reading");
            }
        }

        String content = new String(bytes, StandardCharsets.US_ASCII);
        // Strips the single newline that write appends, for example "2\n" becomes "2".
        if (content.endsWith("\n")) {
            content = content.substring(0, content.length() - 1);
        }
        if (!"1".equals(content) && !"2".equals(content) && !"3".equals(content)
                && !"4".equals(content)) {
            throw new IOException("server.cfg contains an unsupported server id");
        }
        // Converts the one validated digit, for example '3' minus '0' gives 3.
        int serverId = content.charAt(0) - '0';
        if (!isSupported(serverId)) {
            throw new IOException("server.cfg contains an unsupported server id");
        }
        return serverId;
    }

    static void write(File filesDir, int serverId) throws IOException {
        if (!isSupported(serverId)) {
            throw new IllegalArgumentException("unsupported server id: " + serverId);
        }
        File targetFile = configFile(filesDir);
        // && binds tighter than ||, so this rejects a symlink, or an existing entry that is not a
        // regular file.
        if (Files.isSymbolicLink(targetFile.toPath())
                || targetFile.exists() && !targetFile.isFile()) {
            throw new IOException("server.cfg destination is invalid");
        }

        byte[] bytes = (Integer.toString(serverId) + "\n").getBytes(StandardCharsets.US_ASCII);
        // The temp file sits in the target's directory so the move stays within one file system,
        // which ATOMIC_MOVE needs.
        File temporaryFile = File.createTempFile(".server-cfg-", ".tmp", filesDir);
        try {
            try (FileOutputStream outputStream = new FileOutputStream(temporaryFile)) {
                outputStream.write(bytes);
                outputStream.flush();
                // Syncing before the move ensures the bytes are on disk before the rename makes
                // them visible under server.cfg.
                outputStream.getFD().sync();
            }
            Files.move(temporaryFile.toPath(), targetFile.toPath(),
                    StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            // The read-back also reruns every read check on the file just published.
            if (read(filesDir) != serverId) {
                throw new IOException("server.cfg publication verification failed");
            }
        } finally {
            // After a successful move the temp path no longer exists; this removes it only when
            // writing or moving failed.
            if (temporaryFile.exists()) {
                temporaryFile.delete();
            }
        }
    }

    private static File configFile(File filesDir) throws IOException {
        if (filesDir == null || !filesDir.isDirectory()
                || Files.isSymbolicLink(filesDir.toPath())) {
            throw new IOException("files directory is invalid");
        }
        return new File(filesDir, FILE_NAME);
    }

    static boolean isAeris(int serverId) {
        return serverId == AERIS_MERGED_SERVER_ID || serverId == AERIS_SERVER_ID;
    }

    static boolean isSupported(int serverId) {
        return serverId >= ASTRA_MERGED_SERVER_ID && serverId <= AERIS_SERVER_ID;
    }
}
