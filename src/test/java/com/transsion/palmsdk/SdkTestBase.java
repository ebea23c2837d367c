/*
 * Shared Robolectric setup for the SDK tests: each test starts a new AccountServer and points the
 * SDK's host mapping at it, then resets the SDK's singletons as if a new process had started.
 * Subclasses use signIn to create a server session and push its tokens through the account
 * provider, start to create a PalmID, and settle to wait until both the main looper and the shared
 * executor are idle. Heard captures listener callbacks for assertions.
 */
package com.transsion.palmsdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.net.http.HttpClient;
import app.sdk.auth.TokenRefresher;
import app.sdk.prefs.AccountPrefs;
import app.sdk.util.SharedExecutor;

import com.transsion.palmsdk.account.PalmAccProvider;
import com.transsion.palmsdk.account.XNManager;
import com.transsion.palmsdk.auth.PalmAuthManager;
import com.transsion.palmsdk.data.PalmAuthResult;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AccountServer;

/** Each test gets a new Application: the SDK's process-wide singletons start anew with it. */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    protected Application app;
    protected AccountServer server;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = new AccountServer();
        System.setProperty("gslb.map.https://auth.example", server.baseUrl());
        restartProcess();
    }

    /** the SDK's singletons start anew, as in a new process; the app's stored preferences stay */
    protected static void restartProcess() throws Exception {
        // Each reset below matters: a singleton left over would carry one test's state into the
        // next, since stored preferences are not cleared here.
        clearInstances();
        // sAppContext is private, so reflection clears it.
        Field appContext = PalmID.class.getDeclaredField("sAppContext");
        appContext.setAccessible(true);
        appContext.set(null, null);
        HttpClient.instance = null;
        TokenRefresher.instance = null;
        AccountPrefs.instance = null;
        PalmAuthManager.instance = null;
        LocalBroadcastManager.instance = null;
        // Resets the server mode to online, since a test may switch it.
        PalmConstants.SERVER_MODE = PalmConstants.SERVER_ONLINE;
        Constructor<XNManager> constructor = XNManager.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        // XNManager's constructor is private, so reflection builds a fresh instance for its
        // holder.
        XNManager.InstanceHolder.INSTANCE = constructor.newInstance();
    }

    @After
    public void stopServer() throws Exception {
        // Settling first lets queued background requests finish before the server stops.
        settle();
        server.stop();
    }

    /** the account server signs an account in; the session reaches the SDK through its provider's token insert */
    protected JSONObject signIn(String accountId) throws Exception {
        // The server names the account "Nick" plus the id, which is why tests expect nicknames
        // like "Nick alice".
        JSONObject tokens = server.signIn(accountId, "Nick " + accountId);
        ContentValues values = new ContentValues();
        values.put("aToken", tokens.getString("access_token"));
        values.put("rToken", tokens.getString("refresh_token"));
        // The tokens are inserted under the keys aToken and rToken at the provider's /token path,
        // which is how the session reaches the SDK here.
        app.getContentResolver().insert(Uri.parse("content://" + PalmAccProvider.getAuthority(app) + "/token"), values);
        settle();
        return tokens;
    }

    /** forgets the PalmID instances, as a new process of the app would */
    protected static void clearInstances() throws Exception {
        Field instances = PalmID.class.getDeclaredField("sInstanceMap");
        instances.setAccessible(true);
        ((Map<?, ?>) instances.get(null)).clear();
    }

    protected PalmID start(PalmAuthParam param) throws Exception {
        PalmID palmID = PalmID.createInstance(app, param);
        // Settling after createInstance lets startup work such as the config fetch finish before a
        // test asserts.
        settle();
        return palmID;
    }

    protected static PalmAuthParam param() {
        return new PalmAuthParam().setAppid("demo-app").setScopes(Scope.INFO_BASIC);
    }

    /** runs the main looper and waits for the SDK's background work, until both are idle */
    protected static void settle() throws InterruptedException {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) SharedExecutor.getInstance().executor;
        // Three idle checks in a row, 20 ms apart, are needed; any busy check resets the count to
        // 0, so work handed between executor and main looper is waited for. The shortest wait is
        // therefore about 60 ms.
        for (int idle = 0; idle < 3; ) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()
                    || !shadowOf(Looper.getMainLooper()).isIdle();
            idle = busy ? 0 : idle + 1;
            Thread.sleep(20);
        }
    }

    /** what an SDK listener was told */
    protected static class Heard<T> implements PalmID.IPalmApiListener<T>, PalmID.IPalmAuthListener {
        public T value;
        public PalmAuthResult result;
        public Integer errorCode;
        public String errorMessage;
        public boolean cancelled;

        @Override
        public void onSuccess(T value) {
            this.value = value;
        }

        @Override
        public void onSuccess(PalmAuthResult result) {
            this.result = result;
        }

        @Override
        public void onFailure(int errorCode, String errorMessage) {
            this.errorCode = errorCode;
            this.errorMessage = errorMessage;
        }

        @Override
        public void onCancel() {
            cancelled = true;
        }
    }
}
