/*
 * Blocking HTTP client for the auth host, with an async wrapper. getBaseUrl picks a host from the
 * fixed server mode and passes it through getDomain. request runs on the shared executor and
 * chooses doGet when there is no form data, doPost otherwise. Both methods set up one
 * HttpURLConnection with a lazily built, shared SSL socket factory and send without following
 * redirects. A 200 returns the body, a 301/302/303 becomes code/state JSON or an ApiException, and
 * any other status becomes an ApiException built from the JSON error body.
 */
package app.net.http;

import app.sdk.error.ApiException;
import app.sdk.util.PalmHelper;
import app.sdk.util.SharedExecutor;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.gslb.GslbSdk;
import com.transsion.palmsdk.PalmConstants;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.json.JSONObject;

public class HttpClient {

    public static HttpClient instance;

    /**
     * Lazily creates the single shared instance; the second null check inside the lock stops two
     * threads that both saw null from each creating one.
     */
    public static HttpClient getInstance(){
        if(instance == null){
            synchronized (HttpClient.class){
                if(instance == null){
                    instance = new HttpClient();
                }
            }
        }
        return instance;
    }

    /**
     * Shared by every connection either method opens. It is built on the first HTTPS request and
     * stays null if createSslContext returns null; then later HTTPS requests try again, and
     * meanwhile connections keep their default factory.
     */
    public static SSLSocketFactory sslSocketFactory;
    public final int serverMode = PalmConstants.SERVER_MODE;
    /**
     * Recomputed on every call: the three named modes map to their hosts and any other mode keeps
     * the first URL. The chosen URL then goes through getDomain, and callers append paths such as
     * /oauth/authorize directly to the result.
     */
    public String getBaseUrl(){
        String baseUrl="https://auth.example";

        switch (serverMode){
            case PalmConstants.SERVER_DEV:
                baseUrl = "https://dev-auth.example";
                break;
            case PalmConstants.SERVER_TEST:
                baseUrl = "https://test-auth.example";
                break;
            case PalmConstants.SERVER_PRE:
                baseUrl = "https://pre-auth.example";
                break;
        }
        baseUrl = GslbSdk.getDomain(baseUrl, true);

        return baseUrl;
    }



    /**
     * Returns at once; the callback runs on the executor's thread and gets onSuccess or onFailure,
     * never both, because the catch block returns.
     */
    public void request(String path, Map<String, String> headers, Map<String, Object> formData, ResultCallback<String> callback) {
        SharedExecutor.getInstance().executor.execute(new Runnable() {
            @Override
            public void run() {

                String response;
                try {
                    // A null or empty map selects GET with no query parameters, so nothing from
                    // formData is sent; any entry selects POST with the map as a form body.
                    if(formData == null || formData.size() == 0) {
                        response = doGet(getBaseUrl()+path, headers, null);
                    }else {
                        response = doPost(getBaseUrl()+path, headers,formData);
                    }
                } catch(Exception e) {
                    // ApiException carries a server, redirect or token-timeout code; any other
                    // exception, such as an I/O error or a bad URL, is reported as ERROR_NETWORK
                    // with its message.
                    if(e instanceof ApiException){
                        ApiException exception = (ApiException) e;
                        callback.onFailure(exception.code,exception.message);
                    }else {
                        callback.onFailure(PalmConstants.ERROR_NETWORK,e.getMessage());
                    }
                    return;
                }
                callback.onSuccess(response);
            }
        });
    }

    /**
     * Returns the response text or throws: ApiException for redirects without a code and for
     * non-200 statuses, and the underlying exception for connection or I/O failures. The
     * connection is disconnected in finally on every path.
     */
    public final String doGet(String url, Map<String, String> headers, Map<String, String> queryParams) throws Exception {


        int responseCode=0;
        String responseText;
        HttpURLConnection httpURLConnection = null;

        try {
            // 拼接查询参数
            if (queryParams != null && queryParams.size() > 0) {
                // Parameters are added after '?', so url is expected to carry no query of its own.
                url = url + "?" + PalmHelper.buildQueryString(queryParams);
            }
            PalmHelper.logger.d("doGet url = " + url);
            // 获取连接对象
            URL mURL = new URL(url);
            httpURLConnection = (HttpURLConnection) mURL.openConnection();
            if(httpURLConnection instanceof HttpsURLConnection){
                if (sslSocketFactory == null) {
                    SSLContext sslContext = SslHelper.createSslContext();
                    if (sslContext != null) {
                        sslSocketFactory = sslContext.getSocketFactory();
                    }
                }
                if(sslSocketFactory!= null){
                    ((HttpsURLConnection) httpURLConnection).setSSLSocketFactory(sslSocketFactory);
                    ((HttpsURLConnection) httpURLConnection).setHostnameVerifier(SslHelper.hostnameVerifier);
                }
            }

            // 设置连接参数
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpURLConnection.setRequestProperty("accept", "*/*");
            // Redirects are not followed, so the 3xx Location header can be read below for the
            // authorization code instead of the client loading the redirect target.
            httpURLConnection.setInstanceFollowRedirects(false);

            //设置Header
            if (headers != null && headers.size() > 0) {
                for(Map.Entry<String,String> entry:headers.entrySet()){
                    // Entries with a null or empty key or value are skipped. setRequestProperty
                    // replaces earlier values, so these headers can override the Content-Type and
                    // accept set above.
                    if(!TextUtils.isEmpty(entry.getKey())){
                        if(TextUtils.isEmpty(entry.getValue())){
                            continue;
                        }
                        httpURLConnection.setRequestProperty(entry.getKey(),entry.getValue());
                    }
                }
            }
            httpURLConnection.setRequestMethod("GET");
            httpURLConnection.setReadTimeout(30000);
            httpURLConnection.setConnectTimeout(30000);
            httpURLConnection.setDoInput(true);
            // getResponseCode opens the connection and sends the request, so every setting must be
            // made before this line.
            responseCode = httpURLConnection.getResponseCode();
            PalmHelper.logger.d("doGet responseCode = "+responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) {
                // 获取返回的数据
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
                StringBuilder builder = new StringBuilder();
                String line;
                // readLine drops line terminators, so a multi-line body comes back joined without
                // newlines.
                while ((line = bufferedReader.readLine()) != null){
                    builder.append(line);
                }
                bufferedReader.close();
                inputStream.close();
                return builder.toString();
            }else if(responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER){
                // For 301, 302 and 303 the Location URL is parsed as a callback; a missing header
                // passes null to parseCallbackUrl.
                String returnUrl = httpURLConnection.getHeaderField("Location");
                Bundle bundle = PalmHelper.parseCallbackUrl(returnUrl);
                if(bundle == null){
                   throw new ApiException(PalmConstants.ERROR_HTTP_REQ,"unknown server error");
                }
                String code = bundle.getString("code", null);
                String state = bundle.getString("state", null);
                // A code in the redirect counts as success: the result is e.g.
                // {"code":"abc","state":"xyz"}. JSONObject.put with a null state drops that key,
                // giving {"code":"abc"}.
                if (code != null) {
                    return new JSONObject().put("code", code).put("state",state).toString();
                } else {
                    int statusCode = PalmConstants.ERROR_HTTP_REQ;
                    String errorCode = bundle.getString("errorCode");
                    // Only an errorCode starting with "400" replaces the default: "40012" becomes
                    // status 40012, while "500" or a missing errorCode keeps ERROR_HTTP_REQ.
                    if(errorCode != null && errorCode.startsWith("400")){
                        statusCode = Integer.parseInt(errorCode);
                    }
                    // error_description may be absent, so the exception message can be null.
                    String errorDescription = bundle.getString("error_description");
                    throw new ApiException(statusCode,errorDescription);
                }
            }else {
                // getInputStream throws for error statuses, so the body is read from errorStream
                // instead.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(errorStream(httpURLConnection), Charset.forName("UTF-8")));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null){
                    builder.append(line);
                }
                bufferedReader.close();
                responseText = builder.toString();
                PalmHelper.logger.d("doGet response = "+responseText);
                String errorMessage="unknown server error";
                try {
                    // A JSON "code" overrides the HTTP status, otherwise "status" does; e.g. HTTP
                    // 401 with {"code":1002,"message":"bad"} throws ApiException(1002, "bad"). A
                    // missing message gives an empty string. A non-JSON body, or one with neither
                    // key, keeps the HTTP status and "unknown server error".
                    JSONObject jsonObject = new JSONObject(responseText);
                    if(jsonObject.has("code")){
                        responseCode = jsonObject.optInt("code", responseCode);
                        errorMessage = jsonObject.optString("message");
                    }else if (jsonObject.has("status")){
                        responseCode = jsonObject.optInt("status", responseCode);
                        errorMessage = jsonObject.optString("message");
                    }
                }catch (Exception e){

                }
                // Checked after the JSON override, so a body code equal to ERROR_TOKEN_TIMEOUT
                // also gets the fixed message.
                if(responseCode == PalmConstants.ERROR_TOKEN_TIMEOUT){
                    errorMessage = "token expired";
                }
                throw new ApiException(responseCode,errorMessage);
            }
        }catch (Exception e){
            // Logging only: host lookup failures log their message, ApiException is not logged,
            // and anything else logs a stack trace. Every exception is rethrown unchanged.
            if(e instanceof UnknownHostException){
                PalmHelper.logger.e(e.getMessage());
            }else if(e instanceof ApiException){

            }else {
                PalmHelper.logger.e(Log.getStackTraceString(e));
            }
            throw e;
        }finally {
            if(httpURLConnection!=null){
                httpURLConnection.disconnect();
            }
        }
    }

    /**
     * Same connection setup as doGet, but sends paramsData as a form body; 200, redirect and error
     * handling match doGet.
     */
    public final String doPost(String url, Map<String,String> headers, Map<String, Object> paramsData)throws Exception {


        int responseCode=0;
        String responseText;
        HttpURLConnection httpURLConnection = null;

        try {
            PalmHelper.logger.d("doPost url = " + url);
            // 获取连接对象
            URL mURL = new URL(url);
            httpURLConnection = (HttpURLConnection) mURL.openConnection();
            if(httpURLConnection instanceof javax.net.ssl.HttpsURLConnection){
                if (sslSocketFactory == null) {
                    SSLContext sslContext = SslHelper.createSslContext();
                    if (sslContext != null) {
                        sslSocketFactory = sslContext.getSocketFactory();
                    }
                }
                if(sslSocketFactory!= null){
                    ((HttpsURLConnection) httpURLConnection).setSSLSocketFactory(sslSocketFactory);
                    ((HttpsURLConnection) httpURLConnection).setHostnameVerifier(SslHelper.hostnameVerifier);
                }
            }

            // 设置连接参数
            httpURLConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            httpURLConnection.setRequestProperty("accept", "*/*");
            httpURLConnection.setInstanceFollowRedirects(false);

            //设置Header
            if (headers != null && headers.size() > 0) {
                for(Map.Entry<String,String> entry:headers.entrySet()){
                    if(!TextUtils.isEmpty(entry.getKey())){
                        if(TextUtils.isEmpty(entry.getValue())){
                            continue;
                        }
                        httpURLConnection.setRequestProperty(entry.getKey(),entry.getValue());
                    }
                }
            }
            httpURLConnection.setRequestMethod("POST");// 设置以POST方式
            httpURLConnection.setReadTimeout(30000);
            httpURLConnection.setConnectTimeout(30000);
            httpURLConnection.setDoInput(true);
            httpURLConnection.setDoOutput(true);

            // 拼装参数
            StringBuilder stringBuilder = new StringBuilder();
            if (paramsData != null) // 如果参数不为空的话
            {
                // Entries are joined as key=value with '&' in the map's iteration order, using
                // each key's and value's string form. For example {a=1, b=x} gives "a=1&b=x", and
                // a null value is written as "null".
                for(Map.Entry<String,Object> entry:paramsData.entrySet()){
                    if(stringBuilder.length() == 0){
                        stringBuilder.append(entry.getKey()).append("=").append(entry.getValue());
                    }else{
                        stringBuilder.append("&").append(entry.getKey()).append("=").append(entry.getValue());
                    }
                }
            }
            PalmHelper.logger.d("doPost formData = "+stringBuilder.toString());
            //设置参数、post访问方式实际是流的方式将数据提交到服务器
            PrintWriter printWriter = new PrintWriter(httpURLConnection.getOutputStream());
            printWriter.write(stringBuilder.toString());// post的关键所在
            printWriter.flush();
            printWriter.close();
            responseCode = httpURLConnection.getResponseCode();
            PalmHelper.logger.d("doPost responseCode = "+responseCode);
            if (responseCode == HttpURLConnection.HTTP_OK) { // 判断返回码是否200，如果是，则请求成功
                // 获取返回的数据
                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("UTF-8")));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null){
                    builder.append(line);
                }
                bufferedReader.close();
                inputStream.close();
                return builder.toString();
            }else if(responseCode == HttpURLConnection.HTTP_MOVED_PERM || responseCode == HttpURLConnection.HTTP_MOVED_TEMP || responseCode == HttpURLConnection.HTTP_SEE_OTHER){
                String returnUrl = httpURLConnection.getHeaderField("Location");
                Bundle bundle = PalmHelper.parseCallbackUrl(returnUrl);
                if(bundle == null){
                   throw new ApiException(PalmConstants.ERROR_HTTP_REQ,"unknown server error");
                }
                String code = bundle.getString("code", null);
                String state = bundle.getString("state", null);
                if (code != null) {
                    return new JSONObject().put("code", code).put("state",state).toString();
                } else {
                    int statusCode = PalmConstants.ERROR_HTTP_REQ;
                    String errorCode = bundle.getString("errorCode");
                    if(errorCode != null && errorCode.startsWith("400")){
                        statusCode = Integer.parseInt(errorCode);
                    }
                    String errorDescription = bundle.getString("error_description");
                    throw new ApiException(statusCode,errorDescription);
                }
            }else {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(errorStream(httpURLConnection), Charset.forName("UTF-8")));
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = bufferedReader.readLine()) != null){
                    builder.append(line);
                }
                bufferedReader.close();
                responseText = builder.toString();
                PalmHelper.logger.d("doPost response = "+responseText);
                String errorMessage="unknown server error";
                try {
                    JSONObject jsonObject = new JSONObject(responseText);
                    if(jsonObject.has("code")){
                        responseCode = jsonObject.optInt("code", responseCode);
                        errorMessage = jsonObject.optString("message");
                    }else if (jsonObject.has("status")){
                        responseCode = jsonObject.optInt("status", responseCode);
                        errorMessage = jsonObject.optString("message");
                    }
                }catch (Exception e){

                }
                if(responseCode == PalmConstants.ERROR_TOKEN_TIMEOUT){
                    errorMessage = "token expired";
                }
                throw new ApiException(responseCode,errorMessage);
            }
        }catch (Exception e){
            if(e instanceof UnknownHostException){
                PalmHelper.logger.e(e.getMessage());
            }else if(e instanceof ApiException){

            }else {
                PalmHelper.logger.e(Log.getStackTraceString(e));
            }
            throw e;
        }finally {
            if(httpURLConnection!=null){
                httpURLConnection.disconnect();
            }
        }
    }

    /** 错误响应流，无响应体时getErrorStream为null，返回空流*/
    private static InputStream errorStream(HttpURLConnection connection) {
        InputStream errorStream = connection.getErrorStream();
        // An empty stream reads as an empty string, which fails JSON parsing, so the caller keeps
        // the HTTP status and default message.
        return errorStream != null ? errorStream : new ByteArrayInputStream(new byte[0]);
    }
}
