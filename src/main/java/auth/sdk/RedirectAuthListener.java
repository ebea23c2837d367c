/*
 * Handles the outcome of an authorization. On success, when the auth param names an intent
 * activity, the tokens and optional profile are packed as JSON strings into a bundle, and that
 * activity of the host app is started with them. Otherwise, and for every cancel and failure, the
 * event is logged and passed on to the wrapped listener if one is set.
 */
package auth.sdk;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import app.sdk.util.PalmHelper;

import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.data.PalmAuthResult;

import org.json.JSONObject;

public class RedirectAuthListener implements PalmID.IPalmAuthListener {

    public final PalmID.IPalmAuthListener listener;
    public final PalmIdImpl impl;

    public RedirectAuthListener(PalmIdImpl impl, PalmID.IPalmAuthListener listener) {
        this.impl = impl;
        this.listener = listener;
    }

    @Override
    public void onSuccess(PalmAuthResult result) {
        PalmHelper.logger.d("onSuccess");
        // The redirect path replaces the callback: when an intent activity is set, the wrapped
        // listener never receives onSuccess.
        String intentActivity = impl.authParam.getIntentActivity();
        if(!TextUtils.isEmpty(intentActivity)){
            // Both strings start empty, so the extras are still sent as empty strings if JSON
            // building throws or no name is present.
            String tokenInfo = "";
            String userInfo = "";
            try {
                tokenInfo = new JSONObject()
                        .put("access_token", result.getAccessToken())
                        .put("refresh_token", result.getRefreshToken())
                        .put("open_id", result.getOpenid())
                        .toString();
                // User info is built only when a nick name or a user name exists; an avatar URL
                // alone is not enough.
                if(result.getNickName() != null || result.getUserName() != null){
                    userInfo = new JSONObject()
                            .put("nickName", result.getNickName())
                            .put("userName", result.getUserName())
                            .put("avatarUrl", result.getAvatarUrl())
                            .toString();
                }
            } catch (Exception e) {
                PalmHelper.logger.e(Log.getStackTraceString(e));
            }
            Bundle bundle = new Bundle();
            bundle.putString("token_info", tokenInfo);
            bundle.putString("user_info", userInfo);
            try{
                // The activity is started from the application context, which is why
                // FLAG_ACTIVITY_NEW_TASK is added; setClassName resolves intentActivity inside
                // that context's package.
                Intent intent = new Intent(Intent.ACTION_VIEW)
                        .setClassName(impl.appContext, intentActivity)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtras(bundle);
                impl.appContext.startActivity(intent);
            }catch (Exception e){
                // A launch failure, such as no activity of that class, is only logged.
                PalmHelper.logger.e(Log.getStackTraceString(e));
            }
        }else if (listener != null) {
            listener.onSuccess(result);
        }
    }

    @Override
    public void onCancel() {
        PalmHelper.logger.d("onCancel");
        // Cancel and failure are forwarded even when a redirect activity is configured.
        if (listener != null) {
            listener.onCancel();
        }
    }

    @Override
    public void onFailure(int errorCode, String errorMessage) {
        PalmHelper.logger.d("onFailure errorCode = " + errorCode + ", errorMessage = " + errorMessage);
        if (listener != null) {
            listener.onFailure(errorCode, errorMessage);
        }
    }
}
