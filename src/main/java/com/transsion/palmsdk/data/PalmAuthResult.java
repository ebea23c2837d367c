/*
 * Wraps an authorization outcome as token info and user info. It is built either from a result
 * Bundle or from a stored access token plus a saved profile JSON. Each getter returns null when
 * the part it reads was never filled, so a partial result can be queried without checks.
 */
package com.transsion.palmsdk.data;

import app.sdk.util.PalmHelper;

import android.os.Bundle;
import android.util.Log;

import com.google.gson.Gson;
import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.PalmID;

import org.json.JSONObject;

/**
 * 授权结果
 */
public class PalmAuthResult {
    private PalmTokenInfo tokenInfo;
    private PalmUserInfo userInfo;
    private String authCode;

    /**
     * @param bundle token_info (PalmTokenInfo JSON, or auth_code and open_id) and user_info (PalmUserInfo JSON)
     */
    public PalmAuthResult(Bundle bundle) {
        String tokenJson = bundle.getString(PalmConstants.EXTRA_TOKEN_INFO);
        // Without token JSON, tokenInfo and authCode both stay null.
        if (tokenJson != null) {
            tokenInfo = new PalmTokenInfo(tokenJson);
            try {
                // Parses the same JSON a second time just to pick out auth_code. optString with a
                // null fallback gives null when the key is absent. A parse failure is logged and
                // leaves authCode null, even though tokenInfo was already built.
                authCode = new JSONObject(tokenJson).optString("auth_code", null);
            } catch (Exception e) {
                PalmHelper.logger.e(Log.getStackTraceString(e));
            }
        }
        String userJson = bundle.getString(PalmConstants.EXTRA_USER_INFO);
        // An empty user string is skipped, the same as a missing one.
        if (userJson != null && userJson.length() > 0) {
            userInfo = new PalmUserInfo(userJson);
        }
    }

    /**
     * @param accessToken 已保存的token
     * @param profileJson 已保存的用户信息
     */
    public PalmAuthResult(String accessToken, String profileJson) {
        // Starts from an empty JSON object, so only access_token and then openid are filled.
        // refresh_token is never set by this constructor.
        tokenInfo = new PalmTokenInfo("{}");
        tokenInfo.access_token = accessToken;
        try {
            PalmID.Profile profile = new Gson().fromJson(profileJson, PalmID.Profile.class);
            // Gson returns null for a null or empty profile string, which leaves only the access
            // token set.
            if (profile != null) {
                tokenInfo.openid = profile.openId;
                userInfo = new PalmUserInfo();
                userInfo.nickName = profile.nickname;
                userInfo.userName = profile.username;
                userInfo.avatarUrl = profile.avatarUrl;
            }
        } catch (Exception e) {
            // Malformed profile JSON is logged, and the result keeps only the access token.
            PalmHelper.logger.e(Log.getStackTraceString(e));
        }
    }

    public String getAccessToken() {
        return tokenInfo != null ? tokenInfo.access_token : null;
    }

    public String getRefreshToken() {
        return tokenInfo != null ? tokenInfo.refresh_token : null;
    }

    public String getOpenid() {
        return tokenInfo != null ? tokenInfo.openid : null;
    }

    public String getNickName() {
        return userInfo != null ? userInfo.nickName : null;
    }

    public String getUserName() {
        return userInfo != null ? userInfo.userName : null;
    }

    public String getAvatarUrl() {
        return userInfo != null ? userInfo.avatarUrl : null;
    }

    /** 授权码，仅 {@link PalmID#authorize(com.transsion.palmsdk.PalmAuthParam, PalmID.IPalmAuthListener)} 返回 */
    public String getAuthCode() {
        return authCode;
    }
}
