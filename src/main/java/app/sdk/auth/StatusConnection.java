/*
 * Binds to the account authorization service and runs one authorizeSilently call to learn whether
 * the user linked to this app is still signed in. It reports the outcome through an
 * IPalmStatusListener. bind starts the connection, and onServiceConnected sends the PalmAuthParam
 * under "auth_param" with the callback stub. onResult unbinds once and then reports one of three
 * things: onSignOut with a returned status, onSignOut(STATUS_USER_CHANGE) when the logged id
 * differs from the stored linked id, or onSignIn otherwise. isFromLogin picks the sign-in status
 * and decides whether PalmIdImpl hears of a profile change. Connect errors and disconnects report
 * STATUS_CONNECT_FAIL.
 */
package app.sdk.auth;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import auth.sdk.PalmIdImpl;
import app.sdk.prefs.AccountPrefs;
import app.sdk.util.PalmHelper;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.XNManager;

public class StatusConnection implements ServiceConnection {
    public final Context context;
    public final Intent intent;
    public final PalmAuthParam authParam;
    public final PalmID.IPalmStatusListener listener;
    public PalmAuthInterface authService;
    /**
     * Must be set before bind(), because onResult reads it when the reply arrives.
     */
    public boolean isFromLogin = false;

    public StatusConnection(Context context, Intent intent, PalmAuthParam authParam, PalmID.IPalmStatusListener listener) {
        this.context = context;
        this.authParam = authParam;
        this.intent = intent;
        // Without a caller listener, a default one logs sign-ins and clears the XNManager token
        // only for not-logged-in or user-change sign-outs; a connect failure leaves the token
        // alone.
        if (listener != null) {
            this.listener = listener;
        } else {
            this.listener = new PalmID.IPalmStatusListener() {
                @Override
                public void onSignIn(int status, String accInfo) {
                    PalmHelper.logger.d("onSignIn status = " + status);
                }

                @Override
                public void onSignOut(int status) {
                    PalmHelper.logger.d("onSignOut status = " + status);
                    if (status == PalmConstants.STATUS_NOT_LOGIN || status == PalmConstants.STATUS_USER_CHANGE) {
                        XNManager.getInstance().setToken(context, "", "");
                    }
                }
            };
        }
    }

    /**
     * Returns bindService's result, or false when bindService throws.
     */
    public boolean bind() {
        boolean flag = false;
        try {
            flag = context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        } catch (Exception e) {
            PalmHelper.logger.e(Log.getStackTraceString(e));
        }
        return flag;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        PalmHelper.logger.d("onServiceConnected");
        try {
            authService = PalmAuthInterface.Stub.asInterface(service);
            Bundle params = new Bundle();
            // The auth param travels as a Parcelable inside the Bundle sent to the service.
            params.putParcelable("auth_param", authParam);
            authService.authorizeSilently(params, callback);
        } catch (Exception e) {
            PalmHelper.logger.e(Log.getStackTraceString(e));
            if (authService != null) {
                authService = null;
                context.unbindService(this);
            }
            if (listener != null) {
                listener.onSignOut(PalmConstants.STATUS_CONNECT_FAIL);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        authService = null;
        if (listener != null) {
            listener.onSignOut(PalmConstants.STATUS_CONNECT_FAIL);
        }
    }

    public final AuthCallback.AuthCallbackStub callback = new AuthCallback.AuthCallbackStub() {
        @Override
        public void onCancel() throws RemoteException {
            // Cancel only unbinds; the listener is not told.
            if (authService != null) {
                authService = null;
                context.unbindService(StatusConnection.this);
            }
        }

        @Override
        public void onResult(Bundle bundle) throws RemoteException {
            if (authService != null) {
                authService = null;
                context.unbindService(StatusConnection.this);
            }
            bundle.setClassLoader(getClass().getClassLoader());
            // A "status" key means the service reports a sign-out state directly; without it, the
            // reply's logged_id is checked against the stored linked account.
            if (!bundle.containsKey("status")) {
                String loggedId = bundle.getString("logged_id");
                String linkedId = AccountPrefs.getInstance(context).prefs.getString("linked_id", "");
                PalmHelper.logger.d("setResult linkedId = " + linkedId + " loggedId = " + loggedId);
                // With no stored linked id, the result always counts as a sign-in. A null
                // logged_id against a non-empty linked id counts as a user change, because
                // TextUtils.equals returns false.
                if (!TextUtils.isEmpty(linkedId) && !TextUtils.equals(linkedId, loggedId)) {
                    if (listener != null) {
                        listener.onSignOut(PalmConstants.STATUS_USER_CHANGE);
                    }
                } else {
                    String userInfo = bundle.getString("user_info", "");
                    if (listener != null) {
                        listener.onSignIn(isFromLogin ? PalmConstants.STATUS_LOGGED_IN : PalmConstants.STATUS_PROFILE_CHANGE, userInfo);
                    }
                    // PalmIdImpl hears of profile changes only for non-login checks, and only when
                    // the answering service's package is the stored linked_pkg.
                    if (!isFromLogin) {
                        String linkedPkg = AccountPrefs.getInstance(context).prefs.getString("linked_pkg", "");
                        PalmID palmID = PalmID.instance(context);
                        if (palmID instanceof PalmIdImpl && TextUtils.equals(linkedPkg, intent.getPackage())) {
                            ((PalmIdImpl) palmID).notifyProfileChanged(userInfo);
                        }
                    }
                }
            } else {
                // If "status" holds a non-int value, getInt falls back to STATUS_CONNECT_FAIL.
                int status = bundle.getInt("status", PalmConstants.STATUS_CONNECT_FAIL);
                if (listener != null) {
                    listener.onSignOut(status);
                }
            }
        }
    };
}
