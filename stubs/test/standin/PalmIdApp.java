/*
 * Stand-in for the Palm ID app (package tech.palm.id), the sign-in app on the device; a sign-in service that is
 * not rebuilt here. Under Robolectric it installs the package with its palm_sdk_version, binds its auth
 * service (a PalmAuthInterface.Stub) for intent.action.PALM_ACCOUNT_AUTH, and registers its account provider
 * (/logged, /hash_info). Its signed-in account lives on the AccountServer stand-in, which issues the tokens.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import app.sdk.auth.AuthCallback;
import app.sdk.auth.PalmAuthInterface;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowContentResolver;

public class PalmIdApp extends PalmAuthInterface.Stub {
    public static final String PACKAGE = "tech.palm.id";

    public final AccountServer server;
    /** the account signed in here, or null */
    public AccountServer.Account account;
    /** the user cancels the next sign-in */
    public boolean cancel;
    /** the app hands sign-ins back to the SDK's own flow (error 49999) */
    public boolean handBack;

    public PalmIdApp(Application app, AccountServer server, String sdkVersion) {
        this.server = server;
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = PACKAGE;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = PACKAGE;
        packageInfo.applicationInfo.metaData = new Bundle();
        packageInfo.applicationInfo.metaData.putString("palm_sdk_version", sdkVersion);
        shadowOf(app.getPackageManager()).installPackage(packageInfo);
        // as on a device, unbinding doesn't report a disconnection
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("intent.action.PALM_ACCOUNT_AUTH").setPackage(PACKAGE),
                new ComponentName(PACKAGE, "tech.palm.id.AuthService"), this);
        ShadowContentResolver.registerProviderInternal("com.palm.id.account.AccountProvider", new AccountProvider());
    }

    public void signIn(String id) throws Exception {
        account = server.account(server.signIn(id, "Nick " + id).getString("access_token"));
    }

    public String linkedId() {
        return String.valueOf(account.id.hashCode());
    }

    public JSONObject userInfo() throws Exception {
        JSONObject profile = account.profile();
        return new JSONObject().put("nickName", profile.get("nickname"))
                .put("userName", profile.get("username")).put("avatarUrl", profile.get("avatarUrl"));
    }

    @Override
    public void authorize(Bundle params, AuthCallback callback) throws RemoteException {
        if (cancel) {
            cancel = false;
            callback.onCancel();
            return;
        }
        Bundle result = new Bundle();
        try {
            if (handBack) {
                result.putInt("error_code", 49999);
                result.putString("error_message", "sign in on the host");
            } else if (account == null) {
                result.putInt("error_code", 40105);
                result.putString("error_message", "no account signed in");
            } else {
                result.putString("token_info", server.issueTokens(account).toString());
                result.putString("user_info", userInfo().toString());
                result.putString("linked_pkg", PACKAGE);
                result.putString("linked_id", linkedId());
            }
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
        callback.onResult(result);
    }

    @Override
    public void authorizeSilently(Bundle params, AuthCallback callback) throws RemoteException {
        Bundle result = new Bundle();
        try {
            if (account == null) {
                result.putInt("status", -102);
            } else {
                result.putString("user_info", userInfo().toString());
                result.putString("logged_id", linkedId());
            }
        } catch (Exception e) {
            throw new RemoteException(e.getMessage());
        }
        callback.onResult(result);
    }

    public class AccountProvider extends ContentProvider {
        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"value"});
            if (account != null) {
                try {
                    JSONObject profile = account.profile();
                    cursor.addRow(new Object[]{"/hash_info".equals(uri.getPath())
                            ? String.valueOf((profile.get("avatarUrl") + "" + profile.get("nickname") + profile.get("username")).hashCode())
                            : account.id});
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
