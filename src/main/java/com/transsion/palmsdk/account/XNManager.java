/*
 * Process-wide singleton that forwards each account call to a pluggable AccountProvider; with none
 * set, void calls do nothing and the others return false, null or 0. enableLiteMode builds the two
 * preference stores from PalmID's context and installs a LiteAccountProvider. It must run after
 * PalmID has a context and before any lite call, since both store fields start out null.
 * setAccountProvider can later replace the provider, and whichever was set last serves all calls.
 */
package com.transsion.palmsdk.account;

import app.sdk.prefs.AccountPrefs;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;

import java.io.Serializable;

public class XNManager {

    /**
     * Key names matching the string literals that LiteAccountProvider and its callbacks use for
     * these preferences.
     */
    private final String KEY_ACCOUNT = "account";
    private final String KEY_CONFIG = "config";
    private final String IS_LOGGED_IN = "is_logged_in";
    private final String KEY_REFRESH_TIME = "key_refresh_time";
    /**
     * Name of the client SharedPreferences file that holds the login flag and the refresh time.
     */
    private static final String PREFS_NAME = "AccountPrefs";
    /**
     * Package-private so the lite provider and its callbacks can read them directly; both stay
     * null until enableLiteMode runs.
     */
    SharedPreferences clientPrefs;
    AccountPrefs storeManager;

    /**
     * Target of every delegating method below; while it is null each of them falls back to its
     * default.
     */
    private AccountProvider accountProvider;

    /**
     * Replaces any provider set earlier; a later setAccountProvider call replaces this one in
     * turn.
     */
    public void enableLiteMode(PalmAuthParam authParam) {
        storeManager = AccountPrefs.getInstance(PalmID.getContext());
        clientPrefs = PalmID.getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        accountProvider = new LiteAccountProvider(this, authParam);
    }

    /**
     * Holder-class idiom: INSTANCE is created when getInstance first touches this class, and class
     * initialization runs once per class loader.
     */
    public static class InstanceHolder{
        public static XNManager INSTANCE = new XNManager();
    }

    public static XNManager getInstance(){
        return InstanceHolder.INSTANCE;
    }

    /**
     * Private, so getInstance is the only way to obtain a manager.
     */
    private XNManager(){

    }

    public void setAccountProvider(AccountProvider provider){
        accountProvider = provider;
    }

    public void applyKey(Context context, String appkey, int serverMode) {

        if(accountProvider != null){
            accountProvider.applyKey(context, appkey, serverMode);
        }
    }

    public boolean isLogged(Context context){

        if(accountProvider != null){
            return accountProvider.isLogged(context);
        }
        return false;
    }

    /**
     * account is passed through as the provider's second argument; LiteAccountProvider only checks
     * whether it is null.
     */
    public boolean refreshToken(Context context, String account, PalmID.IPalmApiListener<String> listener){
        if(accountProvider != null){
            return accountProvider.refreshToken(context, account, listener);
        }
        return false;
    }

    public void setToken(Context context, String accessToken, String refreshToken){
        if(accountProvider != null){
            accountProvider.setToken(context, accessToken, refreshToken);
        }
    }

    /**
     * Returns null without a provider, whereas LiteAccountProvider returns an empty string when it
     * has no token.
     */
    public String getToken(Context context){
        if(accountProvider != null){
            return accountProvider.getToken(context);
        }
        return null;
    }

    /**
     * 0 without a provider, the same value LiteAccountProvider returns for an expired token.
     */
    public long getTokenExpiredTs(Context context){
        if (accountProvider != null) {
            return accountProvider.getTokenExpiredTs(context);
        }
        return 0L;
    }

    public void getLoginRecord(Context context, int scene, PalmID.IPalmApiListener<String> listener){
        if(accountProvider != null){
            accountProvider.getLoginRecord(context, scene, listener);
        }
    }

    /**
     * Same as getAccountInfo(context, false), leaving it to the provider whether the cached value
     * needs refetching.
     */
    public String getAccountInfo(Context context) {
        if (accountProvider != null) {
            return accountProvider.getAccountInfo(context, false);
        }
        return null;
    }

    public void setAccountInfo(Context context, String account){
        if(accountProvider != null){
            accountProvider.setAccountInfo(context, account);
        }
    }

    public String getAccountInfo(Context context, boolean changed) {
        if(accountProvider != null){
            return accountProvider.getAccountInfo(context, changed);
        }
        return null;
    }

    public void silentLogin(Context context, String requestKey) {
        if(accountProvider != null){
            accountProvider.silentLogin(context, requestKey);
        }
    }

    public void silentLogout(Context context, boolean force) {
        if(accountProvider != null){
            accountProvider.silentLogout(context, force);
        }
    }


    /**
     * show bind phone dialog
     *
     * @param activity activity
     */
    public void showBindPhoneDialog(Activity activity){

        if(accountProvider != null){
            accountProvider.showBindPhoneDialog(activity);
        }
    }


    /**
     * Contract that XNManager delegates to; LiteAccountProvider runs refreshToken and silentLogin
     * on an executor and reports through listeners or the auth request.
     */
    public interface AccountProvider{
        void applyKey(Context context, String appkey, int serverMode);
        boolean isLogged(Context context);
        boolean refreshToken(Context context, String account, PalmID.IPalmApiListener<String> listener);
        void setToken(Context context, String accessToken, String refreshToken);
        String getToken(Context context);
        long getTokenExpiredTs(Context context);
        void getLoginRecord(Context context, int scene, PalmID.IPalmApiListener<String> listener);
        String getAccountInfo(Context context, boolean changed);
        void setAccountInfo(Context context, String account);
        void silentLogin(Context context, String requestKey);
        void silentLogout(Context context, boolean force);
        void showBindPhoneDialog(Activity activity);
    }

    /**
     * Token pair that LiteAccountProvider stores as Gson JSON under "config"; accessToken is empty
     * after setToken is called with an empty value.
     */
    public static class StoredToken implements Serializable {

        public String accessToken;
        public String refreshToken;
    }

}
