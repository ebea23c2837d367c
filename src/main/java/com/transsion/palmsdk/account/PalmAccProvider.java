/*
 * ContentProvider that lets other processes read and write this app's account state under the
 * authority "<package>.PalmAccProvider". onCreate registers four paths on a shared UriMatcher.
 * query answers status, token and profile with one-row cursors filled from XNManager. insert
 * stores a token pair with account info through XNManager, or stores linked-account fields in
 * AccountPrefs. The remaining overrides do nothing.
 */
package com.transsion.palmsdk.account;

import app.sdk.prefs.AccountPrefs;
import app.sdk.util.PalmHelper;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.transsion.palmsdk.PalmConstants;

public class PalmAccProvider extends ContentProvider {

    /**
     * Static, so every instance of this provider in the process shares one matcher; it matches
     * nothing until onCreate adds the paths.
     */
    public static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    /**
     * Stays null until onCreate has run.
     */
    public static String authority;

    /**
     * Example: package "com.example.app" gives the authority "com.example.app.PalmAccProvider".
     */
    public static String getAuthority(Context context) {
        return context.getPackageName() + ".PalmAccProvider";
    }

    @Override
    public boolean onCreate() {
        authority = getAuthority(getContext());
        // The codes are 1 status, 2 token, 3 profile and 4 linked. query handles 1 to 3 and
        // returns null for linked; insert handles only 2 and 4.
        uriMatcher.addURI(authority, "status", 1);
        uriMatcher.addURI(authority, "token", 2);
        uriMatcher.addURI(authority, "profile", 3);
        uriMatcher.addURI(authority, "linked", 4);
        return true;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        Context context = getContext();
        PalmHelper.logger.d("query uri = " + uri);
        switch(uriMatcher.match(uri)) {
            case 1:
                // The login state becomes an integer, 1 or 0, in a single "status" column.
                final int status = XNManager.getInstance().isLogged(context) ? 1 : 0;
                final MatrixCursor statusCursor = new MatrixCursor(new String[]{"status"}, 1);
                statusCursor.addRow(new Object[]{status});
                return statusCursor;
            case 2:
                // The token goes into the row as returned, so a null token gives a row holding
                // null rather than no row.
                final String token = XNManager.getInstance().getToken(context);
                final MatrixCursor tokenCursor = new MatrixCursor(new String[]{"token"}, 1);
                tokenCursor.addRow(new Object[]{token});
                return tokenCursor;
            case 3:
                final String profile = XNManager.getInstance().getAccountInfo(context);
                final MatrixCursor profileCursor = new MatrixCursor(new String[]{"profile"}, 1);
                profileCursor.addRow(new Object[]{profile});
                return profileCursor;
            default:
                return null;
        }
    }


    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        // With no values there is nothing to store; the result is null either way.
        if (values == null) {
            return null;
        }
        try {
            switch (uriMatcher.match(uri)) {
                case 2:
                    String aToken = values.getAsString("aToken");
                    String rToken = values.getAsString("rToken");
                    // Both tokens must be non-empty; otherwise nothing is written and nothing is
                    // reported to the caller.
                    if (!TextUtils.isEmpty(aToken) && !TextUtils.isEmpty(rToken)) {
                        // The "account" value is stored before the tokens and is not checked, so
                        // it may be null.
                        XNManager.getInstance().setAccountInfo(getContext(), values.getAsString("account"));
                        XNManager.getInstance().setToken(getContext(), aToken, rToken);
                        PalmHelper.logger.d("setToken success");
                    }
                    break;
                case 4:
                    String linkedPkg = values.getAsString("linkedPkg");
                    String linkedId = values.getAsString("linkedId");
                    String linkedBd = values.getAsString("linkedBd");
                    // Package and id are required, but bd is optional. If bd is null, any earlier
                    // stored linked_bd stays in place; an empty string still overwrites it.
                    if (!TextUtils.isEmpty(linkedPkg) && !TextUtils.isEmpty(linkedId)) {
                        AccountPrefs.getInstance(getContext()).prefs.edit().putString(PalmConstants.EXTRA_LINKED_PKG, linkedPkg).apply();
                        AccountPrefs.getInstance(getContext()).prefs.edit().putString(PalmConstants.EXTRA_LINKED_ID, linkedId).apply();
                        if (linkedBd != null) {
                            AccountPrefs.getInstance(getContext()).prefs.edit().putString(PalmConstants.EXTRA_LINKED_BD, linkedBd).apply();
                        }
                        PalmHelper.logger.d("setLinked success");
                    }
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            // Any exception is logged and swallowed, so the caller sees the same null result
            // whether or not the write worked.
            PalmHelper.logger.e(Log.getStackTraceString(e));
        }
        return null;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Deletion is not supported; it always reports zero rows.
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        // Updates are ignored and always report zero rows.
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }
}
