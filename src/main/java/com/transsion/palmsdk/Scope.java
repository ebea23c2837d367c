/*
 * Lists the scope strings for authorization requests. The fields are public static but not final,
 * so any code can reassign them at runtime.
 */
package com.transsion.palmsdk;

public class Scope {

    public static String ALL = "id.all";
    public static String INFO_BASIC = "id.info.basic";
    public static String INFO_ALL = "id.info.all";
    public static String INFO_WEBUI = "id.info.webui";
    public static String INFO_PHONE = "id.info.phone";
    public static String INFO_EMAIL = "id.info.email";
    public static String INFO_PROFILE = "id.info.profile";
    public static String TRADE_ADDR = "id.trade.addr";

}
