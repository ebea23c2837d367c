/*
 * Holds the settings for one authorization request, which callers set through chained setters, and
 * turns them into the query map for the authorize endpoint. setupApp fills in the caller's package
 * name and a lowercase hex SHA-256 of its first signing certificate. The class is Parcelable, so
 * writeToParcel and the Parcel constructor must keep the same field order. copy uses that round
 * trip to make a separate clone.
 */
package com.transsion.palmsdk;

import app.sdk.util.PalmHelper;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * 授权参数
 */
public class PalmAuthParam implements Parcelable {
    private String appid;
    private String scopes;
    /**
     * Stays the online server unless setServerMode is called.
     */
    private int serverMode = PalmConstants.SERVER_ONLINE;
    private String appProcess;
    private boolean bindTransID;
    private boolean ignorePalmApp;
    private String intentActivity;
    /**
     * On by default, and set only through setShowPreLogin.
     */
    private boolean showPreLogin = true;
    private String pkgName;
    /**
     * pkgName and appSign have no setters, so they stay null until setupApp fills them.
     */
    private String appSign;

    public PalmAuthParam() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Booleans travel as ints,
     * and any non-zero value reads as true.
     */
    public PalmAuthParam(Parcel in) {
        appid = in.readString();
        scopes = in.readString();
        serverMode = in.readInt();
        appProcess = in.readString();
        bindTransID = in.readInt() != 0;
        ignorePalmApp = in.readInt() != 0;
        intentActivity = in.readString();
        showPreLogin = in.readInt() != 0;
        pkgName = in.readString();
        appSign = in.readString();
    }

    public PalmAuthParam setAppid(String appid) {
        this.appid = appid;
        return this;
    }

    /** 授权范围，见 {@link Scope} */
    public PalmAuthParam setScopes(String scopes) {
        this.scopes = scopes;
        return this;
    }

    /** PalmConstants.SERVER_* */
    public PalmAuthParam setServerMode(int serverMode) {
        this.serverMode = serverMode;
        return this;
    }

    /** 使用SDK的主进程名，为空时即当前进程 */
    public PalmAuthParam setAppProcess(String appProcess) {
        this.appProcess = appProcess;
        return this;
    }

    public PalmAuthParam setBindTransID(boolean bindTransID) {
        this.bindTransID = bindTransID;
        return this;
    }

    public PalmAuthParam setIgnorePalmApp(boolean ignorePalmApp) {
        this.ignorePalmApp = ignorePalmApp;
        return this;
    }

    /** 接收授权结果的Activity类名 */
    public PalmAuthParam setIntentActivity(String intentActivity) {
        this.intentActivity = intentActivity;
        return this;
    }

    /**
     * Returns void, unlike the other setters, so it cannot sit inside a chain.
     */
    public void setShowPreLogin(boolean showPreLogin) {
        this.showPreLogin = showPreLogin;
    }

    public String getAppid() {
        return appid;
    }

    public String getScopes() {
        return scopes;
    }

    public int getServerMode() {
        return serverMode;
    }

    public String getAppProcess() {
        return appProcess;
    }

    public boolean isBindTransID() {
        return bindTransID;
    }

    public boolean ignorePalmApp() {
        return ignorePalmApp;
    }

    public String getIntentActivity() {
        return intentActivity;
    }

    public String getPkgName() {
        return pkgName;
    }

    public String getAppSign() {
        return appSign;
    }

    /** 填入应用包名及签名证书摘要 */
    public void setupApp(Context context) {
        pkgName = context.getPackageName();
        try {
            // GET_SIGNATURES lists the certificates the package was signed with, and only the
            // first one is hashed.
            Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(pkgName, PackageManager.GET_SIGNATURES).signatures;
            // With no signatures, appSign keeps its current value, which is null on a fresh
            // object.
            if (signatures != null && signatures.length > 0) {
                byte[] digest = MessageDigest.getInstance("SHA-256").digest(signatures[0].toByteArray());
                StringBuilder builder = new StringBuilder();
                for (byte b : digest) {
                    // %02x writes each byte as two lowercase hex digits (a byte of -1 gives "ff"),
                    // so the 32-byte digest becomes 64 characters.
                    builder.append(String.format("%02x", b));
                }
                appSign = builder.toString();
            }
        } catch (Exception e) {
            // A missing package or digest failure is only logged. pkgName is already set by this
            // point, but appSign is left unchanged.
            PalmHelper.logger.e(Log.getStackTraceString(e));
        }
    }

    public PalmAuthParam copy() {
        Parcel parcel = Parcel.obtain();
        try {
            writeToParcel(parcel, 0);
            // Rewinds the parcel so the constructor reads from the start of what was just written.
            parcel.setDataPosition(0);
            return new PalmAuthParam(parcel);
        } finally {
            // Recycling in finally returns the pooled parcel even when reading throws.
            parcel.recycle();
        }
    }

    /** /oauth/authorize 的请求参数 */
    public Map<String, String> toMap() {
        Map<String, String> map = new HashMap<>();
        // Only appid and scopes go into the map. serverMode, the process name and the flags never
        // reach the request.
        map.put("client_id", appid);
        map.put("scope", scopes);
        map.put("redirect_uri", PalmConstants.PALM_REDIRECT_URI);
        // Each call makes a new 16-character random state, so two calls on the same object give
        // different maps.
        map.put("state", PalmHelper.randomAlphanumeric(16));
        return map;
    }

    public static final Creator<PalmAuthParam> CREATOR = new Creator<PalmAuthParam>() {
        @Override
        public PalmAuthParam createFromParcel(Parcel in) {
            return new PalmAuthParam(in);
        }

        @Override
        public PalmAuthParam[] newArray(int size) {
            return new PalmAuthParam[size];
        }
    };

    @Override
    public int describeContents() {
        // None of the fields are file descriptors, so no content flags are reported.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(appid);
        dest.writeString(scopes);
        dest.writeInt(serverMode);
        dest.writeString(appProcess);
        dest.writeInt(bindTransID ? 1 : 0);
        dest.writeInt(ignorePalmApp ? 1 : 0);
        dest.writeString(intentActivity);
        dest.writeInt(showPreLogin ? 1 : 0);
        dest.writeString(pkgName);
        dest.writeString(appSign);
    }
}
