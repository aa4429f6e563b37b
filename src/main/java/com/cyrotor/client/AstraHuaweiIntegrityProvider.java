/*
 * Requests a signed system-integrity result from the SafetyDetect client on behalf of an activity.
 * It reports either a screened JWS string or a reason code to a Listener. Bad input fails at once
 * with HUAWEI_UNAVAILABLE, and SDK errors become HUAWEI_SDK_ codes. Responses pass through
 * AstraHuaweiDiagnostic.responseFailure before onJws is called. Callbacks that arrive after the
 * activity is finishing or destroyed are dropped, so the listener may get no call at all.
 */
package com.cyrotor.client;

import android.app.Activity;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.common.ApiException;
import com.huawei.hms.support.api.entity.safetydetect.SysIntegrityRequest;
import com.huawei.hms.support.api.entity.safetydetect.SysIntegrityResp;
import com.huawei.hms.support.api.safetydetect.SafetyDetect;

final class AstraHuaweiIntegrityProvider {
    /**
     * Inclusive nonce length bounds in bytes; a 15- or 67-byte nonce fails before any SDK call.
     */
    private static final int MINIMUM_NONCE_BYTES = 16;
    private static final int MAXIMUM_NONCE_BYTES = 66;

    private AstraHuaweiIntegrityProvider() {
    }

    static boolean isConfigured() {
        return AstraHuaweiIntegrityConfig.ENABLED
                && AstraHuaweiIntegrityConfig.APP_ID.matches("[0-9]{6,32}");
    }

    static void requestJws(Activity activity, byte[] nonce, Listener listener) {
        if (activity == null || listener == null || !isConfigured()
                || activity.isFinishing() || activity.isDestroyed()
                || nonce == null || nonce.length < MINIMUM_NONCE_BYTES
                || nonce.length > MAXIMUM_NONCE_BYTES) {
            // Without a listener there is no one to tell, so invalid input then just returns.
            if (listener != null) {
                listener.onFailure("HUAWEI_UNAVAILABLE");
            }
            return;
        }
        try {
            SysIntegrityRequest request = new SysIntegrityRequest();
            request.setAppId(AstraHuaweiIntegrityConfig.APP_ID);
            // Passes a copy so later changes to the caller's array cannot alter the request.
            request.setNonce(nonce.clone());
            request.setAlg("PS256");
            Task<SysIntegrityResp> task =
                    SafetyDetect.getClient(activity).sysIntegrity(request);
            task.addOnSuccessListener(new OnSuccessListener<SysIntegrityResp>() {
                @Override
                public void onSuccess(SysIntegrityResp response) {
                    // Dropped silently rather than reported, since the activity is going away.
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    String jws = response == null ? null : response.getResult();
                    String reason = AstraHuaweiDiagnostic.responseFailure(jws);
                    if (reason != null) {
                        listener.onFailure(reason);
                        return;
                    }
                    listener.onJws(jws);
                }
            });
            task.addOnFailureListener(new OnFailureListener() {
                @Override
                public void onFailure(Exception cause) {
                    if (activity.isFinishing() || activity.isDestroyed()) {
                        return;
                    }
                    listener.onFailure(sdkFailure(cause));
                }
            });
        } catch (RuntimeException cause) {
            listener.onFailure(sdkFailure(cause));
        }
    }

    private static String sdkFailure(Exception cause) {
        // For example an ApiException with status -1 yields "HUAWEI_SDK_-1"; any other exception
        // type yields "HUAWEI_SDK_UNKNOWN".
        return cause instanceof ApiException
                ? "HUAWEI_SDK_" + ((ApiException) cause).getStatusCode()
                : "HUAWEI_SDK_UNKNOWN";
    }

    interface Listener {
        void onFailure(String reason);

        void onJws(String jws);
    }
}
