/*
 * Provides HTTPS defaults: the platform hostname verifier and a TLS context. The context's null
 * key managers, trust managers and random source fall back to the installed providers.
 */
package app.net.http;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class SslHelper {

    /** the platform's default host check */
    public static final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    /** TLS with the platform's default trust */
    public static SSLContext createSslContext() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            return sslContext;
        } catch (Exception e) {
            // Any failure to get or set up TLS gives null, so callers must check the result before
            // use.
            return null;
        }
    }
}
