/*
 * Holds the shared constants the SDK passes between its parts: intent action names, Bundle extra
 * keys, preference keys, server levels, token time spans, error codes and status flags. There is
 * no logic here. The constants matter because sender and reader must use the same value. PalmID
 * re-exports the server levels, and its parseIntent reads the token and error keys and checks the
 * cancel code. PalmAccProvider reuses the linked-account keys as preference keys. SERVER_MODE is
 * the only mutable field and starts at the online level.
 */
package com.transsion.palmsdk;

public class PalmConstants {

    public static final String TAG = "PalmSDK";

    /**
     * An action string is only a label to match on, so editing one changes which intents the
     * sender and the receiver agree on.
     */
    public static final String ACTION_SILENT_LOGOUT = "intent.action.SILENT_LOGOUT";
    public static final String ACTION_PALM_ACCOUNT_AUTH = "intent.action.PALM_ACCOUNT_AUTH";
    public static final String ACTION_PALM_ID_AUTH = "intent.action.PALM_ID_AUTH";
    public static final String ACTION_PALM_ID_PREV = "intent.action.PALM_ID_PREV";
    public static final String ACTION_PALM_ID_CHANGE = "intent.action.PALM_ID_CHANGE";
    public static final String ACTION_INNER_SIGN_IN = "intent.action.inner.SIGN_IN";
    public static final String ACTION_INNER_SIGN_OUT = "intent.action.inner.SIGN_OUT";
    /**
     * These four levels, 1 to 4, are what SERVER_MODE holds and what PalmID exposes as its own
     * SERVER_* fields; each level pairs with one host constant below.
     */
    public static final int SERVER_DEV = 1;
    public static final int SERVER_TEST = 2;
    public static final int SERVER_PRE = 3;
    public static final int SERVER_ONLINE = 4;
    // 1=dev,2=test,3=pre,4=online,default=online
    public static int SERVER_MODE = SERVER_ONLINE;
    /*host*/
    public static final String PALM_ID_HOST_ONLINE = "https://account.example";
    /**
     * Each server level has its own host, but the redirect URI is a fixed constant under the
     * online host whatever SERVER_MODE holds.
     */
    public static final String PALM_ID_HOST_TEST = "https://test-account.example";
    public static final String PALM_ID_HOST_DEV = "https://dev-account.example";
    public static final String PALM_ID_HOST_PRE = "https://pre-account.example";
    public static final String PALM_REDIRECT_URI = "https://account.example/client/callback";

    /**
     * These are the standard OAuth 2.0 grant_type values for exchanging an authorization code and
     * for using a refresh token.
     */
    public static final String GRANT_TYPE_CODE = "authorization_code";
    public static final String GRANT_TYPE_REFRESH = "refresh_token";
    /**
     * SP_NAME is the preferences file name, and the KEY_* strings that follow are entry keys, so
     * renaming one stops earlier stored values from being found.
     */
    public static final String SP_NAME = "palm_config";
    public static final String KEY_PALM_CONFIG = "cloudClientConfigs";
    public static final String KEY_PALM_APP = "palm_app_array";
    public static final String KEY_PALM_UPDATE_TIME = "palm_update_time";
    public static final String KEY_OPEN_IDS = "open_ids";
    public static final String KEY_HOST_PALM_APP = "host_palm_app";
    public static final int TYPE_PALM_ID = 17;
    public static final int TYPE_SSO_WHITE_LIST = 19;
    /**
     * Worked values: ONE_DAY is 24*60*60*1000 = 86,400,000 ms, TOKEN_EXPIRED_TIME is 120*60*1000 =
     * 7,200,000 ms and TOKEN_REFRESH_THRESHOLD is 30*60*1000 = 1,800,000 ms, a quarter of the
     * token lifetime; the trailing L makes each product a long.
     */
    public static final long ONE_DAY = 24 * 60 * 60 * 1000L; // 24h的毫秒时间跨度
    public static final long TOKEN_EXPIRED_TIME = 120 * 60 * 1000L; // accessToken有效期2h，单位ms
    public static final long TOKEN_REFRESH_THRESHOLD = 30 * 60 * 1000L; // token刷新阈值，30min，单位ms

    /**
     * Intent parameters
     */
    public static final String EXTRA_APP_ID = "appid";
    public static final String EXTRA_PACKAGE_NAME = "pkg_name";
    public static final String EXTRA_SCOPES = "scopes";
    public static final String EXTRA_REDIRECT_URI = "redirect_uri";
    public static final String EXTRA_AUTH_PARAM = "auth_param";

    /**
     * PalmID.parseIntent treats the mere presence of token_info as success; without it, the result
     * is read from error_code and error_message.
     */
    public static final String EXTRA_ERROR_CODE = "error_code";
    public static final String EXTRA_ERROR_MESSAGE = "error_message";
    public static final String EXTRA_STATUS = "status";
    public static final String EXTRA_USER_INFO = "user_info";
    public static final String EXTRA_TOKEN_INFO = "token_info";

    public static final String EXTRA_AUTH_REQUEST = "auth_request";
    public static final String EXTRA_TARGET_URL = "target_url";
    public static final String EXTRA_SILENT_MODE = "silent_mode";
    /**
     * PalmAccProvider also uses these three linked_* strings as keys in its account preferences,
     * so they name both an extra and a stored entry.
     */
    public static final String EXTRA_LINKED_ID = "linked_id";
    public static final String EXTRA_LINKED_PKG = "linked_pkg";
    public static final String EXTRA_LINKED_BD = "linked_bd";
    public static final String EXTRA_LOGGED_ID = "logged_id";

    // notification
    public static final String EXTRA_NOTIFY = "notify";
    public static final String EXTRA_IS_LOGIN = "is_login";

    public static final String EXTRA_HOST_MODE = "host_mode";
    public static final String EXTRA_IS_LOCAL = "is_local";

    /**
     * Error types
     */
    public static final int ERROR_CANCEL = 30000;
    /**
     * Of these codes, parseIntent sends only ERROR_CANCEL to onCancel; any other code goes to
     * onFailure, including 0 when error_code is absent.
     */
    public static final int ERROR_ARGUMENT = 40101;
    public static final int ERROR_REMOTE = 40102;
    public static final int ERROR_NETWORK = 40103;
    public static final int ERROR_HTTP_REQ = 40104;
    public static final int ERROR_NOT_LOGIN = 40105;
    public static final int ERROR_PROCESS = 40106;
    public static final int ERROR_TOKEN_TIMEOUT = 40055;
    public static final int ERROR_HOST_REQ = 49999;
    public static final int NEED_TO_LOGIN = 400006;

    /**
     * Status flag
     */
    // not SSO
    public final static int STATUS_NOT_SSO = -100;
    // Palm ID required
    public final static int STATUS_NO_PALM_ID = -101;
    // Palm ID not logged in
    public final static int STATUS_NOT_LOGIN = -102;
    // no Network
    public final static int STATUS_NO_NETWORK = -103;
    // user changed
    public final static int STATUS_USER_CHANGE = -104;
    // connect exception
    public final static int STATUS_CONNECT_FAIL = -109;
    // unknown status
    public final static int STATUS_UNKNOWN = -110;
    // status Palm ID logged in
    public final static int STATUS_LOGGED_IN = 100;
    // user profile change
    public final static int STATUS_PROFILE_CHANGE = 101;
}
