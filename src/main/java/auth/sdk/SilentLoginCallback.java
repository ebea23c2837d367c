/*
 * Receives the result of a silent login request and reports it to the listener and tracking bundle
 * held by its SilentLoginChecker. A result containing token_info is a success; anything else is a
 * failure whose error_code defaults to 0. Each outcome, cancel included, sets ti_s_result and
 * submits one sdk_start_auth_callback event, and the listener is skipped when null.
 */
package auth.sdk;

import android.os.Bundle;
import android.os.RemoteException;

import app.sdk.auth.AuthCallback;

import com.transsion.athenacust.AthenaCust;
import com.transsion.palmsdk.data.PalmAuthResult;

public class SilentLoginCallback extends AuthCallback.AuthCallbackStub {

    public final SilentLoginChecker checker;

    public SilentLoginCallback(SilentLoginChecker checker) {
        this.checker = checker;
    }

    @Override
    public void onCancel() throws RemoteException {
        if (checker.listener != null) { checker.listener.onCancel(); }
        checker.bundle.putString("ti_s_result", "cancel");
        new AthenaCust("sdk_start_auth_callback", 7710)
                .trackCommon(checker.bundle, null)
                .submit();
    }

    @Override
    public void onResult(Bundle result) throws RemoteException {
        // Unlike the request callback in SilentAuthStarter, a success here neither marks the user
        // as logged in nor stores linked_bd.
        if (result.containsKey("token_info")) {
            if (checker.listener != null) {
                checker.listener.onSuccess(new PalmAuthResult(result));
            }
            checker.bundle.putString("ti_s_result", "success");
            new AthenaCust("sdk_start_auth_callback", 7710)
                    .trackCommon(checker.bundle, null)
                    .submit();
        } else {
            int errorCode = result.getInt("error_code", 0);
            String errorMessage = result.getString("error_message");
            if (checker.listener != null) {
                checker.listener.onFailure(errorCode, errorMessage);
            }
            checker.bundle.putString("ti_s_result", "failure");
            checker.bundle.putInt("errcode", errorCode);
            new AthenaCust("sdk_start_auth_callback", 7710)
                    .trackCommon(checker.bundle, null)
                    .submit();
        }
    }
}
