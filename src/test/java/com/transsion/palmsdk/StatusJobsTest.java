/*
 * Tests how PalmID reports and follows sign-in state: status callbacks about the account app,
 * logout with and without network, local change broadcasts that reload the profile or sign the app
 * in or out, and sessions bound to PalmIdApp's account across restarts and a second process. A
 * PalmAuthParam with setAppProcess naming another process makes an instance behave as a secondary
 * process, which gets no status callbacks, is refused forced logout and reads the session through
 * the provider. restartProcess keeps stored preferences, so session state survives it unless the
 * account app changes.
 */
package com.transsion.palmsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.sdk.prefs.AccountPrefs;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import standin.PalmIdApp;

public class StatusJobsTest extends SdkTestBase {

    /** what an IPalmStatusListener was told, as "in 100" or "out -102" */
    private static class Status implements PalmID.IPalmStatusListener {
        /**
         * Callbacks are recorded as strings so their order can be compared as one list.
         */
        final List<String> heard = new ArrayList<>();

        @Override
        public void onSignIn(int status, String message) {
            heard.add("in " + status);
        }

        @Override
        public void onSignOut(int status) {
            heard.add("out " + status);
        }
    }

    private static PalmAuthParam secondProcess() {
        return param().setAppProcess("com.example.main");
    }

    /** signs in through the Palm ID app, which links its account */
    private PalmIdApp signInThroughPalmIdApp(PalmID palmID, String accountId) throws Exception {
        PalmIdApp palmIdApp = new PalmIdApp(app, server, "1.0.2.05");
        palmIdApp.signIn(accountId);
        // The listener passed to authorize is discarded; only the resulting session matters to
        // callers.
        palmID.authorize(app, new Heard<>());
        settle();
        return palmIdApp;
    }

    @Test
    public void listenPalmAppStatusReportsThePalmIdAppsSignIn() throws Exception {
        PalmIdApp palmIdApp = new PalmIdApp(app, server, "1.0.2.05");
        PalmID palmID = start(param());
        Status status = new Status();
        // Each call reports once: no signed-in account app gives "out -102", after signIn "in
        // 100", and once the auth action cannot be bound "out -109".
        palmID.listenPalmAppStatus(status);
        settle();
        palmIdApp.signIn("alice");
        palmID.listenPalmAppStatus(status);
        settle();
        shadowOf(app).declareActionUnbindable(PalmConstants.ACTION_PALM_ACCOUNT_AUTH);
        palmID.listenPalmAppStatus(status);
        settle();
        assertEquals(List.of("out -102", "in 100", "out -109"), status.heard);

        restartProcess();
        Status other = new Status();
        // An instance started for another process hears nothing from listenPalmAppStatus.
        start(secondProcess()).listenPalmAppStatus(other);
        settle();
        assertTrue(other.heard.isEmpty());
    }

    @Test
    public void logoutClearsTheSessionAndTellsTheListeners() throws Exception {
        PalmID palmID = start(param());
        signIn("bob");
        List<Boolean> logged = new ArrayList<>();
        palmID.addLoggedListener(logged::add);

        Heard<Boolean> heard = new Heard<>();
        palmID.logout(heard);
        settle();
        assertEquals(Boolean.TRUE, heard.value);
        assertFalse(palmID.isLoggedIn());
        // After logout the token reads as an empty string, not null.
        assertEquals("", palmID.getToken());
        assertEquals(List.of(false), logged);

        Heard<Boolean> signedOut = new Heard<>();
        // Logging out while signed out answers TRUE with no settle, so no request is awaited.
        palmID.logout(signedOut);
        assertEquals(Boolean.TRUE, signedOut.value);
    }

    @Test
    public void logoutNeedsTheNetworkUnlessForcedAndTheMainProcess() throws Exception {
        PalmID palmID = start(param());
        signIn("carol");
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        Heard<Boolean> offline = new Heard<>();
        palmID.logout(offline);
        // Without network a normal logout fails with ERROR_NETWORK at once and keeps the session;
        // a forced logout succeeds offline.
        assertEquals(Integer.valueOf(PalmConstants.ERROR_NETWORK), offline.errorCode);
        assertTrue(palmID.isLoggedIn());

        Heard<Boolean> forced = new Heard<>();
        palmID.logout(true, forced);
        settle();
        assertEquals(Boolean.TRUE, forced.value);
        assertFalse(palmID.isLoggedIn());

        restartProcess();
        Heard<Boolean> other = new Heard<>();
        start(secondProcess()).logout(true, other);
        // Forced logout is refused with ERROR_PROCESS in an instance started for another process,
        // without any settle.
        assertEquals(Integer.valueOf(PalmConstants.ERROR_PROCESS), other.errorCode);
    }

    @Test
    public void localChangesReachTheProfileAndLoggedListeners() throws Exception {
        PalmID palmID = start(param());
        signIn("dave");
        List<PalmID.Profile> profiles = new ArrayList<>();
        palmID.addProfileListener(profiles::add);
        List<Boolean> logged = new ArrayList<>();
        palmID.addLoggedListener(logged::add);
        List<String> sent = new ArrayList<>();
        IntentFilter inner = new IntentFilter(PalmConstants.ACTION_INNER_SIGN_IN);
        inner.addAction(PalmConstants.ACTION_INNER_SIGN_OUT);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(app);
        // Collects the inner sign-in and sign-out local broadcasts the SDK sends in answer to
        // change broadcasts.
        broadcasts.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent.getAction());
            }
        }, inner);

        // A change broadcast without extras reloads the profile, and the profile listener gets
        // "Nick dave".
        broadcasts.sendBroadcast(new Intent(PalmConstants.ACTION_PALM_ID_CHANGE));
        settle();
        assertEquals("Nick dave", profiles.get(0).nickname);

        // With EXTRA_IS_LOGIN true the change leads to one ACTION_INNER_SIGN_IN.
        broadcasts.sendBroadcast(new Intent(PalmConstants.ACTION_PALM_ID_CHANGE).putExtra(PalmConstants.EXTRA_IS_LOGIN, true));
        settle();
        assertEquals(List.of(PalmConstants.ACTION_INNER_SIGN_IN), sent);

        // A stored linked_id that differs from the session makes the next change sign out:
        // ACTION_INNER_SIGN_OUT is sent, linked_id becomes "", and the logged listener gets false.
        AccountPrefs.getInstance(app).prefs.edit().putString("linked_id", "another account").commit();
        broadcasts.sendBroadcast(new Intent(PalmConstants.ACTION_PALM_ID_CHANGE));
        settle();
        assertEquals(List.of(PalmConstants.ACTION_INNER_SIGN_IN, PalmConstants.ACTION_INNER_SIGN_OUT), sent);
        assertEquals("", AccountPrefs.getInstance(app).prefs.getString("linked_id", null));
        assertEquals(List.of(false), logged);
    }

    @Test
    public void aSignOutInThePalmIdAppDropsABoundSession() throws Exception {
        // With setBindTransID(true) the session is bound to PalmIdApp's account.
        PalmID palmID = start(param().setBindTransID(true));
        PalmIdApp palmIdApp = signInThroughPalmIdApp(palmID, "erin");
        assertTrue(palmID.isLoggedIn());

        palmIdApp.account = null;
        // Sent as a system broadcast with EXTRA_IS_LOCAL false; with the account app signed out,
        // the bound session is dropped.
        app.sendBroadcast(new Intent(PalmConstants.ACTION_PALM_ID_CHANGE).putExtra(PalmConstants.EXTRA_IS_LOCAL, false));
        settle();
        assertFalse(palmID.isLoggedIn());
    }

    @Test
    public void startReloadsAChangedProfileAndChecksThePalmIdAppsStatus() throws Exception {
        PalmIdApp palmIdApp = signInThroughPalmIdApp(start(param().setBindTransID(true)), "frank");

        // The nickname changes only in the account app; the restarted start reloads it, so the
        // profile reads "Frank".
        palmIdApp.account.nickname = "Frank";
        restartProcess();
        PalmID palmID = start(param().setBindTransID(true));
        assertTrue(palmID.isLoggedIn());
        assertEquals("Frank", palmID.getProfile().nickname);

        palmIdApp.account = null;
        restartProcess();
        // With the account app signed out, a restarted start with a bound session ends signed out.
        assertFalse(start(param().setBindTransID(true)).isLoggedIn());
    }

    @Test
    public void aSecondProcessUsesTheMainSessionThroughTheProvider() throws Exception {
        start(param());
        // the main process's SDK keeps running behind the provider; this process has no PalmID yet
        clearInstances();
        PalmID palmID = start(secondProcess());
        // The second-process instance starts with no session and no profile.
        assertFalse(palmID.isLoggedIn());
        assertNull(palmID.getProfile());

        PalmIdApp palmIdApp = signInThroughPalmIdApp(palmID, "grace");
        assertTrue(palmID.isLoggedIn());
        assertEquals("grace", server.account(palmID.getToken()).id);
        assertEquals("Nick grace", palmID.getProfile().nickname);
        // After sign-in the stored linked_id equals PalmIdApp's linkedId, and token and profile
        // are readable from this instance.
        assertEquals(palmIdApp.linkedId(), AccountPrefs.getInstance(app).prefs.getString("linked_id", null));
    }
}
