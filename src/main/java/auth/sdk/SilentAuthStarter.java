/*
 * Runs one authorization attempt. It prefers a bound service in the installed account app and
 * falls back to the sdk's own flow. run() first builds a request whose callback submits tracking
 * events and merges any profile saved in the shared pending bundle. In silent mode it then checks
 * the app version, the OS login and the stored logout flag, failing early on any of them. With an
 * auth intent it tries to bind up to twice, and a local listener stores the returned tokens
 * in-process or through the content provider. Without an intent, or after both binds fail, the
 * full sdk runs the request directly or through the auth service, while the light sdk reports
 * failure.
 */
package auth.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import app.sdk.auth.AuthCallback;
import app.sdk.auth.AuthConnection;
import app.sdk.prefs.AccountPrefs;
import app.sdk.util.PalmHelper;

import com.transsion.athenacust.AthenaCust;
import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.PalmAccProvider;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;
import com.transsion.palmsdk.data.PalmAuthResult;

import org.json.JSONObject;

public class SilentAuthStarter implements Runnable {

    /**
     * Called throughout run() without null checks, so it must be non-null.
     */
    public final PalmID.IPalmAuthListener listener;
    /**
     * Tracking bundle shared with the caller; each request callback writes ti_s_result, plus
     * errcode on failure, into it before submitting the event.
     */
    public final Bundle trackBundle;
    public final boolean silent;
    public final PalmIdImpl impl;

    public SilentAuthStarter(PalmIdImpl impl, PalmID.IPalmAuthListener listener,
                             Bundle trackBundle, boolean silent) {
        this.impl = impl;
        this.listener = listener;
        this.trackBundle = trackBundle;
        this.silent = silent;
    }

    @Override
    public void run() {
        // Shared by the bound-service success callback, which stores user_info here, and the
        // request callback, which merges it into its result and clears it, so a saved profile is
        // added to at most one later request result.
        Bundle pending = new Bundle();
        final PalmAuthRequest request = new PalmAuthRequest(impl.authParam, impl.fullSdk,
                new AuthCallback.AuthCallbackStub() {
                    @Override
                    public void onCancel() throws RemoteException {
                        listener.onCancel();
                        trackBundle.putString("ti_s_result", "cancel");
                        new AthenaCust("sdk_start_auth_callback", 7710)
                                .trackCommon(trackBundle, null)
                                .submit();
                    }

                    @Override
                    public void onResult(Bundle result) throws RemoteException {
                        // The merge happens before the token_info check, so a stored user_info is
                        // added to success and failure results alike.
                        if(pending.size() > 0){
                            result.putAll(pending);
                            pending.clear();
                        }
                        if (result.containsKey("token_info")) {
                            listener.onSuccess(new PalmAuthResult(result));
                            // Only this success branch marks the user as logged in and saves
                            // linked_bd; when linked_bd is absent the stored value is left as it
                            // was.
                            impl.notifyLoggedChanged(true);
                            String linked = result.getString("linked_bd");
                            if (linked != null) {
                                AccountPrefs.getInstance(impl.appContext).prefs
                                        .edit().putString("linked_bd", linked).apply();
                            }
                            trackBundle.putString("ti_s_result", "success");
                            new AthenaCust("sdk_start_auth_callback", 7710)
                                    .trackCommon(trackBundle, null)
                                    .submit();
                        } else {
                            // A result without token_info counts as a failure; a missing
                            // error_code is reported as 0.
                            int errorCode = result.getInt("error_code", 0);
                            String errorMessage = result.getString("error_message");
                            listener.onFailure(errorCode, errorMessage);
                            trackBundle.putString("ti_s_result", "failure");
                            trackBundle.putInt("errcode", errorCode);
                            new AthenaCust("sdk_start_auth_callback", 7710)
                                    .trackCommon(trackBundle, null)
                                    .submit();
                        }
                    }
                });
        if (silent) {
            // silent mode needs the installed Palm ID app to report sdk version 1.0.2.05 or later
            boolean supportSilent = false;
            // Any exception here, such as the package not being installed, leaves supportSilent
            // false and the call fails with ERROR_REMOTE; a null metaData bundle has the same
            // effect.
            try {
                Bundle metaData = impl.appContext.getPackageManager()
                        .getApplicationInfo("tech.palm.id", PackageManager.GET_META_DATA).metaData;
                if (metaData != null) {
                    supportSilent = PalmHelper.compareVersion(metaData.getString("palm_sdk_version", ""), "1.0.2.05") >= 0;
                }
            } catch (Exception ignore) {}
            // The three silent-mode gates run in this order, and each returns before any bind
            // attempt or tracking event.
            if (!supportSilent) {
                listener.onFailure(PalmConstants.ERROR_REMOTE,
                        "not support silent mode");
                return;
            }
            if (!impl.isOSLoggedIn()) {
                listener.onFailure(PalmConstants.ERROR_NOT_LOGIN, "palm id not login");
                return;
            }
            // Unlike the version check, an exception while reading this preference is ignored and
            // the attempt continues.
            try {
                SharedPreferences prefs = impl.appContext.getSharedPreferences(
                        "AccountPrefs", Context.MODE_PRIVATE);
                if (prefs.getBoolean("user_log_out", false)) {
                    listener.onFailure(PalmConstants.ERROR_CANCEL, "user logout before");
                    return;
                }
            } catch (Exception ignore) {}
        }
        Intent authIntent;
        // A null intent, whether from ignorePalmApp or from buildAccountAuthIntent, skips binding
        // and goes straight to the fallback at the end.
        if (impl.authParam.ignorePalmApp()) {
            authIntent = null;
        } else {
            authIntent = PalmHelper.buildAccountAuthIntent(impl.appContext, false);
        }
        PalmHelper.logger.d("palm id intent = " + authIntent);
        if (authIntent != null) {
            // The param sent to the service comes from copy(), and for the light sdk its pre-login
            // screen is turned off before it is put in the extras.
            PalmAuthParam palmAuthParam = impl.authParam.copy();
            if (!impl.fullSdk) { palmAuthParam.setShowPreLogin(false); }
            Bundle extra = new Bundle();
            extra.putParcelable("auth_param", palmAuthParam);
            // host_mode is read off the built intent, defaulting to false, and passed through to
            // the service.
            boolean hostMode = authIntent.getBooleanExtra("host_mode", false);
            extra.putBoolean("host_mode", hostMode);
            if (silent) {
                extra.putBoolean("silent_mode", true);
            }
            // Receives the bound service's outcome; unlike the request callback it submits no
            // tracking events.
            PalmID.IPalmAuthListener cbListener = new PalmID.IPalmAuthListener() {
                @Override
                public void onSuccess(PalmAuthResult result) {
                    String userInfo = null;
                    if (result.getNickName() != null || result.getUserName() != null) {
                        try {
                            userInfo = new JSONObject()
                                    .put("nickName", result.getNickName())
                                    .put("userName", result.getUserName())
                                    .put("avatarUrl", result.getAvatarUrl())
                                    .put("openId", result.getOpenid())
                                    .toString();
                            pending.putString("user_info", userInfo);
                        } catch (Exception e) {
                            PalmHelper.logger.e(Log.getStackTraceString(e));
                        }
                    }
                    // In the main process the token and profile go straight to the account
                    // manager; in other processes they are inserted at the provider's /token path
                    // under the keys account, aToken and rToken.
                    if (impl.mainProcess) {
                        if (userInfo != null) {
                            XNManager.getInstance().setAccountInfo(impl.appContext, userInfo);
                        }
                        XNManager.getInstance().setToken(impl.appContext,
                                result.getAccessToken(), result.getRefreshToken());
                        if (!impl.fullSdk) {
                            XNManager.getInstance().getAccountInfo(impl.appContext, true);
                        }
                    } else {
                        try {
                            // The capacity of 3 matches the most keys put below.
                            ContentValues values = new ContentValues(3);
                            if (userInfo != null) { values.put("account", userInfo); }
                            values.put("aToken", result.getAccessToken());
                            values.put("rToken", result.getRefreshToken());
                            impl.appContext.getContentResolver()
                                    .insert(Uri.parse("content://" + PalmAccProvider.getAuthority(
                                            impl.appContext) + "/token"), values);
                        } catch (Exception e) {
                            PalmHelper.logger.e(Log.getStackTraceString(e));
                            // If the insert throws, the caller gets ERROR_REMOTE instead of
                            // success, and the logged-in state is not changed.
                            listener.onFailure(PalmConstants.ERROR_REMOTE, e.getMessage());
                            return;
                        }
                    }
                    listener.onSuccess(result);
                    impl.notifyLoggedChanged(true);
                }

                @Override
                public void onCancel() { listener.onCancel(); }

                @Override
                public void onFailure(int errCode, String errMsg) {
                    // on 49999 fall back to the sdk's own auth flow, which only the full sdk has
                    if (errCode == PalmConstants.ERROR_HOST_REQ && impl.fullSdk) {
                        // The fallback follows the same process split as the end of run(): a
                        // direct manager call in the main process, the auth service elsewhere.
                        if (impl.mainProcess) {
                            PalmAuthManager.getInstance(impl.appContext)
                                    .handleAuthRequest(request);
                        } else {
                            PalmIdImpl.startAuthService(impl, listener);
                        }
                    } else {
                        listener.onFailure(errCode, errMsg);
                    }
                }
            };
            // Two bind attempts, each with a fresh connection. The first one for which bindService
            // returns true ends run(), and results then arrive through cbListener. If both return
            // false or throw, control falls through to the fallback.
            int retry = 2;
            while (retry > 0) {
                AuthConnection conn = new AuthConnection(
                        impl.appContext, authIntent, extra, cbListener, impl.mainProcess);
                boolean bindSucc = false;
                try {
                    bindSucc = conn.context.bindService(conn.intent, conn, Context.BIND_AUTO_CREATE);
                } catch (Exception e) {
                    PalmHelper.logger.e(Log.getStackTraceString(e));
                }
                if (bindSucc) { return; }
                --retry;
            }
        }
        // Reached with no auth intent or after both binds failed; only the full sdk has a local
        // flow, so the light sdk ends with ERROR_REMOTE.
        if (impl.fullSdk) {
            if (impl.mainProcess) {
                PalmAuthManager.getInstance(impl.appContext).handleAuthRequest(request);
            } else { PalmIdImpl.startAuthService(impl, listener); }
        } else {
            listener.onFailure(PalmConstants.ERROR_REMOTE, "no palm id app to sign in with");
        }
    }
}
