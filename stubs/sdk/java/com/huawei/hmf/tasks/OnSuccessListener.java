/*
 * Stand-in for the Huawei HMS SafetyDetect SDK, which Maven Central does not serve. This is not the
 * vendor's code: it is written from the project's calls (AstraHuaweiIntegrityProvider) and has
 * only the members the project uses.
 */
package com.huawei.hmf.tasks;

public interface OnSuccessListener<TResult> {
    void onSuccess(TResult result);
}
