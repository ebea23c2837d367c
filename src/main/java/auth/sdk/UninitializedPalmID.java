/*
 * Implements every PalmID method here by logging the same initialization error and doing nothing
 * else. Methods that return a value give null, 0 or false, and no listener passed in is ever
 * called, so callers waiting on a callback get no answer.
 */
package auth.sdk;

import app.sdk.util.PalmHelper;

import android.app.Activity;
import android.content.Context;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;

import java.util.Map;

/***
 * It is only in the case of uninitialized that this class is used for the warning prompt
 */
public class UninitializedPalmID extends PalmID {
    /**
     * The listener is dropped, so no success, cancel or failure is ever delivered.
     */
    @Override
    public void authorize(Context context, IPalmAuthListener authListener) {
        PalmHelper.logger.e("Please call the initialization method first");
    }

    /**
     * silentMode has no effect here.
     */
    @Override
    public void authorize(Context context, boolean silentMode, IPalmAuthListener authListener) {
        PalmHelper.logger.e("Please call the initialization method first");
    }

    @Override
    @Deprecated
    public void authorize(PalmAuthParam authParam, IPalmAuthListener authListener) {
        PalmHelper.logger.e("Please call the initialization method first");
    }

    @Override
    @Deprecated
    public void listenPalmAppStatus(IPalmStatusListener statusListener) {
        PalmHelper.logger.e("Please call the initialization method first");
    }

    /**
     * No request is sent; apiPath, accessToken and params are ignored, and the listener gets no
     * result.
     */
    @Override
    public void callOpenApi(String apiPath, String accessToken, Map<String, Object> params, IPalmApiListener<String> listener) {
        PalmHelper.logger.e("Please call the initialization method first");
    }

    @Override
    public void refreshToken(IPalmApiListener<String> listener) {
        PalmHelper.logger.e("Please call the initialization method first");
    }

    /**
     * Callers must handle a null token, and they cannot obtain one here either, since refreshToken
     * does nothing.
     */
    @Override
    public String getToken() {
        PalmHelper.logger.e("Please call the initialization method first");
        return null;
    }

    @Override
    public long getTokenExpiredTs() {
        PalmHelper.logger.e("Please call the initialization method first");
        return 0;
    }

    @Override
    public Profile getProfile() {
        PalmHelper.logger.e("Please call the initialization method first");
        return null;
    }

    @Override
    public void getLoginRecord(IPalmApiListener<LoginRecord> listener) {
        PalmHelper.logger.e("Please call the initialization method first");
    }

    @Override
    public void getLastVerifyTime(IPalmApiListener<Long> listener) {
        PalmHelper.logger.e("Please call the initialization method first");
    }

    @Override
    public boolean isLoggedIn() {
        PalmHelper.logger.e("Please call the initialization method first");
        return false;
    }

    @Override
    public boolean isOSLoggedIn() {
        PalmHelper.logger.e("Please call the initialization method first");
        return false;
    }

    @Override
    public void openPalmCenter(Activity activity, String traceId) {
        PalmHelper.logger.e("Please call the initialization method first");
    }

    @Override
    public void openUserProfile(Activity activity, String openId) {
        PalmHelper.logger.e("Please call the initialization method first");
    }

    @Override
    public void showBindPhoneDialog(Activity activity) {
        PalmHelper.logger.e("Please call the initialization method first");
    }

    @Override
    public void openBindingPhone(Activity activity, String traceId) {
        PalmHelper.logger.e("Please call the initialization method first");
    }

    @Override
    public void logout(IPalmApiListener<Boolean> listener) {
        PalmHelper.logger.e("Please call the initialization method first");
    }

    @Override
    public void logout(boolean forceLogout, IPalmApiListener<Boolean> listener) {
        PalmHelper.logger.e("Please call the initialization method first");
    }
}
