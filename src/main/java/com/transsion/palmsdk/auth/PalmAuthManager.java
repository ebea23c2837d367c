/*
 * Keeps authorization requests that are in progress in a concurrent map keyed by the request key,
 * and starts the flow that will answer each one. handleAuthRequest stores the request first and
 * then either asks XNManager for a silent login or starts the login activity; only the key travels
 * to that flow. The flow later claims the request with getAuthRequest, which removes it, so a key
 * can be claimed once. One shared instance is created lazily through getInstance.
 */
package com.transsion.palmsdk.auth;

import app.sdk.util.PalmHelper;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.data.PalmAuthRequest;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 保存进行中的授权请求，并交给对应的授权流程
 */
public class PalmAuthManager {
    public static PalmAuthManager instance;
    public final Context appContext;
    public final Map<String, PalmAuthRequest> requests = new ConcurrentHashMap<>();

    public PalmAuthManager(Context context) {
        // Holding the application context keeps the singleton from retaining an activity, and lets
        // startActivity work with FLAG_ACTIVITY_NEW_TASK.
        appContext = context.getApplicationContext();
    }

    /**
     * Synchronized so concurrent first calls create a single instance; the context passed to any
     * later call is ignored.
     */
    public static synchronized PalmAuthManager getInstance(Context context) {
        if (instance == null) {
            instance = new PalmAuthManager(context);
        }
        return instance;
    }

    public void handleAuthRequest(PalmAuthRequest request) {
        // Stored before the flow starts, so the flow can find the request by key; a second request
        // with the same key replaces the first.
        requests.put(request.getKey(), request);
        if (request.isSilentMode()) {
            XNManager.getInstance().silentLogin(appContext, request.getKey());
        } else {
            // the login UI of the full account library
            try {
                Intent intent = new Intent()
                        .setClassName(appContext, "com.transsion.xuanniao.account.login.view.LoginActivity")
                        .putExtra(PalmConstants.EXTRA_AUTH_REQUEST, request.getKey())
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(intent);
            } catch (Exception e) {
                PalmHelper.logger.e(Log.getStackTraceString(e));
                // A failed start removes the request before reporting ERROR_REMOTE, so no stale
                // entry is left to be claimed later.
                requests.remove(request.getKey());
                request.setException(PalmConstants.ERROR_REMOTE, e.getMessage());
            }
        }
    }

    public PalmAuthRequest getAuthRequest(String key) {
        // Removing rather than reading means a second lookup of the same key, or a key that was
        // never stored, gets null.
        return requests.remove(key);
    }
}
