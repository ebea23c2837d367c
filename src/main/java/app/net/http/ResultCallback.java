/*
 * Receives either a typed result or a status code with error text.
 */
package app.net.http;

public interface ResultCallback<T>{
    void onSuccess(T response);
    void onFailure(int statusCode, String error);
}
