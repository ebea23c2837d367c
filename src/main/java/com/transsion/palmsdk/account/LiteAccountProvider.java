/*
 * Implements the account provider on two preference stores held by XNManager. The AccountPrefs
 * store keeps the token pair as JSON under "config" and the cached profile under "account". The
 * client SharedPreferences keep the login flag and the last refresh time. Network work goes
 * through the HttpClient singleton, either by a direct request or as TokenTask and AuthorizeTask
 * jobs on the shared executor, and the callbacks then write back to the same preferences. Token
 * expiry combines the stored access token's JWT payload with the refresh time recorded by setToken
 * and RefreshTokenCallback, and setToken and silentLogout both end with a local
 * intent.action.PALM_ID_CHANGE broadcast.
 */
package com.transsion.palmsdk.account;

import app.net.http.AuthorizeTask;
import app.net.http.HttpClient;
import app.net.http.ResultCallback;
import app.net.http.TokenTask;
import app.sdk.util.PalmHelper;
import app.sdk.util.SharedExecutor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.XNManager.StoredToken;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiteAccountProvider implements XNManager.AccountProvider {

    /**
     * App credentials: their app id and scopes go into refresh requests and their app id becomes
     * the Client-ID header, while silentLogin uses the auth request's own parameters instead.
     */
    public final PalmAuthParam authParam;
    /**
     * Owning manager, read for its storeManager and clientPrefs fields; storeManager is
     * null-checked before each use in this class, clientPrefs is not.
     */
    public final XNManager manager;

    /*
     * Stored access/refresh token pair, or null when none is saved.
     */
    public StoredToken getConfig() {
        // Without the AccountPrefs store there is nothing to read, so callers get the same null as
        // when no token is stored.
        if (manager.storeManager == null) {
            return null;
        }
        // silentLogout writes an empty string here, so after logout this skips the Gson parse and
        // returns null.
        String json = manager.storeManager.prefs.getString("config", "");
        if (!TextUtils.isEmpty(json)) {
            return new Gson().fromJson(json, StoredToken.class);
        }
        return null;
    }

    /**
     * XNManager.enableLiteMode passes itself here only after creating both preference stores.
     */
    public LiteAccountProvider(XNManager manager, PalmAuthParam authParam){
        this.manager = manager;
        this.authParam = authParam;
    }

    @Override
    public void applyKey(Context context, String appkey, int serverMode) {

    }

    @Override
    public boolean isLogged(Context context) {
        // Reads only the flag written by setToken and silentLogout; it does not check that a token
        // is stored or still valid.
        return manager.clientPrefs.getBoolean("is_logged_in", false);
    }

    /**
     * Always returns false: the refresh runs on the shared executor and its outcome reaches
     * listener through RefreshTokenCallback, which stores the new pair via setToken. authCode is
     * only tested for null, as a second way to force a refresh.
     */
    @Override
    public boolean refreshToken(Context context, String authCode, PalmID.IPalmApiListener<String> listener) {

        try {
            // Remaining ms from getTokenExpiredTs; it is 0 when the lifetime has elapsed or no
            // refresh time was recorded, so such calls pass the check below.
            long expiresIn = getTokenExpiredTs(context);
            // refresh only when asked explicitly or when at most 30 minutes of validity remain
            if (listener == null && authCode == null && expiresIn > PalmConstants.TOKEN_REFRESH_THRESHOLD) {
                return false;
            }

            Map<String, String> fm = new HashMap<>();
            StoredToken config = getConfig();
            // With no stored pair an empty refresh token is still sent, leaving rejection to the
            // server and to RefreshTokenCallback.
            fm.put("refresh_token", config != null ? config.refreshToken : "");
            fm.put("grant_type", "refresh_token");
            fm.put("client_id", authParam.getAppid());
            fm.put("scope", authParam.getScopes());

            HttpClient client = HttpClient.getInstance();
            RefreshTokenCallback callback = new RefreshTokenCallback(this, context, listener);
            // The task runs on another thread, so the catch below only sees exceptions thrown
            // while building and submitting the request.
            SharedExecutor.getInstance().executor.execute(new TokenTask(client, fm, callback));
        } catch (Exception e) {
            PalmHelper.logger.d(Log.getStackTraceString(e));
            // Setup failures are reported as ERROR_HTTP_REQ, so a caller with a listener hears
            // back on both the setup and the network path.
            if (listener != null) {
                listener.onFailure(PalmConstants.ERROR_HTTP_REQ, e.getMessage());
            }
        }
        return  false;
    }

    @Override
    public void setToken(Context context, String accessToken, String refreshToken) {
        StoredToken tokenBean = new StoredToken();
        tokenBean.accessToken = accessToken;
        tokenBean.refreshToken = refreshToken;
        if(manager.storeManager != null){
            // The pair is written even when accessToken is empty, so a later getConfig returns an
            // object with an empty token rather than null.
            manager.storeManager.prefs.edit().putString("config", new Gson().toJson(tokenBean)).apply();
            // An empty or null access token counts as logout: the cached profile is blanked and
            // the flag cleared, leaving the refresh time as is. Otherwise the refresh time is set
            // to now, restarting the countdown in getTokenExpiredTs.
            if (TextUtils.isEmpty(accessToken)) {
                // logout
                manager.storeManager.prefs.edit().putString("account", "").apply();
                manager.clientPrefs.edit().putBoolean("is_logged_in", false).apply();
            } else {
                // login
                manager.clientPrefs.edit().putBoolean("is_logged_in", true)
                        .putLong("key_refresh_time", System.currentTimeMillis()).apply();
            }
        }
        // Sent even when storeManager is null and nothing was stored.
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.PALM_ID_CHANGE"));
    }

    @Override
    public String getToken(Context context) {
        StoredToken tokenBean = getConfig();
        // Empty string, not null, when no pair is stored.
        return tokenBean != null ? tokenBean.accessToken : "";
    }

    /*
     * Remaining validity in ms, from the JWT lifetime (exp - iat) and the last refresh time.
     */
    @Override
    public long getTokenExpiredTs(Context context) {

        // Fallback lifetime, kept when there is no access token or its payload cannot be read.
        long tokenValidTime = PalmConstants.TOKEN_EXPIRED_TIME;

        try {
            StoredToken tokenBean = getConfig();
            String accessToken = tokenBean != null ? tokenBean.accessToken : "";
            if (accessToken != null && accessToken.length() > 0) {
                // A JWT is header.payload.signature; a token with no dot makes chunks[1] throw,
                // and the catch then keeps the fallback lifetime.
                String[] chunks = accessToken.split("\\.");

                // The payload is base64url without padding, hence these flags; a missing iat or
                // exp throws JSONException and also keeps the fallback.
                JSONObject jwtJson = new JSONObject(new String(
                        Base64.decode(chunks[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
                        StandardCharsets.UTF_8));

                int iat = jwtJson.getInt("iat");
                int exp = jwtJson.getInt("exp");

                // Example: iat 1000 and exp 4600 give 3600 s, so tokenValidTime is 3,600,000 ms.
                tokenValidTime = (exp - iat) * 1000L;
            }

        } catch (Exception e) {
            PalmHelper.logger.d(Log.getStackTraceString(e));
        }

        long ctime = System.currentTimeMillis();
        long ltime = manager.clientPrefs.getLong("key_refresh_time", 0);
        // Time since the last recorded refresh. Example: a 3,600,000 ms lifetime refreshed 600,000
        // ms ago returns 3,000,000.
        long etime = ctime - ltime;

        // etime must be positive and below the lifetime; a refresh time ahead of the clock, or one
        // older than the lifetime, returns 0, meaning expired.
        if (etime > 0 && etime < tokenValidTime) {
            return tokenValidTime - etime;
        }

        PalmHelper.logger.d("etime = " + tokenValidTime + ", ltime = " + ltime + ", ctime = " + ctime);
        return 0;
    }

    @Override
    public void getLoginRecord(Context context, int scene, PalmID.IPalmApiListener<String> callback) {


        // The stored access token is sent as a Bearer header, with an empty token when none is
        // stored.
        Map<String, String> header = new HashMap<>();
        StoredToken config = getConfig();
        header.put("Authorization", "Bearer " + (config != null ? config.accessToken : ""));
        header.put("Client-ID", authParam.getAppid());
        Map<String, String> clientData = new HashMap<>();
        clientData.put("gaid", DeviceInfo.getGAId());
        clientData.put("oneId", AthenaAnalytics.getAppVAID(context));
        // Client-Data is the Gson JSON of the gaid and oneId values, base64 encoded without line
        // wraps.
        header.put("Client-Data", Base64.encodeToString(new Gson().toJson(clientData).getBytes(), Base64.NO_WRAP));

        String tail = "/sdk/account/login-type";
        Map<String, Object> params = null;
        // Scene 0 asks for the login type with null params; any other scene asks for the last
        // phone verification and sends a non-null params map.
        if (scene != 0) {
            tail = "/sdk/verification/last-phone-verify";
            params = new HashMap<>();
            params.put("a", "b");
        }

        HttpClient.getInstance().request(tail, header, params, new ResultCallback<String>() {
            @Override
            public void onFailure(int errorCode, String errorMessage) {
                PalmHelper.logger.d("callOpenApi errorCode = " + errorCode + ", errorMessage = " + errorMessage);
                // callback may be null, in which case the outcome is only logged.
                if (callback != null) {
                    callback.onFailure(errorCode, errorMessage);
                }
            }

            @Override
            public void onSuccess(String result) {
                PalmHelper.logger.d("callOpenApi onSuccess " + result);
                if (callback != null) {
                    // Scene 0 passes the raw response through. Other scenes reduce it to
                    // lastVerifyTime as a string, "0" when the field is absent, and malformed JSON
                    // becomes ERROR_HTTP_REQ.
                    if (scene == 0) {
                        callback.onSuccess(result);
                    } else {
                        try {
                            JSONObject jsonObject = new JSONObject(result);
                            long verifyTime = jsonObject.optLong("lastVerifyTime");
                            callback.onSuccess(String.valueOf(verifyTime));
                        } catch (JSONException e) {
                            callback.onFailure(PalmConstants.ERROR_HTTP_REQ, e.getMessage());
                        }
                    }
                }
            }
        });
    }

    @Override
    public String getAccountInfo(Context context, boolean changed) {

        // Stays null when there is no AccountPrefs store, which also forces the fetch below.
        String account = null;
        if(manager.storeManager != null){
            account = manager.storeManager.prefs.getString("account", "");
        }

        // A fetch starts when asked, or when the cache lacks the xuanniaoId marker (empty, missing
        // or no store). ProfileCallback caches its result for the next call, so this call returns
        // only the value cached before it.
        if (changed || account == null || !account.contains("xuanniaoId")) {

            Map<String, String> header = new HashMap<>();
            StoredToken config = getConfig();
            header.put("Authorization", "Bearer " + (config != null ? config.accessToken : ""));
            header.put("Client-ID", authParam.getAppid());

            HttpClient.getInstance().request("/openapi/user/get-profile", header, null, new ProfileCallback(this));
        }

        return account;
    }

    @Override
    public void setAccountInfo(Context context, String account) {
        // Overwrites the cache read by getAccountInfo; a value without xuanniaoId is refetched on
        // the next read.
        if(manager.storeManager != null){
            manager.storeManager.prefs.edit().putString("account", account).apply();
        }
    }

    @Override
    public void silentLogin(Context context, String requestKey) {
        // Pending request registered with PalmAuthManager under requestKey; an unknown key ends
        // the call with no result or error reported.
        PalmAuthRequest authRequest = PalmAuthManager.getInstance(context).getAuthRequest(requestKey);

        if (authRequest == null) {
            return;
        }

        // Shadows the field: the headers and body use the requesting app's parameters, not this
        // provider's own.
        PalmAuthParam authParam = authRequest.getAuthParam();

        Map<String, String> header = new HashMap<>();
        StoredToken config = getConfig();
        header.put("Authorization", "Bearer " + (config != null ? config.accessToken : ""));
        header.put("Language", Locale.getDefault().getLanguage());
        header.put("Client-ID", authParam.getAppid());
        header.put("AppSign", authParam.getAppSign());
        header.put("AppPackage", authParam.getPkgName());

        // The request's parameters plus fixed grant and response types form the AuthorizeTask
        // body.
        Map<String, String> map = authParam.toMap();
        map.put("grant_type", "authorization_code");
        map.put("response_type", "code");

        HttpClient client = HttpClient.getInstance();
        ResultCallback<String> callback = new ResultCallback<String>() {
            @Override
            public void onFailure(int errorCode, String errorMessage) {
                PalmHelper.logger.d("getAuthCode errorCode = " + errorCode + ", errorMessage = " + errorMessage);
                // Errors are set on the auth request rather than a listener, so whoever waits on
                // requestKey sees them.
                authRequest.setException(errorCode, errorMessage);
            }

            @Override
            public void onSuccess(String result) {
                PalmHelper.logger.d("getAuthCode onSuccess");
                Bundle bundle = new Bundle();
                try {
                    JSONObject jsonObject = new JSONObject(result);

                    // code is required, so a response without it takes the catch path; open_id
                    // falls back to an empty string.
                    bundle.putString("token_info", new JSONObject().put("auth_code", jsonObject.getString("code"))
                            .put("open_id", jsonObject.optString("open_id")).toString());

                } catch (Exception e) {
                    PalmHelper.logger.d(Log.getStackTraceString(e));
                    authRequest.setException(PalmConstants.ERROR_HTTP_REQ, e.getMessage());
                    // Returning here keeps setResult from running after setException on the same
                    // request.
                    return;
                }
                authRequest.setResult(bundle);
            }
        };
        SharedExecutor.getInstance().executor.execute(new AuthorizeTask(client, header, map, callback));
    }

    @Override
    public void silentLogout(Context context, boolean force) {

        PalmHelper.logger.d("silentLogout");

        // Blanking the pair and profile makes getConfig return null and getAccountInfo refetch;
        // key_refresh_time is left in place.
        if(manager.storeManager != null){
            manager.storeManager.prefs.edit().putString("config", "").apply();
            manager.storeManager.prefs.edit().putString("account", "").apply();
        }
        // The login flag is cleared even without the store, then the same change broadcast as
        // setToken is sent.
        manager.clientPrefs.edit().putBoolean("is_logged_in", false).apply();
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.PALM_ID_CHANGE"));
    }

    @Override
    public void showBindPhoneDialog(Activity activity) {

    }
}
