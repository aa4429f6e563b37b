/*
 * Builds a four-line storage message showing the required space, the available space, the amount
 * to free and a retry hint. Labels are chosen by the launcher's locale code, and an unknown code
 * recurses once with "en". gb turns byte counts into decimal gigabytes with two fraction digits in
 * that language's number format. Required space and shortage are rounded up, and available space
 * is rounded down.
 */
package com.cyrotor.client;

import java.text.NumberFormat;
import java.util.Locale;

/** Formats storage-space guidance in the launcher's languages. */
final class AstraStorageGuidance {

    /**
     * A null launcherLocale makes the string switch throw NullPointerException.
     */
    static String message(long requiredBytes, long availableBytes, String launcherLocale) {
        String[] labels;
        switch (launcherLocale) {
        case "cz":
            labels = new String[] { "Požadováno", "Dostupné", "Uvolněte alespoň",
                "Poté to zkuste znovu." };
            break;
        case "de":
            labels = new String[] { "Benötigt", "Verfügbar", "Mindestens freigeben",
                "Danach erneut versuchen." };
            break;
        case "dk":
            labels = new String[] { "Påkrævet", "Tilgængelig", "Frigør mindst",
                "Prøv derefter igen." };
            break;
        case "es":
            labels = new String[] { "Necesario", "Disponible", "Libera al menos",
                "Luego inténtalo de nuevo." };
            break;
        case "fr":
            labels = new String[] { "Requis", "Disponible", "À libérer au minimum",
                "Puis réessayez." };
            break;
        case "gr":
            labels = new String[] { "Απαιτούνται", "Διαθέσιμα",
                "Ελευθερώστε τουλάχιστον", "Έπειτα δοκιμάστε ξανά." };
            break;
        case "hu":
            labels = new String[] { "Szükséges", "Elérhető", "Szabadíts fel legalább",
                "Ezután próbáld újra." };
            break;
        case "it":
            labels = new String[] { "Necessario", "Disponibile", "Libera almeno",
                "Poi riprova." };
            break;
        case "nl":
            labels = new String[] { "Vereist", "Beschikbaar", "Maak minimaal vrij",
                "Probeer daarna opnieuw." };
            break;
        case "pl":
            labels = new String[] { "Wymagane", "Dostępne", "Zwolnij co najmniej",
                "Następnie spróbuj ponownie." };
            break;
        case "pt":
            labels = new String[] { "Necessário", "Disponível", "Liberte pelo menos",
                "Depois tente novamente." };
            break;
        case "ro":
            labels = new String[] { "Necesar", "Disponibil", "Elibereaz\u0103 cel pu\u021bin",
                "Apoi încearcă din nou." };
            break;
        case "ru":
            labels = new String[] { "Требуется", "Доступно", "Освободите минимум",
                "Затем повторите попытку." };
            break;
        case "tr":
            labels = new String[] { "Gereken alan", "Boş alan", "Açmanız gereken",
                "Sonra tekrar deneyin." };
            break;
        case "en":
            labels = new String[] { "Required", "Available", "Free up at least",
                "Then try again." };
            break;
        // This recurses only once, because "en" matches its own case.
        default:
            return message(requiredBytes, availableBytes, "en");
        }
        // The shortage is clamped at zero, so with 5 GB required and 6 GB available it shows 0 GB
        // in the local format.
        long shortage = Math.max(0L, requiredBytes - availableBytes);
        return labels[0] + ": " + gb(requiredBytes, true, launcherLocale) + '\n'
                + labels[1] + ": " + gb(availableBytes, false, launcherLocale)
                + '\n' + labels[2] + ": " + gb(shortage, true, launcherLocale)
                + '\n' + labels[3];
    }

    static String gb(long bytes, boolean roundUpCenti, String launcherLocale) {
        // One centi-gigabyte is 10,000,000 bytes. 1,234,567,890 bytes gives 123 with a remainder,
        // so it becomes 124 (1.24 GB) when rounding up and stays 123 (1.23 GB) otherwise. Required
        // space and shortage therefore never display below their true value, and available space
        // never above it.
        long centiGigabytes = bytes / 10_000_000L + ((roundUpCenti && bytes % 10_000_000L != 0L)
                ? 1L : 0L);
        // Map the launcher's locale codes to the matching language tags.
        String languageTag = "cz".equals(launcherLocale)
                ? "cs"
                : "gr".equals(launcherLocale)
                        ? "el"
                        : "dk".equals(launcherLocale) ? "da" : launcherLocale;
        // The locale decides the decimal separator: 1.24 in English, 1,24 in German.
        NumberFormat format = NumberFormat.getNumberInstance(Locale.forLanguageTag(languageTag));
        format.setMinimumFractionDigits(2);
        format.setMaximumFractionDigits(2);
        return format.format(centiGigabytes / 100d) + " GB";
    }
}
