/*
 * Loads the patcher's interface strings from a tab-separated table under the given root's locale
 * directory, picked by the device's default language, and serves them by key. language() names the
 * table, load() reads and strictly checks it, then adds a built-in storage error message if the
 * table lacks one, and get() looks values up.
 */
package com.cyrotor.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;

final class AstraPatcherLocale {
    private static final String STORAGE_ERROR_KEY = "MOBILE_PATCHER_STORAGE_ERROR";
    private static final String[] REQUIRED_KEYS = {
        "MOBILE_PATCHER_TITLE",
        "MOBILE_PATCHER_PREPARING",
        "MOBILE_PATCHER_DOWNLOADING",
        "MOBILE_PATCHER_BUSY",
        "MOBILE_PATCHER_VERIFYING",
        "MOBILE_PATCHER_READY",
        "MOBILE_PATCHER_RETRY",
        "MOBILE_PATCHER_START",
        "MOBILE_PATCHER_ERROR",
        "MOBILE_PATCHER_PROGRESS"
    };

    private final HashMap<String, String> values;

    private AstraPatcherLocale(HashMap<String, String> values) {
        this.values = values;
    }

    /**
     * Renames cs, el and da to the table names cz, gr and dk, keeps any other listed code, and
     * turns every unlisted language into "en", so "el" gives "gr" and "ja" gives "en".
     */
    static String language() {
        String raw = Locale.getDefault().getLanguage().toLowerCase(Locale.ROOT);
        if ("cs".equals(raw)) raw = "cz";
        else if ("el".equals(raw)) raw = "gr";
        else if ("da".equals(raw)) raw = "dk";
        else if ("en".equals(raw) || "tr".equals(raw) || "de".equals(raw)
                || "fr".equals(raw) || "es".equals(raw) || "it".equals(raw)
                || "ru".equals(raw) || "pt".equals(raw) || "nl".equals(raw)
                || "pl".equals(raw) || "ro".equals(raw) || "hu".equals(raw)
                || "cz".equals(raw) || "gr".equals(raw) || "dk".equals(raw)) {
        } else {
            raw = "en";
        }
        return raw;
    }

    static AstraPatcherLocale load(File root) throws IOException {
        File selected = new File(root, "locale/" + language() + ".tsv");
        // If en.tsv is also absent, opening the stream throws FileNotFoundException and load
        // fails.
        if (!selected.isFile()) selected = new File(root, "locale/en.tsv");
        HashMap<String, String> values = new HashMap<>();
        // REPORT makes bad UTF-8 bytes raise an exception instead of being replaced.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                new FileInputStream(selected),
                StandardCharsets.UTF_8.newDecoder()
                        .onMalformedInput(CodingErrorAction.REPORT)
                        .onUnmappableCharacter(CodingErrorAction.REPORT)))) {
            String line;
            // Each line must be exactly "key<TAB>value" with non-empty parts and no duplicate keys
            while ((line = reader.readLine()) != null) {
                int separator = line.indexOf('\t');
                // A separator of -1 (no tab, including blank lines) or 0 (empty key) fails, as
                // does a tab at the end (empty value) or a second tab; a non-null result from put
                // means the key was already stored.
                if (separator <= 0 || separator == line.length() - 1 ||
                        line.indexOf('\t', separator + 1) >= 0 ||
                        values.put(
                                line.substring(0, separator), line.substring(separator + 1)) != null) {
                    throw new IOException("patcher locale table is invalid");
                }
            }
        }
        for (String key : REQUIRED_KEYS)
            if (!values.containsKey(key)) throw new IOException("patcher locale key is missing");
        // Only the required keys are allowed, optionally plus the storage error key
        if (values.size() != REQUIRED_KEYS.length
                && (values.size() != REQUIRED_KEYS.length + 1
                || !values.containsKey(STORAGE_ERROR_KEY))) {
            throw new IOException("patcher locale closure is invalid");
        }
        if (!values.containsKey(STORAGE_ERROR_KEY)) {
            // The Turkish default is chosen only when the language is "tr"; every other language
            // gets English.
            values.put(STORAGE_ERROR_KEY, "tr".equals(language())
                    ? "Cihazda yeterli boş alan yok. Yer açıp tekrar deneyin."
                    : "Not enough storage space. Free up space and try again.");
        }
        return new AstraPatcherLocale(values);
    }

    /**
     * Throws for any key missing from the table; the storage error key is always present after
     * load.
     */
    String get(String key) {
        String value = values.get(key);
        if (value == null) throw new IllegalArgumentException("unknown patcher locale key");
        return value;
    }
}
