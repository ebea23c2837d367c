/*
 * Runnable that fetches a token with a blocking GET to /client/token, sending no extra headers. It
 * wraps the response text in a PalmTokenInfo for the callback, and failures reach onFailure as in
 * request.
 */
package app.net.http;

import app.sdk.error.ApiException;

import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.data.PalmTokenInfo;

import java.util.Map;

public class TokenTask implements Runnable {
    public final HttpClient client;
    public final Map<String, String> formData;
    public final ResultCallback<PalmTokenInfo> callback;

    public TokenTask(HttpClient client, Map<String, String> formData, ResultCallback<PalmTokenInfo> callback) {
        this.client = client;
        this.formData = formData;
        this.callback = callback;
    }

    @Override
    public void run() {
        String response;
        try {
            // Despite the field name, formData travels in the URL query string that doGet builds.
            response = client.doGet(
                    client.getBaseUrl() + "/client/token",
                    null,
                    formData
            );
        } catch (Exception e) {
            if (e instanceof ApiException) {
                ApiException apiEx = (ApiException) e;
                callback.onFailure(apiEx.code, apiEx.message);
            } else {
                callback.onFailure(PalmConstants.ERROR_NETWORK, e.getMessage());
            }
            return;
        }
        // The early return above means this runs only when doGet returned a body.
        callback.onSuccess(new PalmTokenInfo(response));
    }


}
