/*
 * Stand-in for the Huawei HMS SafetyDetect SDK, which Maven Central does not serve. This is not the
 * vendor's code: it is written from the project's calls (AstraHuaweiIntegrityProvider) and has
 * only the members the project uses.
 */
package com.huawei.hms.common;

public class ApiException extends Exception {
    private final int statusCode;

    public ApiException(int statusCode, String message) {
        super(statusCode + ": " + message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
