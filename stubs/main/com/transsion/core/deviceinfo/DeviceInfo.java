/*
 * Stand-in for the device information library (com.transsion.core.deviceinfo), which is not served by
 * any registry. The device is not rebuilt: it reports no SIM operator and no advertising id.
 */
package com.transsion.core.deviceinfo;

public class DeviceInfo {

    public static String getSimOperator() {
        return "";
    }

    public static String getGAId() {
        return "";
    }
}
