/*
 * Caches a successful profile response as the raw "account" string that
 * LiteAccountProvider.getAccountInfo returns on its next call; failures are only logged and leave
 * the old cache in place.
 */
package com.transsion.palmsdk.account;

import app.net.http.ResultCallback;
import app.sdk.util.PalmHelper;

public class ProfileCallback implements ResultCallback<String> {

    public final LiteAccountProvider provider;

    public ProfileCallback(LiteAccountProvider provider) {
        this.provider = provider;
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        PalmHelper.logger.d("callOpenApi errorCode = " + errorCode + ", errorMessage = " + errorMessage);
    }

    @Override
    public void onSuccess(String result) {
        PalmHelper.logger.d("callOpenApi onSuccess");
        if(provider.manager.storeManager != null){
            provider.manager.storeManager.prefs.edit().putString("account", result).apply();
        }
    }
}
