/*
 * Stand-in for the Huawei HMS SafetyDetect SDK, which Maven Central does not serve. This is not the
 * vendor's code: it is written from the project's calls (AstraHuaweiIntegrityProvider) and has
 * only the members the project uses.
 */
package com.huawei.hms.support.api.entity.safetydetect;

public class SysIntegrityRequest {
    private String appId;
    private byte[] nonce;
    private String alg;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setNonce(byte[] nonce) {
        this.nonce = nonce;
    }

    public void setAlg(String alg) {
        this.alg = alg;
    }

    public String getAppId() {
        return appId;
    }

    public byte[] getNonce() {
        return nonce;
    }

    public String getAlg() {
        return alg;
    }
}
