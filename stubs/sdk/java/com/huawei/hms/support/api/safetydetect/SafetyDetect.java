/*
 * Stand-in for the Huawei HMS SafetyDetect SDK, which Maven Central does not serve. This is not the
 * vendor's code: it is written from the project's calls (AstraHuaweiIntegrityProvider) and has
 * only the members the project uses.
 */
package com.huawei.hms.support.api.safetydetect;

import android.app.Activity;

public final class SafetyDetect {
    private SafetyDetect() {
    }

    /**
     * Ignores the activity; the real SDK builds its client from it.
     */
    public static SafetyDetectClient getClient(Activity activity) {
        return new SafetyDetectClient();
    }
}
