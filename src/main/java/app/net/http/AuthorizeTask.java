/*
 * Runnable that sends one blocking GET to the base URL plus /oauth/authorize, with the given
 * headers and query parameters. It hands the outcome to the ResultCallback: the raw response text,
 * or a code and message.
 */
package app.net.http;

import app.sdk.error.ApiException;

import com.transsion.palmsdk.PalmConstants;

import java.util.Map;

public class AuthorizeTask implements Runnable {
    public final HttpClient client;
    public final Map<String, String> headers;
    public final Map<String, String> queryParams;
    public final ResultCallback<String> callback;

    public AuthorizeTask(HttpClient client, Map<String, String> headers, Map<String, String> queryParams, ResultCallback<String> callback) {
        this.client = client;
        this.headers = headers;
        this.queryParams = queryParams;
        this.callback = callback;
    }

    @Override
    public void run() {
        String response;
        try {
            // doGet does not follow redirects, so a redirect that carries an authorization code
            // comes back as a small JSON string with code and state, not as a page.
            response = client.doGet(
                    client.getBaseUrl() + "/oauth/authorize",
                    headers,
                    queryParams
            );
        } catch (Exception e) {
            // ApiException keeps the server or redirect code; any other failure is reported as
            // ERROR_NETWORK with its message.
            if (e instanceof ApiException) {
                ApiException apiEx = (ApiException) e;
                callback.onFailure(apiEx.code, apiEx.message);
            } else {
                callback.onFailure(PalmConstants.ERROR_NETWORK, e.getMessage());
            }
            return;
        }
        callback.onSuccess(response);
    }
}
