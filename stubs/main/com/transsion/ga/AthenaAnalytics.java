/*
 * Stand-in for the Athena analytics SDK (com.transsion.ga), which is not served by any registry.
 * Analytics is an outside service: nothing is started, and there is no analytics id.
 */
package com.transsion.ga;

import android.content.Context;

public class AthenaAnalytics {

    public static void init(Context context, String channel, int appId, boolean isTest) {
    }

    public static String getAppVAID(Context context) {
        return "";
    }
}
