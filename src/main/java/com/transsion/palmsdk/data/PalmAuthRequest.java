/*
 * Ties one authorization's parameters to the callback that receives its outcome, under a random
 * UUID key made at construction. Success and failure both reach the callback as a Bundle.
 * setException packs an error code and message into that Bundle before handing it on.
 */
package com.transsion.palmsdk.data;

import app.sdk.auth.AuthCallback;
import app.sdk.util.PalmHelper;

import android.os.Bundle;
import android.util.Log;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmConstants;

import java.util.UUID;

/**
 * 一次授权请求，结果经 AuthCallback 返回
 */
public class PalmAuthRequest {
    /**
     * Random for each instance and never changed afterwards.
     */
    private final String key = UUID.randomUUID().toString();
    private final PalmAuthParam authParam;
    private final AuthCallback callback;
    /**
     * Stays false until setSilentMode is called.
     */
    private boolean silentMode;

    /** fullSdk: whether the full account UI library is present; the request itself doesn't depend on it */
    public PalmAuthRequest(PalmAuthParam authParam, boolean fullSdk, AuthCallback callback) {
        this.authParam = authParam;
        this.callback = callback;
    }

    public String getKey() {
        return key;
    }

    public PalmAuthParam getAuthParam() {
        return authParam;
    }

    public boolean isSilentMode() {
        return silentMode;
    }

    public void setSilentMode(boolean silentMode) {
        this.silentMode = silentMode;
    }

    public void setResult(Bundle result) {
        // If the callback throws, the exception is logged and swallowed, so whoever delivers the
        // result does not see it.
        try {
            callback.onResult(result);
        } catch (Exception e) {
            PalmHelper.logger.e(Log.getStackTraceString(e));
        }
    }

    public void setException(int errorCode, String errorMessage) {
        Bundle result = new Bundle();
        result.putInt(PalmConstants.EXTRA_ERROR_CODE, errorCode);
        result.putString(PalmConstants.EXTRA_ERROR_MESSAGE, errorMessage);
        setResult(result);
    }
}
