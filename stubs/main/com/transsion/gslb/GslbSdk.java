/*
 * Stand-in for the GSLB domain balancing SDK (com.transsion.gslb), which is not served by any registry.
 * It hands each URL back as it is, unless the Java system property "gslb.map.<url>" names another base URL
 * for it: that setting points the SDK's server at another host, such as a server on this machine.
 */
package com.transsion.gslb;

import android.content.Context;

public class GslbSdk {

    public static void init(Context context, String[] domains, Object listener) {
    }

    public static String getDomain(String url, boolean useCache) {
        return System.getProperty("gslb.map." + url, url);
    }
}
