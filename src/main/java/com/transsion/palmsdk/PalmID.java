/*
 * Public entry point of the SDK. Static methods keep one instance per application Context and
 * decode result intents, while instance methods handle authorization, tokens, profile and account
 * screens. createInstance builds a PalmIdImpl the first time it sees an application Context and
 * returns the cached one after that. instance() looks the entry up and falls back to a new
 * UninitializedPalmID, so createInstance has to run first for a working object. parseIntent turns
 * a returned Intent into exactly one callback on an IPalmAuthListener. Each instance also keeps
 * two copy-on-write lists of profile and login-state listeners.
 */
package com.transsion.palmsdk;

import auth.sdk.PalmIdImpl;
import auth.sdk.UninitializedPalmID;
import app.sdk.util.PalmHelper;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.gson.annotations.SerializedName;
import com.transsion.palmsdk.data.PalmAuthResult;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class PalmID {

    /**
     * The key is always an application Context. Both createInstance and instance() read or write
     * the map only while holding the PalmID.class lock, and nothing in this class ever removes an
     * entry.
     */
    private static final HashMap<Context, PalmID> sInstanceMap = new HashMap<>(4);
    /**
     * Written only by the first createInstance call, outside the lock; until that call it stays
     * null.
     */
    private static Context sAppContext;

    /**
     * These re-export PalmConstants' server levels so callers only need PalmID.
     */
    public static final int SERVER_DEV = PalmConstants.SERVER_DEV;
    public static final int SERVER_TEST = PalmConstants.SERVER_TEST;
    public static final int SERVER_PRE = PalmConstants.SERVER_PRE;
    public static final int SERVER_ONLINE = PalmConstants.SERVER_ONLINE;

    /**
     * PalmID状态变化监听器
     */
    public interface IPalmStatusListener {

        void onSignIn(int status, String message);

        void onSignOut(int status);
    }

    /**
     * 获取登录用户信息监听器
     */
    public interface IPalmProfileListener {
        void onChanged(Profile profile);
    }

    /**
     * 登录状态监听器
     */
    public interface IPalmLoggedListener {
        void onChanged(boolean isLoggedIn);
    }

    /**
     * Palm回调监听器
     */
    public interface IPalmAuthListener {

        /**
         * 授权成功
         */
        void onSuccess(PalmAuthResult result);

        /**
         * 授权失败
         *
         * @param errorCode    错误码
         * @param errorMessage 错误信息
         */
        void onFailure(int errorCode, String errorMessage);

        /**
         * 授权取消
         */
        void onCancel();
    }

    /**
     * 接口调用结果监听器
     */
    public interface IPalmApiListener<T> {

        /**
         * 调用成功
         *
         * @param result 接口返回数据
         */
        void onSuccess(T result);

        /**
         * 调用失败
         *
         * @param errorCode    错误码
         * @param errorMessage 错误信息
         */
        void onFailure(int errorCode, String errorMessage);
    }

    /**
     * 用户登录信息
     */
    public static class Profile implements Serializable {
        public String state;
        public String openId;
        public String fullName;
        /**
         * Gson writes this field as "nickname" but accepts either "nickname" or "nickName" when
         * reading, so both spellings in a response fill the same field.
         */
        @SerializedName(value = "nickname", alternate = "nickName")
        public String nickname;
        public String avatarUrl;
        public String phone;
        public String email;
        public String countryCode;
        /**
         * As with nickname, "username" is the written name and "userName" is also accepted on
         * read.
         */
        @SerializedName(value = "username", alternate = "userName")
        public String username;
        public String base64Avatar;
        public String birthday;
        public int gender;
        public String country;
        public String city;
        public String countryName;
        public String signature;
    }

    /**
     * 获取用户登录历史记录
     */
    public static class LoginRecord implements Serializable {
        public String loginType;
        public long loginTime;
    }

    /**
     * 初始化方法，该方法必须在使用之前调用
     *
     * @param context   Context
     * @param authParam PalmAuthParam
     * @return PalmID实例
     */
    public static PalmID createInstance(Context context, PalmAuthParam authParam) {

        // Unlike instance(), which returns a placeholder, missing arguments here throw at once.
        if (context == null || authParam == null) {
            throw new IllegalArgumentException("invalid arguments");
        }

        // Only the first Context ever passed is kept here; later calls with other Contexts leave
        // it unchanged.
        if (sAppContext == null) {
            sAppContext = context.getApplicationContext();
        }

        // This lock is shared with instance(), so two threads can't both create an instance for
        // the same app and a lookup never sees a half-stored entry.
        synchronized (PalmID.class) {
            Context appContext = context.getApplicationContext();
            PalmID instance;
            // Keying by application Context means every Activity of one app shares one instance.
            // For example, createInstance(activityA, p1) followed by createInstance(activityB, p2)
            // returns the same PalmIdImpl, still built with p1; p2 is ignored.
            if (!sInstanceMap.containsKey(appContext)) {
                // The impl receives the caller's Context as passed, while the map key is that
                // Context's application Context.
                instance = new PalmIdImpl(context, authParam);
                sInstanceMap.put(appContext, instance);
            } else {
                instance = sInstanceMap.get(appContext);
            }
            return instance;
        }
    }

    /**
     * 获取PalmID实例
     *
     * @param context Context
     * @return 当且仅当调用了 {@link PalmID#createInstance(Context, PalmAuthParam)} 方法之后，返回的PalmID实例才能正常使用
     */
    public static PalmID instance(Context context) {
        // A null Context does not throw; it yields a new placeholder on every call, so two such
        // results are never the same object.
        if (context == null) {
            return new UninitializedPalmID();
        }
        synchronized (PalmID.class) {
            PalmID instance = sInstanceMap.get(context.getApplicationContext());
            // When createInstance has not run for this app, the caller still gets a non-null
            // placeholder instead of null.
            if (instance == null) {
                instance = new UninitializedPalmID();
            }
            return instance;
        }
    }

    /**
     * Returns null until the first createInstance call has stored the application Context.
     */
    public static Context getContext() {
        return sAppContext;
    }

    /**
     * 处理授权返回的数据
     *
     * @param intent   授权返回的intent
     * @param listener 回调监听
     */
    public static void parseIntent(final Intent intent, IPalmAuthListener listener) {
        // Bad arguments are only logged, so in that case no listener method runs at all.
        if (intent == null || listener == null) {
            PalmHelper.logger.e("invalid arguments");
            return;
        }
        // An Intent with no extras is treated as an empty Bundle, which leads to the failure
        // branch with code 0 and a null message.
        Bundle bundle = intent.getExtras();
        if (bundle == null) {
            bundle = new Bundle();
        }
        // Success depends only on the key being present, not on its value; PalmAuthResult is built
        // from the whole Bundle.
        if (bundle.containsKey(PalmConstants.EXTRA_TOKEN_INFO)) {
            PalmAuthResult result = new PalmAuthResult(bundle);
            listener.onSuccess(result);
        } else {
            int errorCode = bundle.getInt(PalmConstants.EXTRA_ERROR_CODE, 0);
            String errorMessage = bundle.getString(PalmConstants.EXTRA_ERROR_MESSAGE);
            // Example: error_code 30000 (ERROR_CANCEL) calls onCancel, while an absent error_code
            // reads as 0 and calls onFailure(0, null).
            if (errorCode == PalmConstants.ERROR_CANCEL) {
                listener.onCancel();
            } else {
                listener.onFailure(errorCode, errorMessage);
            }
        }
    }

    /**
     * 获取当前初始化参数
     */
    public PalmAuthParam getAuthParam() {
        // Only a PalmIdImpl carries an auth param; the placeholder from instance(), or any other
        // subclass, yields null.
        if (this instanceof PalmIdImpl) {
            return ((PalmIdImpl) this).authParam;
        }
        return null;
    }

    /**
     * 授权
     *
     * @param authParam 授权参数
     * @param listener  回调监听
     */
    @Deprecated
    public abstract void authorize(PalmAuthParam authParam, IPalmAuthListener listener);

    /**
     * 授权
     *
     * @param activity 上下文
     * @param listener 回调监听
     */
    public abstract void authorize(final Context activity, final IPalmAuthListener listener);

    public abstract void authorize(final Context activity, final boolean silentMode, final IPalmAuthListener listener);

    /**
     * 监听Palm ID登录状态
     *
     * @param listener 状态监听器
     */
    @Deprecated
    public abstract void listenPalmAppStatus(IPalmStatusListener listener);

    /**
     * 开放API接口调用
     *
     * @param apiPath     接口路径
     * @param accessToken 授权token
     * @param params      请求参数
     * @param listener    返回监听器
     */
    public abstract void callOpenApi(final String apiPath,
                                     final String accessToken,
                                     final Map<String, Object> params,
                                     final IPalmApiListener<String> listener);

    /**
     * 刷新token
     *
     * @param listener 返回新token
     */
    public abstract void refreshToken(final IPalmApiListener<String> listener);

    /**
     * 获取token
     *
     * @return 返回token信息
     */
    public abstract String getToken();

    /**
     * 获取token过期时间戳
     *
     * @return token过期时间戳
     */
    public abstract long getTokenExpiredTs();

    /**
     * 获取用户信息
     *
     * @return 用户信息Profile
     */
    public abstract Profile getProfile();

    /**
     * 获取登录历史登录记录
     *
     * @param listener 结果监听返回
     */
    public abstract void getLoginRecord(final IPalmApiListener<LoginRecord> listener);

    public abstract void getLastVerifyTime(final IPalmApiListener<Long> listener);

    /**
     * PalmID是否登录
     */
    public abstract boolean isLoggedIn();

    /**
     * OS层面是否登录
     */
    public abstract boolean isOSLoggedIn();

    /**
     * 用户信息变化监听器集合
     */
    public List<IPalmProfileListener> profileListeners = new CopyOnWriteArrayList<>();

    /**
     * 添加用户信息变化监听器
     *
     * @param listener IPalmProfileListener
     */
    public void addProfileListener(IPalmProfileListener listener) {
        // Null is ignored, and a listener already present by equals is not added again. The
        // copy-on-write list lets notifiers iterate over a snapshot while listeners are added or
        // removed.
        if (listener != null && !profileListeners.contains(listener)) {
            profileListeners.add(listener);
        }
    }

    /**
     * 移除用户信息变化监听器
     *
     * @param listener IPalmProfileListener
     */
    public void removeProfileListener(IPalmProfileListener listener) {
        // Null is ignored, and removing a listener that was never added does nothing.
        if (listener != null) {
            profileListeners.remove(listener);
        }
    }

    /**
     * 登录状态监听器
     */
    public List<IPalmLoggedListener> loggedListeners = new CopyOnWriteArrayList<>();

    /**
     * 添加登录状态监听器
     *
     * @param listener IPalmLoggedListener
     */
    public void addLoggedListener(IPalmLoggedListener listener) {
        // Follows the same rules as addProfileListener: null and duplicate listeners are skipped.
        if (listener != null && !loggedListeners.contains(listener)) {
            loggedListeners.add(listener);
        }
    }

    /**
     * 移除登录状态监听器
     *
     * @param listener IPalmLoggedListener
     */
    public void removeLoggedListener(IPalmLoggedListener listener) {
        // Null is ignored, and an absent listener leaves the list unchanged.
        if (listener != null) {
            loggedListeners.remove(listener);
        }
    }

    /**
     * 打开PalmCenter
     *
     * @param activity 上下文环境
     * @param appId    Palm appId
     */
    public abstract void openPalmCenter(final Activity activity, String appId);

    /**
     * 打开用户信息界面
     *
     * @param activity 上下文环境
     * @param appId    Palm appId
     */
    public abstract void openUserProfile(final Activity activity, String appId);

    /**
     * 显示绑定手机号提示弹窗
     *
     * @param activity 上下文环境
     */
    public abstract void showBindPhoneDialog(final Activity activity);

    /**
     * 打开手机号绑定界面
     *
     * @param activity 上下文环境
     * @param appId    Palm appId
     */
    public abstract void openBindingPhone(final Activity activity, String appId);

    /**
     * Palm退出登录
     *
     * @param listener 结果监听返回
     */
    public abstract void logout(final IPalmApiListener<Boolean> listener);

    /**
     * Palm退出登录
     *
     * @param forceLogout 是否强制退出登录
     * @param listener    结果监听返回
     */
    public abstract void logout(final boolean forceLogout, final IPalmApiListener<Boolean> listener);
}
