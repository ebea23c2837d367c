/*
 * Process-wide helper that refreshes the account token through XNManager when the network is
 * available and a user is logged in. In every other case it fails the listener with a code. isSync
 * chooses between refreshing on the calling thread and posting the refresh to the shared executor.
 * An exception thrown while checking or starting the refresh is reported as ERROR_HTTP_REQ with
 * its message.
 */
package app.sdk.auth;

import android.content.Context;
import android.util.Log;

import app.sdk.util.PalmHelper;
import app.sdk.util.SharedExecutor;

import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.XNManager;

public class TokenRefresher {
    /**
     * Created lazily by getInstance; the context from the first call supplies the application
     * context kept here.
     */
    public static TokenRefresher instance;
    public final Context appContext;

    public TokenRefresher(Context context) {
        // Keeping the application context means the singleton never holds on to the Activity or
        // Service that first called it.
        appContext = context.getApplicationContext();
    }

    public static TokenRefresher getInstance(Context context) {
        if (instance == null) {
            synchronized (TokenRefresher.class) {
                if (instance == null) {
                    instance = new TokenRefresher(context);
                }
            }
        }
        return instance;
    }

    public void refreshIfNeeded(final PalmID.IPalmApiListener<String> listener, final boolean isSync) {
        try {
            boolean isNetworkAvailable = PalmHelper.isNetworkAvailable(appContext);
            if (!isNetworkAvailable) {
                PalmHelper.logger.d("refreshIfNeed network unavailable");
                if (listener != null) {
                    listener.onFailure(PalmConstants.ERROR_HTTP_REQ, "network unavailable");
                }
                return;
            }

            boolean isLogged = XNManager.getInstance().isLogged(appContext);
            PalmHelper.logger.d("refreshIfNeed isLogged = " + isLogged + " isSync = " + isSync);

            if (isLogged) {
                // The listener is passed to refreshToken in both modes; only the thread doing the
                // refresh differs.
                if (isSync) {
                    XNManager.getInstance().refreshToken(appContext, null, listener);
                } else {
                    SharedExecutor.getInstance().executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            XNManager.getInstance().refreshToken(appContext, null, listener);
                        }
                    });
                }
            } else if (listener != null) {
                listener.onFailure(PalmConstants.ERROR_NOT_LOGIN, "not login");
            }
        } catch (Exception e) {
            PalmHelper.logger.d(Log.getStackTraceString(e));
            if (listener != null) {
                listener.onFailure(PalmConstants.ERROR_HTTP_REQ, e.getMessage());
            }
        }
    }
}
