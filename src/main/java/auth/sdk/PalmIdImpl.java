/*
 * Implements the account SDK entry point: the constructor stores the application context and auth
 * parameters, then initSdk decides whether the current process is the configured main process and
 * whether the in-app login UI classes are on the classpath. In the main process, init hands key
 * setup, token refresh, a profile check against the OS account app, an init event and a once-a-day
 * cloud config fetch to a shared executor, then registers broadcast receivers; other processes
 * only set the server mode. Queries such as token, profile and login status read XNManager
 * directly in the main process and otherwise query a content provider at PalmAccProvider's
 * authority. Most public methods first submit an analytics event, then check arguments and network
 * and report failures through the caller's listener.
 */
package auth.sdk;

import app.sdk.auth.AuthConnection;
import app.sdk.auth.PalmIdChangeReceiver;
import app.sdk.auth.StatusConnection;
import app.sdk.auth.SyncReceiver;
import app.sdk.auth.TokenRefresher;
import app.net.http.HttpClient;
import app.net.http.ResultCallback;
import app.sdk.prefs.AccountPrefs;
import app.sdk.util.PalmHelper;
import app.sdk.util.SharedExecutor;

import static app.sdk.util.PalmHelper.logger;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.UserManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.transsion.athenacust.AthenaCust;
import com.transsion.ga.AthenaAnalytics;
import com.transsion.gslb.GslbSdk;
import com.transsion.palmsdk.PalmAuthParam;
import com.transsion.palmsdk.PalmConstants;
import com.transsion.palmsdk.PalmID;
import com.transsion.palmsdk.account.PalmAccProvider;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.data.PalmAuthResult;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PalmIdImpl extends PalmID {
    /**
     * Created and registered only in the main process by initSdk, so it stays null elsewhere;
     * logout parks its listener here and is reached only after its main-process check has passed.
     */
    public PalmIdChangeReceiver loginReceiver;
    /**
     * The application context rather than the caller's context, so long-lived receivers,
     * connections and provider queries do not hold on to an activity.
     */
    public final Context appContext;
    /**
     * Shared with the receivers and connections built here; the auth service only gets the copy
     * put into its bundle.
     */
    public final PalmAuthParam authParam;
    /**
     * Set only when the login activity class loads (and, in the main process, the initializer
     * class too); chooses between starting in-app activities and pointing at the external account
     * app.
     */
    public boolean fullSdk = false;
    /**
     * True when no app process is configured or the current process name equals it; decides
     * between direct XNManager access and content provider queries, and whether receivers and
     * background init run at all.
     */
    public boolean mainProcess = false;

    /**
     * authParam.setupApp runs before initSdk, which then reads the app process, server mode, app
     * id and binding flags from the same authParam.
     */
    public PalmIdImpl(Context context, PalmAuthParam authParam) {
        this.appContext = context.getApplicationContext();
        this.authParam = authParam;
        authParam.setupApp(context);
        initSdk(appContext);
    }

    /**
     * Puts a copy of the auth parameters under "auth_param" and targets an action inside the app's
     * own package, then tries to bind up to two times; a thrown exception counts as a failed
     * attempt, and the loop stops at the first successful bind.
     */
    public static void startAuthService(PalmIdImpl palmId, IPalmAuthListener listener) {
        Bundle bundle = new Bundle();
        bundle.putParcelable("auth_param", palmId.authParam.copy());
        Intent intent = new Intent("intent.action.PALM_ACCOUNT_AUTH");
        intent.setPackage(palmId.appContext.getPackageName());
        // try to bind the auth service up to two times
        for (int i = 0; i < 2; i++) {
            // A fresh connection is built for each attempt, so the second try does not reuse the
            // object that failed to bind.
            AuthConnection connection = new AuthConnection(palmId.appContext, intent, bundle, listener, palmId.mainProcess);
            boolean bound;
            try {
                // BIND_AUTO_CREATE starts the service if it is not already running; bindService
                // returns false when no matching service could be bound.
                bound = connection.context.bindService(connection.intent, connection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                logger.e(Log.getStackTraceString(e));
                bound = false;
            }
            if (bound) {
                break;
            }
        }
    }

    /**
     * Called once from the constructor, so mainProcess and fullSdk hold their final values once
     * the constructor returns; the main-process background work may still be running at that
     * point.
     */
    public final void initSdk(final Context context) {
        // Initialises the analytics library before any analytics event built later in this class
        // is submitted.
        AthenaAnalytics.init(context, "", 7710, false);

        String[] gslbList = {
                "account.service.example",
                "auth-account.service.example",
                "api-cloud.service.example"
        };
        GslbSdk.init(context, gslbList, null);

        String appProcess = authParam.getAppProcess();
        // With no app process configured every process counts as main, so a multi-process app that
        // leaves it empty runs receivers and background init in each process.
        if (TextUtils.isEmpty(appProcess)) {
            mainProcess = true;
        } else {
            String currentProcess = null;
            try {
                // From Android P the process name is read directly; older versions scan the
                // running processes for this pid, and that list may come back null, which leaves
                // the name unset.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    currentProcess = Application.getProcessName();
                } else {
                    int myPid = android.os.Process.myPid();
                    List<ActivityManager.RunningAppProcessInfo> processes =
                            ((ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE))
                                    .getRunningAppProcesses();
                    if (processes != null) {
                        for (ActivityManager.RunningAppProcessInfo info : processes) {
                            if (info.pid == myPid) {
                                currentProcess = info.processName;
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // the main process is named after the package by default
            if (TextUtils.isEmpty(currentProcess)) {
                currentProcess = appContext.getPackageName();
            }
            // Worked case: appProcess "com.example.app" with current process
            // "com.example.app:remote" gives false; if the name could not be found, the package
            // name is used, so the default main process matches.
            mainProcess = TextUtils.equals(appProcess, currentProcess);
        }

        // Any failure to load a class leaves fullSdk false; in the main process both classes must
        // load, in other processes only the login activity.
        try {
            if (mainProcess) {
                Class.forName("com.transsion.xuanniao.account.api.PalmInitialize");
            }
            Class.forName("com.transsion.xuanniao.account.login.view.LoginActivity");
            fullSdk = true;
        } catch (Exception ignore) {}

        // In the main process the network and provider work runs on the shared executor so the
        // constructor returns without waiting, while receiver registration below happens on the
        // calling thread.
        if (mainProcess) {
            SharedExecutor.getInstance().executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The server mode is set first inside the task, so enableLiteMode and applyKey
                    // below already run with it.
                    PalmConstants.SERVER_MODE = authParam.getServerMode();
                    // Without the in-app UI classes the manager is switched to lite mode with the
                    // same auth parameters.
                    if (!fullSdk) {
                        XNManager.getInstance().enableLiteMode(authParam);
                    }
                    XNManager.getInstance().applyKey(appContext, authParam.getAppid(), authParam.getServerMode());

                    // Token refresh is started with no listener before the logged-in state is read
                    // for the rest of this task.
                    TokenRefresher.getInstance(appContext).refreshIfNeeded(null, true);
                    boolean loggedIn = XNManager.getInstance().isLogged(appContext);

                    // The profile check runs only when logged in and when binding to the OS
                    // account was requested.
                    if (loggedIn && authParam.isBindTransID()) {
                        AccountPrefs accountPrefs = AccountPrefs.getInstance(context);
                        String linkedPkg = accountPrefs.prefs.getString("linked_pkg", "");
                        Intent intent = PalmHelper.buildAccountAuthIntent(context, true);
                        logger.d("palm id intent = " + intent + " linkedPkg = " + linkedPkg);
                        // The status connection is bound only when the package chosen for the
                        // account intent equals the package stored under "linked_pkg"; a null
                        // intent skips the whole block.
                        if (intent != null && TextUtils.equals(intent.getPackage(), linkedPkg)) {
                            StatusConnection connection = new StatusConnection(
                                    context, intent, authParam, null);
                            connection.isFromLogin = true;
                            connection.bind();

                            // Each of the two known account app packages has its own hash_info
                            // provider; any other package leaves the cursor null and skips the
                            // comparison.
                            String hashCode = null;
                            Cursor cursor = null;
                            try {
                                if ("tech.palm.id".equals(linkedPkg)) {
                                    cursor = appContext.getContentResolver().query(
                                            Uri.parse("content://com.palm.id.account.AccountProvider/hash_info"),
                                            null, null, null, null);
                                } else if ("com.rlk.mi".equals(linkedPkg)) {
                                    cursor = appContext.getContentResolver().query(
                                            Uri.parse("content://com.palm.id.old.account.AccountProvider/hash_info"),
                                            null, null, null, null);
                                }
                                // Only the first row's column 0 is read, as the OS side's hash
                                // string.
                                if (cursor != null && cursor.moveToNext()) {
                                    Profile oldProfile = getProfile();
                                    if (oldProfile != null) {
                                        String osHashCode = cursor.getString(0);
                                        // The local hash is the decimal string of String.hashCode
                                        // over avatarUrl, nickname and username joined; for
                                        // example "a", "b", "c" join to "abc", whose hashCode
                                        // 96354 gives "96354". Null fields join as the text
                                        // "null".
                                        hashCode = oldProfile.avatarUrl
                                                + oldProfile.nickname
                                                + oldProfile.username;
                                        hashCode = hashCode.hashCode() + "";
                                        logger.d("osHashCode = " + osHashCode + ", hashCode = " + hashCode);
                                        // reload the account info when the OS account differs from the cached profile
                                        if (!TextUtils.equals(osHashCode, hashCode)) {
                                            XNManager.getInstance().getAccountInfo(appContext, true);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Provider failures are only logged, so a missing or failing
                                // account app never breaks init.
                                logger.d(Log.getStackTraceString(e));
                            } finally {
                                // The finally block closes the cursor on every path, including
                                // after an exception.
                                if (cursor != null) {
                                    cursor.close();
                                }
                            }
                        }
                    }

                    // The init event carries the app id and whether an account was logged in when
                    // checked above.
                    Bundle info = new Bundle();
                    info.putString("appid", authParam.getAppid());
                    info.putString("version", "2.0.0.21_tpms");
                    info.putBoolean("isLogged", loggedIn);
                    new AthenaCust("sdk_init", 7710)
                            .trackCommon(info, null)
                            .submit();

                    // refresh the cloud config at most once a day
                    String palmApp = null;
                    try {
                        Context ctx = appContext;
                        // Before the user first unlocks the device on Android N and later,
                        // credential-protected storage cannot be read, so the config is read from
                        // device-protected storage; that is a separate file from the one used
                        // after unlock.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            UserManager userManager = (UserManager) ctx.getSystemService(Context.USER_SERVICE);
                            if (!userManager.isUserUnlocked()) {
                                ctx = appContext.createDeviceProtectedStorageContext();
                            }
                        }
                        SharedPreferences sp = ctx.getSharedPreferences("palm_config", Context.MODE_PRIVATE);
                        String tempPalmApp = sp.getString("palm_app_array", null);
                        long updateTime = sp.getLong("palm_update_time", 0);
                        long interval = PalmConstants.ONE_DAY;
                        // A refresh happens when nothing is stored or more than ONE_DAY has passed
                        // in either direction; a stored time of 0 (never written) always triggers
                        // it, and Math.abs also triggers it after the clock moves back by more
                        // than a day.
                        if (tempPalmApp == null || Math.abs(System.currentTimeMillis() - updateTime) > interval) {
                            // Offline nothing is fetched and no time is written, so the next init
                            // tries again.
                            if (PalmHelper.isNetworkAvailable(appContext)) {
                                Map<String, Object> map = PalmHelper.collectDeviceInfo(appContext);
                                Map<String, String> headers = new HashMap<>();
                                headers.put("Client-ID", "palmid");
                                HttpClient httpClient = HttpClient.getInstance();
                                String result = null;
                                try {
                                    String url = httpClient.getBaseUrl() + "/app/cloud/config";
                                    // The POST body is the collected device info map; any
                                    // exception leaves result null and skips parsing.
                                    result = httpClient.doPost(url, headers, map);
                                } catch (Exception e) {
                                    logger.e(Log.getStackTraceString(e));
                                }
                                if (result != null) {
                                    try {
                                        JSONObject resultJson = new JSONObject(result);
                                        // A missing "cloudClientConfigs" array throws before
                                        // apply, so nothing is saved; otherwise the raw response
                                        // is always saved, but the time stamp and config map only
                                        // when an entry has type TYPE_PALM_ID.
                                        JSONArray jsonArray = resultJson.getJSONArray("cloudClientConfigs");
                                        SharedPreferences.Editor editor = sp.edit();
                                        editor.putString("cloudClientConfigs", result);
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            JSONObject jsonObject = jsonArray.getJSONObject(i);
                                            int type = jsonObject.getInt("type");
                                            if (type == PalmConstants.TYPE_PALM_ID) {
                                                JSONObject configJson = jsonObject.getJSONObject("configMap");
                                                palmApp = configJson.toString();
                                                editor.putString("palm_app_array", palmApp)
                                                        .putLong("palm_update_time", System.currentTimeMillis());
                                                // Only the first matching entry is stored; later
                                                // entries of the same type are ignored.
                                                break;
                                            }
                                        }
                                        // apply writes in the background, so a read right after
                                        // may still see the old values in another process.
                                        editor.apply();
                                    } catch (Exception e) {
                                        logger.e(Log.getStackTraceString(e));
                                    }
                                }
                            }
                        }
                    } catch (Exception ignore) {
                        // the config refresh is best effort
                    }
                }
            });

            // The same receiver gets PALM_ID_CHANGE from system broadcasts (unless ignorePalmApp
            // is set) and both actions from in-process local broadcasts.
            loginReceiver = new PalmIdChangeReceiver(authParam);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("intent.action.PALM_ID_CHANGE");
            if (!authParam.ignorePalmApp()) {
                appContext.registerReceiver(loginReceiver, intentFilter);
            }
            // SILENT_LOGOUT is added after the system registration and before the local one.
            intentFilter.addAction("intent.action.SILENT_LOGOUT");
            LocalBroadcastManager.getInstance(appContext).registerReceiver(loginReceiver, intentFilter);

            // A new filter object is used so the SyncReceiver registration does not pick up the
            // login actions; ACTION_TIME_TICK fires every minute and is only delivered to
            // receivers registered at runtime, as here.
            intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_TIME_TICK);
            intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            appContext.registerReceiver(new SyncReceiver(), intentFilter);
        } else {
            // Non-main processes set the server mode synchronously and register no receivers.
            PalmConstants.SERVER_MODE = authParam.getServerMode();
        }
        logger.d("initSDK isFullSDK = " + fullSdk + ", version = " + "2.0.0.21_tpms");
    }

    /**
     * Same flow as the silentMode overload with silentMode false: event, network check, an
     * immediate result when already logged in, otherwise a SilentAuthStarter on the shared
     * executor.
     */
    @Override
    public void authorize(Context context, IPalmAuthListener listener) {
        Bundle sourceInfo = new Bundle();
        sourceInfo.putString("appid", authParam.getAppid());
        sourceInfo.putString("version", "2.0.0.21_tpms");
        // The screen name is recorded only when the caller passes an Activity; other contexts
        // leave "ti_s_source" unset.
        if (context instanceof Activity) {
            sourceInfo.putString("ti_s_source", context.getClass().getSimpleName());
        }
        new AthenaCust("sdk_start_auth", 7710)
                .trackCommon(sourceInfo, null)
                .submit();

        // Every result of this call, including the offline failure below, goes through the
        // redirecting wrapper rather than straight to the caller's listener.
        RedirectAuthListener authListener = new RedirectAuthListener(this, listener);
        if (!PalmHelper.isNetworkAvailable(appContext)) {
            // The failure is delivered synchronously on the calling thread, before the callback
            // event is submitted.
            authListener.onFailure(PalmConstants.ERROR_NETWORK, "network unavailable");
            sourceInfo.putString("ti_s_result", "failure");
            sourceInfo.putInt("errcode", PalmConstants.ERROR_NETWORK);
            new AthenaCust("sdk_start_auth_callback", 7710)
                    .trackCommon(sourceInfo, null)
                    .submit();
        } else {
            // When already logged in the current token and profile are returned on the calling
            // thread with no network request; in a non-main process isLoggedIn reads the status
            // provider.
            if (isLoggedIn()) {
                String token = XNManager.getInstance().getToken(appContext);
                String profile = XNManager.getInstance().getAccountInfo(appContext);
                PalmAuthResult result = new PalmAuthResult(token, profile);
                authListener.onSuccess(result);
                logger.d("palm id is already logged in");
            } else {
                // The key is applied again before the background starter runs, but only in the
                // main process.
                if (mainProcess) {
                    XNManager.getInstance().applyKey(appContext, authParam.getAppid(), authParam.getServerMode());
                }
                SharedExecutor.getInstance().executor.execute(new SilentAuthStarter(this, authListener, sourceInfo, false));
            }
        }
    }

    @Override
    public void authorize(Context context, boolean silentMode, IPalmAuthListener listener) {
        Bundle sourceInfo = new Bundle();
        sourceInfo.putString("appid", authParam.getAppid());
        sourceInfo.putString("version", "2.0.0.21_tpms");
        if (context instanceof Activity) {
            sourceInfo.putString("ti_s_source", context.getClass().getSimpleName());
        }
        new AthenaCust("sdk_start_auth", 7710)
                .trackCommon(sourceInfo, null)
                .submit();

        RedirectAuthListener authListener = new RedirectAuthListener(this, listener);
        if (!PalmHelper.isNetworkAvailable(appContext)) {
            authListener.onFailure(PalmConstants.ERROR_NETWORK, "network unavailable");
            sourceInfo.putString("ti_s_result", "failure");
            sourceInfo.putInt("errcode", PalmConstants.ERROR_NETWORK);
            new AthenaCust("sdk_start_auth_callback", 7710)
                    .trackCommon(sourceInfo, null)
                    .submit();
        } else {
            if (isLoggedIn()) {
                String token = XNManager.getInstance().getToken(appContext);
                String profile = XNManager.getInstance().getAccountInfo(appContext);
                PalmAuthResult result = new PalmAuthResult(token, profile);
                authListener.onSuccess(result);
                logger.d("palm id is already logged in");
            } else {
                if (mainProcess) {
                    XNManager.getInstance().applyKey(appContext, authParam.getAppid(), authParam.getServerMode());
                }
                SharedExecutor.getInstance().executor.execute(new SilentAuthStarter(this, authListener, sourceInfo, silentMode));
            }
        }
    }

    @Deprecated
    @Override
    public void authorize(PalmAuthParam authParam, IPalmAuthListener listener) {
        Bundle sourceInfo = new Bundle();
        sourceInfo.putString("appid", this.authParam.getAppid());
        sourceInfo.putString("appid_v", authParam.getAppid());
        sourceInfo.putString("version", "2.0.0.21_tpms");
        new AthenaCust("sdk_start_auth", 7710)
                .trackCommon(sourceInfo, null)
                .submit();

        if (!PalmHelper.isNetworkAvailable(appContext)) {
            if (listener != null) {
                listener.onFailure(PalmConstants.ERROR_NETWORK, "network unavailable");
            }
            sourceInfo.putString("ti_s_result", "failure");
            sourceInfo.putInt("errcode", PalmConstants.ERROR_NETWORK);
            new AthenaCust("sdk_start_auth_callback", 7710)
                    .trackCommon(sourceInfo, null)
                    .submit();
            return;
        }
        SharedExecutor.getInstance().executor.execute(new SilentLoginChecker(this, authParam, listener, sourceInfo));
    }

    @Deprecated
    @Override
    public void listenPalmAppStatus(final IPalmStatusListener listener) {
        if (!mainProcess) {
            logger.d("only allow main process to listen PalmID status");
            return;
        }

        final Bundle sourceInfo = new Bundle();
        sourceInfo.putString("appid", authParam.getAppid());
        sourceInfo.putString("version", "2.0.0.21_tpms");
        new AthenaCust("sdk_listen", 7710)
                .trackCommon(sourceInfo, null)
                .submit();

        Intent intent;
        // With ignorePalmApp set, or when no account app intent can be built, the method ends
        // after logging without calling the listener.
        if (authParam.ignorePalmApp()) {
            intent = null;
        } else {
            intent = PalmHelper.buildAccountAuthIntent(appContext, true);
        }
        logger.d("palm id intent = " + intent);
        if (intent != null) {
            // The wrapper forwards each status change to the caller first, then records it; the
            // event bundle is shared, so a "status" set by a sign-out stays in later sign-in
            // events.
            IPalmStatusListener palmStatusListener = new IPalmStatusListener() {
                @Override
                public void onSignIn(int errorCode, String palmToken) {
                    if (listener != null) {
                        listener.onSignIn(errorCode, palmToken);
                    }
                    sourceInfo.putString("ti_s_result", "in");
                    new AthenaCust("sdk_listen_callback", 7710)
                            .trackCommon(sourceInfo, null)
                            .submit();
                }

                @Override
                public void onSignOut(int status) {
                    if (listener != null) {
                        listener.onSignOut(status);
                    }
                    sourceInfo.putString("ti_s_result", "out");
                    sourceInfo.putInt("status", status);
                    new AthenaCust("sdk_listen_callback", 7710)
                            .trackCommon(sourceInfo, null)
                            .submit();
                }
            };
            StatusConnection connection = new StatusConnection(appContext, intent, authParam, palmStatusListener);
            connection.isFromLogin = true;
            // The same connection object is bound up to twice; the first success returns and later
            // changes arrive through the wrapper.
            for (int i = 0; i < 2; i++) {
                boolean success = connection.bind();
                if (success) {
                    return;
                }
            }
            // After two failed binds the caller is told the user is signed out with
            // STATUS_CONNECT_FAIL.
            if (listener != null) {
                listener.onSignOut(PalmConstants.STATUS_CONNECT_FAIL);
            }
            sourceInfo.putString("ti_s_result", "out");
            sourceInfo.putInt("status", PalmConstants.STATUS_CONNECT_FAIL);
            new AthenaCust("sdk_listen_callback", 7710)
                    .trackCommon(sourceInfo, null)
                    .submit();
        }
    }

    @Override
    public void logout(final IPalmApiListener<Boolean> listener) {
        Bundle sourceInfo = new Bundle();
        sourceInfo.putString("appid", authParam.getAppid());
        sourceInfo.putString("version", "2.0.0.21_tpms");
        new AthenaCust("sdk_logout", 7710)
                .trackCommon(sourceInfo, null)
                .submit();

        if (!mainProcess) {
            if (listener != null) {
                listener.onFailure(PalmConstants.ERROR_PROCESS, "not main process");
            }
            return;
        }

        if (!PalmHelper.isNetworkAvailable(appContext)) {
            if (listener != null) {
                listener.onFailure(PalmConstants.ERROR_NETWORK, "network unavailable");
            }
            return;
        }

        boolean isLogged = XNManager.getInstance().isLogged(appContext);
        if (isLogged) {
            if (listener != null) {
                // A null listener leaves whatever listener was parked earlier on the receiver in
                // place.
                loginReceiver.apiListener = listener;
            }
            logger.d("logout");
            XNManager.getInstance().silentLogout(appContext, false);
        } else {
            if (listener != null) {
                listener.onSuccess(Boolean.TRUE);
            }
        }
    }

    @Override
    public void logout(boolean force, final IPalmApiListener<Boolean> listener) {
        Bundle sourceInfo = new Bundle();
        sourceInfo.putString("appid", authParam.getAppid());
        sourceInfo.putString("version", "2.0.0.21_tpms");
        new AthenaCust("sdk_logout", 7710)
                .trackCommon(sourceInfo, null)
                .submit();

        if (!mainProcess) {
            if (listener != null) {
                listener.onFailure(PalmConstants.ERROR_PROCESS, "not main process");
            }
            return;
        }

        if (!force && !PalmHelper.isNetworkAvailable(appContext)) {
            if (listener != null) {
                listener.onFailure(PalmConstants.ERROR_NETWORK, "network unavailable");
            }
            return;
        }

        boolean isLogged = XNManager.getInstance().isLogged(appContext);
        if (isLogged) {
            if (listener != null) {
                loginReceiver.apiListener = listener;
            }
            logger.d("logout");
            XNManager.getInstance().silentLogout(appContext, force);
        } else {
            if (listener != null) {
                listener.onSuccess(Boolean.TRUE);
            }
        }
    }

    @Override
    public void callOpenApi(String apiPath, String accessToken, Map<String, Object> params, final IPalmApiListener<String> listener) {
        final Bundle sourceInfo = new Bundle();
        sourceInfo.putString("appid", authParam.getAppid());
        sourceInfo.putString("version", "2.0.0.21_tpms");
        sourceInfo.putString("param", apiPath);
        new AthenaCust("sdk_openapi", 7710)
                .trackCommon(sourceInfo, null)
                .submit();

        if (TextUtils.isEmpty(apiPath) || TextUtils.isEmpty(accessToken)) {
            if (listener != null) {
                listener.onFailure(PalmConstants.ERROR_ARGUMENT, "invalid arguments");
            }
            sourceInfo.putString("ti_s_result", "failure");
            sourceInfo.putInt("errcode", PalmConstants.ERROR_ARGUMENT);
            new AthenaCust("sdk_openapi_callback", 7710)
                    .trackCommon(sourceInfo, null)
                    .submit();
            return;
        }

        if (!PalmHelper.isNetworkAvailable(appContext)) {
            if (listener != null) {
                listener.onFailure(PalmConstants.ERROR_NETWORK, "network unavailable");
            }
            sourceInfo.putString("ti_s_result", "failure");
            sourceInfo.putInt("errcode", PalmConstants.ERROR_NETWORK);
            new AthenaCust("sdk_openapi_callback", 7710)
                    .trackCommon(sourceInfo, null)
                    .submit();
            return;
        }

        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", "Bearer " + accessToken);
        headers.put("Client-ID", authParam.getAppid());
        HttpClient httpClient = HttpClient.getInstance();
        httpClient.request(apiPath, headers, params, new ResultCallback<String>() {
            @Override
            public void onFailure(int errorCode, String errMsg) {
                if (listener != null) {
                    listener.onFailure(errorCode, errMsg);
                }
                sourceInfo.putString("ti_s_result", "failure");
                sourceInfo.putInt("errcode", errorCode);
                new AthenaCust("sdk_openapi_callback", 7710)
                        .trackCommon(sourceInfo, null)
                        .submit();
            }

            @Override
            public void onSuccess(String result) {
                if (listener != null) {
                    listener.onSuccess(result);
                }
                sourceInfo.putString("ti_s_result", "success");
                new AthenaCust("sdk_openapi_callback", 7710)
                        .trackCommon(sourceInfo, null)
                        .submit();
            }
        });
    }

    @Override
    public void refreshToken(IPalmApiListener<String> listener) {
        Bundle sourceInfo = new Bundle();
        sourceInfo.putString("appid", authParam.getAppid());
        sourceInfo.putString("version", "2.0.0.21_tpms");
        new AthenaCust("sdk_refresh_token", 7710)
                .trackCommon(sourceInfo, null)
                .submit();

        TokenRefresher.getInstance(appContext).refreshIfNeeded(listener, false);
    }

    @Override
    public String getToken() {
        String token = null;
        Cursor cursor = null;
        try {
            if (mainProcess) {
                token = XNManager.getInstance().getToken(appContext);
            } else {
                String authority = PalmAccProvider.getAuthority(appContext);
                cursor = appContext.getContentResolver().query(
                        Uri.parse("content://" + authority + "/token"),
                        null, null, null, null);
                if (cursor == null || cursor.getCount() <= 0) {
                    return null;
                }
                cursor.moveToFirst();
                token = cursor.getString(0);
            }
        } catch (Exception e) {
            logger.e(Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return token;
    }

    @Override
    public long getTokenExpiredTs() {
        return XNManager.getInstance().getTokenExpiredTs(appContext);
    }

    @Override
    public Profile getProfile() {
        Profile profile = null;
        String accountInfo = null;
        Cursor cursor = null;
        try {
            if (mainProcess) {
                accountInfo = XNManager.getInstance().getAccountInfo(appContext);
            } else {
                String authority = PalmAccProvider.getAuthority(appContext);
                cursor = appContext.getContentResolver().query(
                        Uri.parse("content://" + authority + "/profile"),
                        null, null, null, null);
                if (cursor == null || cursor.getCount() <= 0) {
                    return null;
                }
                cursor.moveToFirst();
                accountInfo = cursor.getString(0);
            }
            if (accountInfo != null) {
                profile = new Gson().fromJson(accountInfo, Profile.class);
            }
        } catch (Exception e) {
            logger.e(Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return profile;
    }

    @Override
    public void getLoginRecord(final IPalmApiListener<LoginRecord> listener) {
        if (listener == null) {
            Log.e("PalmID", "invalid arguments");
            return;
        }
        XNManager.getInstance().getLoginRecord(appContext, 0, new PalmID.IPalmApiListener<String>() {
            @Override
            public void onFailure(int errorCode, String errMsg) {
                listener.onFailure(errorCode, errMsg);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    if (TextUtils.isEmpty(result)) {
                        listener.onSuccess(null);
                    } else {
                        LoginRecord loginRecord = new Gson().fromJson(result, LoginRecord.class);
                        listener.onSuccess(loginRecord);
                    }
                } catch (Exception e) {
                    listener.onFailure(PalmConstants.ERROR_HTTP_REQ, e.getMessage());
                }
            }
        });
    }

    @Override
    public void getLastVerifyTime(final IPalmApiListener<Long> listener) {
        if (listener == null) {
            Log.e("PalmID", "invalid arguments");
            return;
        }
        XNManager.getInstance().getLoginRecord(appContext, 1, new PalmID.IPalmApiListener<String>() {
            @Override
            public void onFailure(int errorCode, String errMsg) {
                listener.onFailure(errorCode, errMsg);
            }

            @Override
            public void onSuccess(String result) {
                try {
                    if (TextUtils.isEmpty(result)) {
                        listener.onSuccess(0L);
                    } else {
                        long timestamp = Long.parseLong(result);
                        listener.onSuccess(timestamp);
                    }
                } catch (Exception e) {
                    listener.onFailure(PalmConstants.ERROR_HTTP_REQ, e.getMessage());
                }
            }
        });
    }

    @Override
    public boolean isLoggedIn() {
        boolean logged = false;
        Cursor cursor = null;
        try {
            if (mainProcess) {
                logged = XNManager.getInstance().isLogged(appContext);
            } else {
                String authority = PalmAccProvider.getAuthority(appContext);
                cursor = appContext.getContentResolver().query(
                        Uri.parse("content://" + authority + "/status"),
                        null, null, null, null);
                if (cursor == null || cursor.getCount() <= 0) {
                    return false;
                }
                cursor.moveToFirst();
                int status = cursor.getInt(0);
                logged = (status == 1);
            }
        } catch (Exception e) {
            logger.e(Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return logged;
    }

    @Override
    public boolean isOSLoggedIn() {
        boolean logged = false;
        Cursor cursor = null;
        try {
            Intent intent = PalmHelper.buildAccountAuthIntent(appContext, true);
            if (intent != null) {
                String packageName = intent.getPackage();
                if ("tech.palm.id".equals(packageName)) {
                    cursor = appContext.getContentResolver().query(
                            Uri.parse("content://com.palm.id.account.AccountProvider/logged"),
                            null, null, null, null);
                } else if ("com.rlk.mi".equals(packageName)) {
                    cursor = appContext.getContentResolver().query(
                            Uri.parse("content://com.palm.id.old.account.AccountProvider/logged"),
                            null, null, null, null);
                }
                if (cursor != null) {
                    logged = cursor.getCount() > 0;
                }
            }
        } catch (Exception e) {
            logger.e(Log.getStackTraceString(e));
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return logged;
    }

    public void notifyProfileChanged(String profileJson) {
        // The JSON is parsed once and the same Profile goes to each registered profile listener; a
        // listener that throws ends the loop, and the exception is only logged.
        try {
            Profile profile = new Gson().fromJson(profileJson, PalmID.Profile.class);
            if (profile != null) {
                for (IPalmProfileListener listener : profileListeners) {
                    listener.onChanged(profile);
                }
            } else {
                Log.d("PalmSDK", "notifyProfileListener newProfile = null");
            }
        } catch (Exception e) {
            logger.d(Log.getStackTraceString(e));
        }
    }

    /**
     * The same logged state goes to each registered listener in turn; an exception from one stops
     * delivery to the rest.
     */
    public void notifyLoggedChanged(boolean logged) {
        try {
            for (IPalmLoggedListener listener : loggedListeners) {
                listener.onChanged(logged);
            }
        } catch (Exception e) {
            logger.d(Log.getStackTraceString(e));
        }
    }

    @Override
    public void openPalmCenter(Activity activity, String options) {
        Bundle sourceInfo = new Bundle();
        sourceInfo.putString("appid", authParam.getAppid());
        sourceInfo.putString("version", "2.0.0.21_tpms");
        new AthenaCust("sdk_open_palm_center", 7710)
                .trackCommon(sourceInfo, null)
                .submit();

        if (activity == null) {
            Log.e("PalmSDK", "invalid arguments");
            return;
        }
        try {
            // In a non-main process this log line itself runs a provider query.
            logger.d("isLogged = " + isLoggedIn());
            if (fullSdk) {
                Class clazz = Class.forName("com.transsion.xuanniao.account.center.view.UserCenterActivity");
                Intent intent = new Intent(appContext, clazz);
                activity.startActivity(intent);
            } else {
                try {
                    Intent intent = new Intent();
                    intent.setClassName("tech.palm.id", "com.transsion.xuanniao.account.center.view.UserCenterActivity");
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.e("PalmSDK", Log.getStackTraceString(e));
                }
            }
        } catch (Exception e) {
            Log.e("PalmSDK", Log.getStackTraceString(e));
        }
    }

    @Override
    public void openUserProfile(Activity activity, String options) {
        Bundle sourceInfo = new Bundle();
        sourceInfo.putString("appid", authParam.getAppid());
        sourceInfo.putString("version", "2.0.0.21_tpms");
        new AthenaCust("sdk_open_user_profile", 7710)
                .trackCommon(sourceInfo, null)
                .submit();

        if (activity == null) {
            Log.e("PalmSDK", "invalid arguments");
            return;
        }
        try {
            logger.d("isLogged = " + isLoggedIn());
            if (fullSdk) {
                Class clazz = Class.forName("com.transsion.xuanniao.account.center.view.PersonInfoActivity");
                Intent intent = new Intent(appContext, clazz);
                activity.startActivity(intent);
            } else {
                try {
                    Intent intent = new Intent();
                    intent.setClassName("tech.palm.id", "com.transsion.xuanniao.account.center.view.PersonInfoActivity");
                    activity.startActivity(intent);
                } catch (Exception e) {
                    Log.e("PalmSDK", Log.getStackTraceString(e));
                }
            }
        } catch (Exception e) {
            Log.e("PalmSDK", Log.getStackTraceString(e));
        }
    }

    @Override
    public void showBindPhoneDialog(Activity activity) {
        if (activity != null) {
            XNManager.getInstance().showBindPhoneDialog(activity);
        }
    }

    @Override
    public void openBindingPhone(Activity activity, String options) {
        Bundle sourceInfo = new Bundle();
        sourceInfo.putString("appid", authParam.getAppid());
        sourceInfo.putString("version", "2.0.0.21_tpms");
        new AthenaCust("sdk_open_bind_phone", 7710)
                .trackCommon(sourceInfo, null)
                .submit();

        if (activity == null) {
            Log.e("PalmSDK", "invalid arguments");
            return;
        }
        try {
            logger.d("isLogged = " + isLoggedIn());
            if (fullSdk) {
                Class clazz = Class.forName("com.transsion.xuanniao.account.bind.phone.view.BindingPhoneActivity");
                Intent intent = new Intent(appContext, clazz);
                activity.startActivityForResult(intent, 200);
            }
        } catch (Exception e) {
            Log.e("PalmSDK", Log.getStackTraceString(e));
        }
    }
}
