/*
 * Stand-in for the Huawei HMS SafetyDetect SDK, which Maven Central does not serve. This is not the
 * vendor's code: it is written from the project's calls (AstraHuaweiIntegrityProvider) and has
 * only the members the project uses.
 */
package com.huawei.hms.support.api.entity.safetydetect;

public class SysIntegrityResp {
    private final String result;

    public SysIntegrityResp(String result) {
        this.result = result;
    }

    /** The JWS answering the request. */
    public String getResult() {
        return result;
    }
}
