/*
 * Stand-in for the Huawei HMS SafetyDetect SDK, which Maven Central does not serve. This is not the
 * vendor's code: it is written from the project's calls (AstraHuaweiIntegrityProvider) and has
 * only the members the project uses.
 */
package com.huawei.hmf.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * The result of an SDK call. Listeners run on the main looper once the task completes, including
 * listeners added after completion. setResult and setException are the stand-in's own way to
 * complete it; the first completion wins.
 */
public class Task<TResult> {
    private final ArrayList<OnSuccessListener<TResult>> successListeners = new ArrayList<>();
    private final ArrayList<OnFailureListener> failureListeners = new ArrayList<>();
    private boolean complete;
    private TResult result;
    private Exception exception;

    public synchronized Task<TResult> addOnSuccessListener(OnSuccessListener<TResult> listener) {
        if (complete) {
            if (exception == null) {
                postSuccess(listener, result);
            }
        } else {
            successListeners.add(listener);
        }
        return this;
    }

    public synchronized Task<TResult> addOnFailureListener(OnFailureListener listener) {
        if (complete) {
            if (exception != null) {
                postFailure(listener, exception);
            }
        } else {
            failureListeners.add(listener);
        }
        return this;
    }

    public synchronized void setResult(TResult value) {
        if (complete) {
            return;
        }
        complete = true;
        result = value;
        for (OnSuccessListener<TResult> listener : successListeners) {
            postSuccess(listener, value);
        }
        successListeners.clear();
        failureListeners.clear();
    }

    public synchronized void setException(Exception cause) {
        if (complete) {
            return;
        }
        complete = true;
        exception = cause;
        for (OnFailureListener listener : failureListeners) {
            postFailure(listener, cause);
        }
        successListeners.clear();
        failureListeners.clear();
    }

    private static <T> void postSuccess(final OnSuccessListener<T> listener, final T value) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onSuccess(value);
            }
        });
    }

    private static void postFailure(final OnFailureListener listener, final Exception cause) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onFailure(cause);
            }
        });
    }
}
