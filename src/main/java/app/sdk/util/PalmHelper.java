/*
 * Static helpers for the Palm account authorization flow: encoding and decoding URL parameters,
 * parsing the redirect URL that carries the result, comparing dotted version strings, making
 * random tokens, checking connectivity and gathering device details. buildAccountAuthIntent relies
 * on compareVersion to accept only apps whose palm_sdk_version metadata is at least 1.0.0.4.
 * collectDeviceInfo calls GoogleAdIdHelper for the advertising id. The only state the methods
 * share is the logger.
 */
package app.sdk.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.transsion.core.deviceinfo.DeviceInfo;
import com.transsion.core.log.ObjectLogUtils;

import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.security.SecureRandom;

import org.json.JSONObject;

/**Palm相关工具类*/
public class PalmHelper {
    /**
     * Every method logs through this instance; setLogSwitch(false) turns output off, so the
     * logger.e and logger.d calls print nothing while that switch stays off.
     */
    public static ObjectLogUtils logger = new ObjectLogUtils.Builder().setGlobalTag("PalmSDK").setLogHeadSwitch(true).setLogSwitch(false).setBorderSwitch(false).create();

    /** 构建URL参数*/
    public static String buildQueryString(Map<String, ?> params) {

        StringBuilder queryBuilder = new StringBuilder();

        try {
            // Entries are joined with & in the map's iteration order, with each key and value
            // URL-encoded as UTF-8; {a=1, b=x y} iterated in that order gives a=1&b=x+y. A null
            // value throws inside the loop, and the exception is logged and the string built so
            // far is returned.
            for(Map.Entry<String, ?> item : params.entrySet()){
                if(queryBuilder.length() > 0){
                    queryBuilder.append("&");
                }

                queryBuilder.append(String.format("%s=%s",
                        URLEncoder.encode(item.getKey(), "UTF-8"),
                        URLEncoder.encode(item.getValue().toString(), "UTF-8") ));
            }
        }catch (Exception e){
            logger.e(Log.getStackTraceString(e));
        }

        return queryBuilder.toString();
    }

    /** 提取入参参数*/
    public static Bundle parseCallbackUrl(String url){
        //https://redirectUri/#access_token=xxxx&token_type=Bearer&expires_in=xx&refresh_token=xxxx
        //https://redirectUri/?error=invalid_scope&errorDescription=xxxxx
        //https://redirectUri/?code=xxxx&state=xx
        int startIndex = url.indexOf('?');
        if(startIndex > 0){
            String queryString = url.substring(startIndex+1);
            if(queryString.startsWith("code=") || queryString.contains("&code=")){
                return parseQueryToBundle(queryString);
            }else if(queryString.startsWith("error=") || queryString.contains("&error=")){
                return parseQueryToBundle(queryString);
            }

            return null;
        }

        // Reached only when there is no '?' past index 0. The fragment must hold access_token= or
        // error= at the start of a pair, otherwise the result is null.
        startIndex = url.indexOf('#');
        if(startIndex > 0){
            String queryString = url.substring(startIndex+1);
            if(queryString.startsWith("access_token=") || queryString.contains("&access_token=")){
                return parseQueryToBundle(queryString);
            }else if(queryString.startsWith("error=") || queryString.contains("&error=")){
                return parseQueryToBundle(queryString);
            }
        }

        return null;
    }

    /** 解析URL参数*/
    public static Bundle parseQueryToBundle(String query) {
        Bundle bundle = new Bundle();

        if(query != null){
            String[] urlParams = query.split("&");
            for (int i = 0; i < urlParams.length; i++) {
                String p = urlParams[i];
                // Each pair is split on every '='. So a=b=c gives three parts and is stored with
                // an empty value, key= gives one part and an empty value, and a lone = gives no
                // parts and is skipped.
                String[] splitP = p.split("=");
                if (splitP.length == 0) {
                    continue;
                }
                String key;
                try {
                    key = URLDecoder.decode(splitP[0], "UTF-8");
                    // Empty keys, as in =x or the empty piece between &&, are dropped. A repeated
                    // key keeps its last value because putString overwrites.
                    if (!TextUtils.isEmpty(key)) {
                        String val = "";
                        if (splitP.length == 2) {
                            val = URLDecoder.decode(splitP[1], "UTF-8");
                        }
                        bundle.putString(key, val);
                    }
                }
                catch (Exception e) {
                    // A decoding failure such as a malformed % escape loses only this pair; the
                    // loop goes on with the next one.
                    logger.e(Log.getStackTraceString(e));
                }
            }
        }

        return bundle;
    }

    /** 按数字逐段比较版本号，如 1.0.10 大于 1.0.2*/
    public static int compareVersion(String version, String other) {
        String[] parts = version.split("\\.");
        String[] otherParts = other.split("\\.");
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            // 每段取开头的数字，没有数字时为0
            int part = i < parts.length ? Integer.parseInt("0" + parts[i].replaceAll("\\D.*", "")) : 0;
            int otherPart = i < otherParts.length ? Integer.parseInt("0" + otherParts[i].replaceAll("\\D.*", "")) : 0;
            // The first differing part decides: 1.0.10 against 1.0.2 stops at 10 versus 2 and
            // returns 1. The prefixed "0" keeps parseInt from receiving an empty string, so an
            // empty version or a part like beta counts as 0.
            if (part != otherPart) {
                return Integer.compare(part, otherPart);
            }
        }
        return 0;
    }

    /**字符串随机数*/
    public static String randomAlphanumeric(int count) {
        String chars = "0123456789abcdefghijklmnopqrstuvwxyz";
        SecureRandom rand = new SecureRandom();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            // nextInt(36) picks a uniform index into the 36 characters, digits then lowercase
            // letters; a count of zero or less gives an empty string.
            sb.append(chars.charAt(rand.nextInt(36)));
        }

        return sb.toString();
    }

    /**网络请求状态*/
    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        } else {
            try {
                // On API 23 and later the active network counts as available if it has a Wi-Fi,
                // cellular, Ethernet or VPN transport. A missing network or capabilities object
                // falls through to false.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Network network = cm.getActiveNetwork();
                    if (network != null) {
                        NetworkCapabilities nc = cm.getNetworkCapabilities(network);
                        if (nc != null) {
                            return nc.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                                    || nc.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                                    || nc.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                                    || nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
                        }
                    }
                } else {
                    // Older releases use the NetworkInfo path and report its connected state.
                    NetworkInfo networkInfo = cm.getActiveNetworkInfo();
                    if (networkInfo == null) {
                        return false;
                    } else {
                        return networkInfo.isConnected();
                    }
                }
            } catch (Exception error) {
                // Any exception, such as a SecurityException when the network-state permission is
                // missing, is printed and the method returns false.
                error.printStackTrace();
            }

            return false;
        }
    }

    /** 获取设备信息*/
    public static Map<String, Object> collectDeviceInfo(Context context){
        Map<String, Object> deviceInfoMap = new HashMap<>();

        String simOperator = DeviceInfo.getSimOperator();
        // The first three characters of the SIM operator string are stored as the mobile country
        // code; an empty or shorter string gives an empty mcc.
        String mcc = TextUtils.isEmpty(simOperator) || simOperator.length() < 3 ?
                "" :
                simOperator.substring(0, 3);
        deviceInfoMap.put("mcc", mcc);//移动国家代码MCC

        String osVersion = "";
        try {
            // SystemProperties is not in the public SDK, so it is reached by reflection.
            // ro.tranos.version is read first and ro.os_product.version only when that is empty.
            // Any reflection failure leaves osVersion empty.
            Class<?> clazz = Class.forName("android.os.SystemProperties");
            Method method = clazz.getMethod("get", new Class[]{String.class, String.class});

            osVersion = (String) method.invoke(null, "ro.tranos.version", "");
            if(TextUtils.isEmpty(osVersion)){
                osVersion = (String) method.invoke(null, "ro.os_product.version", "");
            }
        }catch (Exception e){
            e.printStackTrace();
            osVersion = "";
        }
        deviceInfoMap.put("osVersion",osVersion);//手机系统版本
        deviceInfoMap.put("buildNumber",Build.DISPLAY);//手机版本号
        deviceInfoMap.put("androidVersion",Build.VERSION.RELEASE);//系统版本

        deviceInfoMap.put("brand",Build.BRAND);//品牌
        deviceInfoMap.put("language", Locale.getDefault().getLanguage());//语言

        String appVersion = "";
        try{
            // A lookup failure leaves appVersion empty instead of aborting the whole collection.
            appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        }catch (Exception e){
            e.printStackTrace();
        }
        deviceInfoMap.put("appVersion", appVersion);//App版本号

        try{
            // fetchAdInfo throws on the main thread, so a call from there always yields a map
            // without a gaid key. On other threads this step may block for up to 10 seconds while
            // the service binds.
            GoogleAdIdHelper.AdInfo adInfo = GoogleAdIdHelper.fetchAdInfo(context);
            deviceInfoMap.put("gaid", adInfo.advertisingId);//GAID
        }catch (Exception e){
            // GAID is optional; leave it out when unavailable
        }

        return deviceInfoMap;
    }

    /**构建Palm验证意图实例*/
    public static Intent buildAccountAuthIntent(Context context, boolean skipHost){
        // Candidates are tried in a fixed order: the tech.palm.id app, then apps cached in
        // palm_config, then the host named in global settings. Each must declare palm_sdk_version
        // metadata of at least 1.0.0.4. The first two stages set host_mode false, the host stage
        // sets it true, and null means no candidate qualified.
        Intent intent = new Intent("intent.action.PALM_ACCOUNT_AUTH");

        PackageManager pm = context.getPackageManager();
        //查找Palm的Host端点
        try{
            ApplicationInfo applicationInfo = pm.getApplicationInfo("tech.palm.id", PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            // A missing palm_sdk_version reads as an empty string, which compareVersion treats as
            // 0 and rejects. An absent app throws NameNotFoundException into the catch, and the
            // search moves to the cache.
            if(bundle != null && compareVersion(bundle.getString("palm_sdk_version",""), "1.0.0.4") >= 0){
                intent.setPackage("tech.palm.id");
                intent.putExtra("host_mode", false);
                return intent;
            }
        }catch (Exception e){
            // not installed; try other candidates
        }

        //从本地缓存中查看是否存在合适的
        try{
            SharedPreferences preferences = context.getSharedPreferences("palm_config", Context.MODE_PRIVATE);

            // The cached value is a JSON object whose keys are package names and whose values are
            // ignored. Packages are tried in the object's key order, and the first installed one
            // with a new enough SDK wins.
            String assocAppListStr = preferences.getString("palm_app_array", null);
            if(assocAppListStr != null && assocAppListStr.length() > 0){
                JSONObject assocAppList = new JSONObject(assocAppListStr);
                Iterator<String> keys = assocAppList.keys();
                while (keys.hasNext()){
                    String packageName = keys.next();
                    try{
                        ApplicationInfo applicationInfo = pm.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
                        Bundle bundle = applicationInfo.metaData;
                        if(bundle == null){
                            continue;
                        }

                        String palmSdkVersion = bundle.getString("palm_sdk_version","");
                        if(compareVersion(palmSdkVersion, "1.0.0.4") < 0){
                            continue;
                        }

                        intent.setPackage(packageName);
                        intent.putExtra("host_mode", false);
                        return intent;
                    }catch (Exception e){
                        // package not installed; check the next one
                    }
                }
            }
        }catch (Exception e){
            // unreadable cache; fall through to host lookup
        }

        //从预授权设置中拿host (没有或者设置为自己跳过本地的host模式)
        if(skipHost){
            return null;
        }

        String hostPackage;
        try{
            hostPackage = Settings.Global.getString(context.getContentResolver(), "host_palm_app");
            logger.d("hostPalmApp = " + hostPackage);
            if(TextUtils.isEmpty(hostPackage)){
                return null;
            }

            // A host equal to the calling app is rejected, so the app never receives an intent
            // aimed at itself.
            if(TextUtils.equals(hostPackage, context.getPackageName())){
                return null;
            }
        }catch (Exception e){
            logger.e(Log.getStackTraceString(e));

            return null;
        }

        //校验host的sdk版本
        try{
            ApplicationInfo applicationInfo = pm.getApplicationInfo(hostPackage, PackageManager.GET_META_DATA);
            Bundle bundle = applicationInfo.metaData;
            if(bundle == null){
                return null;
            }

            String palmSdkVersion = bundle.getString("palm_sdk_version","");
            if(compareVersion(palmSdkVersion, "1.0.0.4") < 0){
                return null;
            }

            intent.setPackage(hostPackage);
            intent.putExtra("host_mode", true);

            return intent;
        }catch (Exception e){
            // host package not installed
        }

        return null;
    }
}
