/*
 * Runs a silent login check. If the account manager reports a logged-in user, it sends a
 * silent-mode auth request to the in-process auth manager. Otherwise it reports ERROR_NOT_LOGIN to
 * the listener when one is set. The request's results reach SilentLoginCallback, which reads this
 * object's listener and tracking bundle.
 */
package auth.sdk;

import android.os.Bundle;

import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthRequest;

public class SilentLoginChecker implements Runnable {

    public final PalmAuthParam param;
    public final PalmID.IPalmAuthListener listener;
    public final Bundle bundle;
    public final PalmIdImpl impl;

    public SilentLoginChecker(PalmIdImpl impl, PalmAuthParam authParam,
                              PalmID.IPalmAuthListener listener, Bundle bundle) {
        this.impl = impl;
        this.param = authParam;
        this.listener = listener;
        this.bundle = bundle;
    }

    @Override
    public void run() {
        boolean logged = XNManager.getInstance().isLogged(impl.appContext);
        // The request is built even when no one is logged in, but it is dispatched only on the
        // logged-in branch.
        PalmAuthRequest request = new PalmAuthRequest(param, impl.fullSdk,
                new SilentLoginCallback(this));
        PalmAuthManager manager = PalmAuthManager.getInstance(impl.appContext);
        if (logged) {
            request.setSilentMode(true);
            manager.handleAuthRequest(request);
        } else if (listener != null) {
            listener.onFailure(PalmConstants.ERROR_NOT_LOGIN, "palm id not login");
        }
    }
}
