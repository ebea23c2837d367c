/*
 * Binds to a remote authorization service, runs one interactive authorize call with the caller's
 * Bundle, and turns the reply into events on the caller's auth listener. onServiceConnected wraps
 * the binder and sends params together with the callback stub field. The callback's onCancel and
 * onResult first unbind, guarded by authService being non-null, and then report cancel, success or
 * failure. On success the linked package and id are recorded: in the main process straight into
 * AccountPrefs, and elsewhere through an insert into the account content provider. A failed
 * connect call or a disconnect reports ERROR_REMOTE.
 */
package app.sdk.auth;

import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import app.sdk.prefs.AccountPrefs;
import app.sdk.util.PalmHelper;

import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.PalmAccProvider;
import com.transsion.palmsdk.data.PalmAuthResult;

public class AuthConnection implements ServiceConnection {
    public final Context context;
    public final Intent intent;
    public final Bundle params;
    public final PalmID.IPalmAuthListener listener;
    /**
     * Decides where linked-account data is written in onResult: straight into SharedPreferences
     * when true, or to the content provider's "/linked" path when false.
     */
    public final boolean mainProcess;
    /**
     * Non-null from a successful asInterface until the first unbind path runs; each path clears it
     * before calling unbindService, so a later path sees null and skips unbinding again.
     */
    public PalmAuthInterface authService;

    public AuthConnection(Context context, Intent intent, Bundle params, PalmID.IPalmAuthListener listener, boolean mainProcess) {
        this.context = context;
        this.intent = intent;
        this.params = params;
        this.listener = listener;
        this.mainProcess = mainProcess;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        PalmHelper.logger.d("onServiceConnected");
        try {
            authService = PalmAuthInterface.Stub.asInterface(service);
            // The result does not come back from this call; it arrives later on the callback
            // field.
            authService.authorize(params, callback);
        } catch (Exception e) {
            PalmHelper.logger.e(Log.getStackTraceString(e));
            if (authService != null) {
                authService = null;
                context.unbindService(this);
            }
            if (listener != null) {
                listener.onFailure(PalmConstants.ERROR_REMOTE, "remote exception");
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        authService = null;
        if (listener != null) {
            listener.onFailure(PalmConstants.ERROR_REMOTE, "service disconnected");
        }
    }

    public final AuthCallback.AuthCallbackStub callback = new AuthCallback.AuthCallbackStub() {
        @Override
        public void onCancel() throws RemoteException {
            if (authService != null) {
                authService = null;
                context.unbindService(AuthConnection.this);
            }
            if (listener != null) {
                listener.onCancel();
            }
        }

        @Override
        public void onResult(Bundle bundle) throws RemoteException {
            if (authService != null) {
                authService = null;
                context.unbindService(AuthConnection.this);
            }
            // Set before any key is read, so unparcelling custom Parcelable values uses this
            // class's loader rather than the default one.
            bundle.setClassLoader(getClass().getClassLoader());
            // A "token_info" key marks success; any other reply is treated as an error with
            // error_code (default 0) and error_message.
            if (bundle.containsKey("token_info")) {
                try {
                    String linkedPkg = bundle.getString("linked_pkg");
                    String linkedId = bundle.getString("linked_id");
                    String linkedBd = bundle.getString("linked_bd");
                    // Linked data is stored only when both package and id are present. linked_bd
                    // is optional and written only when present, so a previously stored value
                    // survives a reply without it.
                    if (linkedPkg != null && linkedId != null) {
                        if (mainProcess) {
                            AccountPrefs.getInstance(context).prefs.edit().putString("linked_pkg", linkedPkg).apply();
                            AccountPrefs.getInstance(context).prefs.edit().putString("linked_id", linkedId).apply();
                            if (linkedBd != null) {
                                AccountPrefs.getInstance(context).prefs.edit().putString("linked_bd", linkedBd).apply();
                            }

                        } else if (!TextUtils.equals(linkedPkg, context.getPackageName())) {
                            final ContentValues values = new ContentValues(3);
                            values.put("linkedPkg", linkedPkg);
                            values.put("linkedId", linkedId);
                            if (linkedBd != null) {
                                values.put("linkedBd", linkedBd);
                            }
                            Uri linkedUri = Uri.parse("content://" + PalmAccProvider.getAuthority(context) + "/linked");
                            context.getContentResolver().insert(linkedUri, values);
                        }
                    }
                } catch (Exception e) {
                    PalmHelper.logger.e(Log.getStackTraceString(e));
                }
                if (listener != null) {
                    listener.onSuccess(new PalmAuthResult(bundle));
                }
            } else {
                int errCode = bundle.getInt("error_code", 0);
                String errMessage = bundle.getString("error_message");
                if (listener != null) {
                    listener.onFailure(errCode, errMessage);
                }
            }
        }
    };
}
