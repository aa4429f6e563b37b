/*
 * Turns an integrity-check response into a fixed reason code, or null when it looks like a
 * well-formed JWS. Also tests whether a string is one of the codes this client produces.
 */
package com.cyrotor.client;

final class AstraHuaweiDiagnostic {
    private AstraHuaweiDiagnostic() {
    }

    static boolean isDiagnostic(String reason) {
        // The SDK branch allows an optional minus and up to ten digits, which covers any int that
        // sdkFailure can append.
        return reason != null && reason.matches(
                "HUAWEI_(?:UNAVAILABLE|SDK_(?:-?[0-9]{1,10}|UNKNOWN)|"
                        + "RESPONSE_(?:NULL|EMPTY|OVERSIZE|SEGMENTS|PADDING|ALPHABET)|"
                        + "PREPARE_FAILED|CHALLENGE_FAILED|"
                        + "VERIFY_(?:DEVICE|APP|TRANSPORT))");
    }

    /**
     * Checks run in order: null, empty, over 32768 chars, three non-empty dot-separated segments
     * with at least 16 chars in all, padding, then alphabet. The first failure names the reason.
     */
    static String responseFailure(String jws) {
        if (jws == null) {
            return "HUAWEI_RESPONSE_NULL";
        }
        if (jws.isEmpty()) {
            return "HUAWEI_RESPONSE_EMPTY";
        }
        if (jws.length() > 32768) {
            return "HUAWEI_RESPONSE_OVERSIZE";
        }
        String[] segments = jws.split("\\.", -1);
        if (segments.length != 3 || segments[0].isEmpty() || segments[1].isEmpty()
                || segments[2].isEmpty() || jws.length() < 16) {
            return "HUAWEI_RESPONSE_SEGMENTS";
        }
        for (String segment : segments) {
            // Padding is allowed only at a segment's end, one or two '=', with the padded segment
            // a multiple of 4 long. For example "abc=" passes, while "ab=" fails on length.
            if (segment.indexOf('=') >= 0
                    && (!segment.matches("[A-Za-z0-9_-]+={1,2}")
                    || segment.length() % 4 != 0)) {
                return "HUAWEI_RESPONSE_PADDING";
            }
        }
        return jws.matches("[A-Za-z0-9_-]+={0,2}\\.[A-Za-z0-9_-]+={0,2}"
                + "\\.[A-Za-z0-9_-]+={0,2}")
                ? null : "HUAWEI_RESPONSE_ALPHABET";
    }
}
