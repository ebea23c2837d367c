/*
 * Handles the outcome of a TokenTask started by LiteAccountProvider.refreshToken. It updates the
 * stored session first and only then notifies the optional listener.
 */
package com.transsion.palmsdk.account;

import app.net.http.ResultCallback;
import app.sdk.util.PalmHelper;

import android.content.Context;

import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.data.PalmTokenInfo;

public class RefreshTokenCallback implements ResultCallback<PalmTokenInfo> {

    public final LiteAccountProvider provider;
    public final Context context;
    public final PalmID.IPalmApiListener<String> listener;

    public RefreshTokenCallback(LiteAccountProvider provider, Context context, PalmID.IPalmApiListener<String> listener) {
        this.provider = provider;
        this.context = context;
        this.listener = listener;
    }


    @Override
    public void onFailure(int errorCode, String errorMessage) {
        PalmHelper.logger.d("refreshToken errorCode = " + errorCode + ", errorMessage = " + errorMessage);
        // the refresh token is no longer accepted, so drop the local session
        if (errorCode == PalmConstants.ERROR_TOKEN_TIMEOUT) {
            provider.silentLogout(context, true);
        }
        // The listener is called after any logout above, so it already sees the cleared state.
        if (listener != null) {
            listener.onFailure(errorCode, errorMessage);
        }
    }

    @Override
    public void onSuccess(PalmTokenInfo tokenInfo) {
        PalmHelper.logger.d("refreshToken onSuccess");
        // setToken stores the new pair, sets the login flag and broadcasts the change; an empty
        // access_token would instead take its logout branch.
        provider.setToken(context, tokenInfo.access_token, tokenInfo.refresh_token);
        // Written again here so the expiry countdown restarts even when setToken skipped its
        // writes because the store is missing.
        provider.manager.clientPrefs.edit().putLong("key_refresh_time", System.currentTimeMillis()).apply();
        if (listener != null) {
            listener.onSuccess(tokenInfo.access_token);
        }
    }
}
