/*
 * Stand-in for the Huawei HMS SafetyDetect SDK, which Maven Central does not serve. This is not the
 * vendor's code: it is written from the project's calls (AstraHuaweiIntegrityProvider) and has
 * only the members the project uses.
 */
package com.huawei.hms.support.api.safetydetect;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.entity.safetydetect.SysIntegrityRequest;
import com.huawei.hms.support.api.entity.safetydetect.SysIntegrityResp;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Answers sysIntegrity with a JWS-shaped string: a header naming the request's algorithm, a
 * payload with the request's nonce (base64) and app id, and as third part the SHA-256 digest of
 * the first two (no Huawei key exists here, so it is not a signature anyone can verify). The
 * answer reaches the task's listeners on the main looper.
 */
public class SafetyDetectClient {
    /** The stand-in's status code for a request without app id, nonce or algorithm. */
    public static final int STATUS_INVALID_REQUEST = 1;

    SafetyDetectClient() {
    }

    public Task<SysIntegrityResp> sysIntegrity(SysIntegrityRequest request) {
        Task<SysIntegrityResp> task = new Task<>();
        String appId = request == null ? null : request.getAppId();
        byte[] nonce = request == null ? null : request.getNonce();
        String alg = request == null ? null : request.getAlg();
        if (appId == null || appId.isEmpty() || nonce == null || nonce.length == 0
                || alg == null || alg.isEmpty()) {
            task.setException(new ApiException(STATUS_INVALID_REQUEST,
                    "request needs an app id, a nonce and an algorithm"));
            return task;
        }
        try {
            // The real SDK's header also carries an x5c certificate chain; this one holds only
            // alg.
            String header = part(new JSONObject().put("alg", alg));
            // The real payload also has basicIntegrity and timestampMs, absent here.
            String payload = part(new JSONObject()
                    .put("nonce", Base64.getEncoder().encodeToString(nonce))
                    .put("appId", appId));
            String signingInput = header + "." + payload;
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(signingInput.getBytes(StandardCharsets.US_ASCII));
            task.setResult(new SysIntegrityResp(signingInput + "."
                    + Base64.getUrlEncoder().withoutPadding().encodeToString(digest)));
        } catch (JSONException | NoSuchAlgorithmException e) {
            task.setException(e);
        }
        return task;
    }

    private static String part(JSONObject json) {
        return Base64.getUrlEncoder().withoutPadding()
                .encodeToString(json.toString().getBytes(StandardCharsets.UTF_8));
    }
}
