/*
 * Reacts to two broadcast actions about the device account. SILENT_LOGOUT completes a pending
 * apiListener. On success it also clears the stored linked id and package and tells PalmIdImpl the
 * user is logged out. PALM_ID_CHANGE compares the account XNManager reports with the stored linked
 * id. For a local change it sends sign-out, sign-in or profile-change signals through
 * LocalBroadcastManager or PalmIdImpl. For a non-local change with isBindTransID set, it binds a
 * StatusConnection to check the status silently.
 */
package app.sdk.auth;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import auth.sdk.PalmIdImpl;
import app.sdk.prefs.AccountPrefs;
import app.sdk.util.PalmHelper;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.XNManager;

import org.json.JSONObject;

public class PalmIdChangeReceiver extends BroadcastReceiver {
    public final PalmAuthParam palmAuthParam;
    /**
     * Set from outside. Each logout outcome calls it once and then clears it, so a second
     * SILENT_LOGOUT reports to nobody.
     */
    public PalmID.IPalmApiListener<Boolean> apiListener;

    public PalmIdChangeReceiver(PalmAuthParam palmAuthParam) {
        this.palmAuthParam = palmAuthParam;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        PalmHelper.logger.d("onReceive action = " + action);

        if (!"intent.action.PALM_ID_CHANGE".equals(action)) {
            if ("intent.action.SILENT_LOGOUT".equals(action)) {
                // An error_code extra marks a failed silent logout; without that extra the logout
                // counts as successful.
                if (intent.hasExtra("error_code")) {
                    int errCode = intent.getIntExtra("error_code", -1);
                    String errMessage = intent.getStringExtra("error_message");
                    if (apiListener != null) {
                        apiListener.onFailure(errCode, errMessage);
                        apiListener = null;
                    }
                } else {
                    if (apiListener != null) {
                        apiListener.onSuccess(true);
                        apiListener = null;
                    }

                    // Written as empty strings rather than removed; the checks below and in
                    // StatusConnection use TextUtils.isEmpty, so empty means "no linked account".
                    AccountPrefs.getInstance(context).prefs.edit().putString("linked_id", "").apply();
                    AccountPrefs.getInstance(context).prefs.edit().putString("linked_pkg", "").apply();
                    PalmID palmID = PalmID.instance(context);
                    if (palmID instanceof PalmIdImpl) {
                        ((PalmIdImpl) palmID).notifyLoggedChanged(false);
                    }
                }
            }
        } else {
            // Missing extras default to a local change (is_local true) that is not a login
            // (is_login false).
            boolean isLocal = intent.getBooleanExtra("is_local", true);
            boolean isLogin = intent.getBooleanExtra("is_login", false);
            PalmHelper.logger.d("palm id change isLocal = " + isLocal + " isPalmLogin = " + isLogin);
            if (isLocal) {
                if (XNManager.getInstance().isLogged(context)) {
                    final String linkedId = AccountPrefs.getInstance(context).prefs.getString("linked_id", "");
                    String loggedId = null;
                    String loginAccInfo = "";
                    try {
                        loginAccInfo = XNManager.getInstance().getAccountInfo(context);
                        if (loginAccInfo != null && loginAccInfo.contains("xuanniaoId")) {
                            JSONObject loginAccObj = new JSONObject(loginAccInfo);
                            // The value compared is the decimal String.hashCode of that JSON
                            // field; for example, a hash of -12345 becomes "-12345", and that
                            // string is compared as-is with the stored linked_id.
                            loggedId = String.valueOf(loginAccObj.getString("xuanniaoId").hashCode());
                        }
                    } catch (Exception e) {
                        PalmHelper.logger.e(Log.getStackTraceString(e));
                    }
                    PalmHelper.logger.d("linkedId = " + linkedId + " loggedId = " + loggedId);
                    // A user mismatch needs both ids to be known; an empty linked id or unreadable
                    // account info falls through to the sign-in or profile-change branches.
                    if (!TextUtils.isEmpty(linkedId) && !TextUtils.isEmpty(loggedId) && !TextUtils.equals(linkedId, loggedId)) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.SILENT_LOGOUT"));
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.inner.SIGN_OUT"));
                    } else if (isLogin) {
                        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.inner.SIGN_IN"));
                    } else {
                        PalmID palmID = PalmID.instance(context);
                        // loginAccInfo starts as "", so if getAccountInfo throws, the profile
                        // notification is sent with "". It is skipped only when getAccountInfo
                        // returned null.
                        if (palmID instanceof PalmIdImpl && loginAccInfo != null) {
                            ((PalmIdImpl) palmID).notifyProfileChanged(loginAccInfo);
                        }
                    }
                } else {
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.SILENT_LOGOUT"));
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent.action.inner.SIGN_OUT"));
                }
            } else if (palmAuthParam.isBindTransID() && XNManager.getInstance().isLogged(context)) {
                String linkedPkg = AccountPrefs.getInstance(context).prefs.getString("linked_pkg", "");
                Intent statusIntent = PalmHelper.buildAccountAuthIntent(context, true);
                PalmHelper.logger.d("palm id intent = " + statusIntent + " linkedPkg = " + linkedPkg);
                // The silent check runs only when the resolved account service's package equals
                // the stored linked_pkg.
                if (statusIntent != null && TextUtils.equals(statusIntent.getPackage(), linkedPkg)) {
                    // A null listener makes StatusConnection use its default one, which clears the
                    // XNManager token on not-logged-in or user-change results.
                    StatusConnection connection = new StatusConnection(context, statusIntent, palmAuthParam, null);
                    connection.isFromLogin = isLogin;
                    connection.bind();
                    // For a non-login change, the account info is also re-read through XNManager,
                    // alongside the silent status check.
                    if (!isLogin) {
                        XNManager.getInstance().getAccountInfo(context, true);
                    }
                }
            }
        }
    }
}
