/*
 * Drives PalmID through PalmIdApp, which models the account app at a chosen version and signed-in
 * account, to test interactive and silent authorize, results handed to an intent activity and read
 * back with parseIntent, the isOSLoggedIn query, and the activities openPalmCenter and
 * openUserProfile start. Heard records what each listener was told, so a field left null shows a
 * callback that did not come. Most checks call settle first so background work and the main looper
 * have finished.
 */
package com.transsion.palmsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import standin.PalmIdApp;

public class PalmIdAppJobsTest extends SdkTestBase {

    @Test
    public void authorizeSignsInThroughThePalmIdApp() throws Exception {
        // The account app exists and is signed in before the SDK starts.
        PalmIdApp palmIdApp = new PalmIdApp(app, server, "1.0.2.05");
        palmIdApp.signIn("alice");
        PalmID palmID = start(param());
        List<Boolean> logged = new ArrayList<>();
        // The logged listener receives each change of logged-in state; a single true is expected
        // after the sign-in.
        palmID.addLoggedListener(logged::add);

        Heard<Object> heard = new Heard<>();
        palmID.authorize(app, heard);
        settle();
        // The server resolves the returned token to alice, which shows the token comes from a real
        // server session.
        assertEquals("alice", server.account(heard.result.getAccessToken()).id);
        assertNull(heard.errorCode);
        assertEquals("Nick alice", heard.result.getNickName());
        assertEquals("alice@palm.example", heard.result.getUserName());
        assertTrue(palmID.isLoggedIn());
        assertEquals(heard.result.getAccessToken(), palmID.getToken());
        assertEquals("Nick alice", palmID.getProfile().nickname);
        assertEquals(List.of(true), logged);

        Heard<Object> again = new Heard<>();
        // Already signed in, the second authorize delivers the current token with no settle, so
        // the answer arrives synchronously.
        palmID.authorize(app, again);
        assertEquals(palmID.getToken(), again.result.getAccessToken());
    }

    @Test
    public void authorizeEndsInFailureWithoutThePalmIdAppsAnswerOrInCancelOrNoNetwork() throws Exception {
        // No PalmIdApp exists yet, so the first authorize fails with ERROR_REMOTE.
        PalmID palmID = start(param());
        Heard<Object> noApp = new Heard<>();
        palmID.authorize(app, noApp);
        settle();
        assertEquals(Integer.valueOf(PalmConstants.ERROR_REMOTE), noApp.errorCode);

        PalmIdApp palmIdApp = new PalmIdApp(app, server, "1.0.2.05");
        palmIdApp.signIn("bob");
        // the lite SDK has no flow of its own to take a handed-back sign-in
        palmIdApp.handBack = true;
        Heard<Object> handedBack = new Heard<>();
        palmID.authorize(app, handedBack);
        settle();
        assertEquals(Integer.valueOf(PalmConstants.ERROR_HOST_REQ), handedBack.errorCode);

        palmIdApp.handBack = false;
        palmIdApp.cancel = true;
        Heard<Object> cancelled = new Heard<>();
        palmID.authorize(app, cancelled);
        settle();
        assertTrue(cancelled.cancelled);
        assertFalse(palmID.isLoggedIn());

        // With the default network inactive the failure arrives before any settle, so the network
        // check comes before other work.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        Heard<Object> offline = new Heard<>();
        palmID.authorize(app, offline);
        assertEquals(Integer.valueOf(PalmConstants.ERROR_NETWORK), offline.errorCode);
    }

    @Test
    public void silentAuthorizeNeedsARecentSignedInPalmIdAppAndNoEarlierLogout() throws Exception {
        PalmIdApp palmIdApp = new PalmIdApp(app, server, "1.0.1.00");
        PalmID palmID = start(param());
        Heard<Object> old = new Heard<>();
        palmID.authorize(app, true, old);
        settle();
        assertEquals(Integer.valueOf(PalmConstants.ERROR_REMOTE), old.errorCode);

        // a newer version with a two-digit part
        palmIdApp = new PalmIdApp(app, server, "1.0.10.00");
        // This version passes the check, so the failure now comes from nobody being signed in:
        // ERROR_NOT_LOGIN.
        Heard<Object> notSignedIn = new Heard<>();
        palmID.authorize(app, true, notSignedIn);
        settle();
        assertEquals(Integer.valueOf(PalmConstants.ERROR_NOT_LOGIN), notSignedIn.errorCode);

        palmIdApp.signIn("carol");
        // left by the full account library when the user signed out
        app.getSharedPreferences("AccountPrefs", Context.MODE_PRIVATE).edit().putBoolean("user_log_out", true).commit();
        // Even with carol signed in, the stored user_log_out flag turns silent authorize into
        // ERROR_CANCEL.
        Heard<Object> loggedOut = new Heard<>();
        palmID.authorize(app, true, loggedOut);
        settle();
        assertEquals(Integer.valueOf(PalmConstants.ERROR_CANCEL), loggedOut.errorCode);

        app.getSharedPreferences("AccountPrefs", Context.MODE_PRIVATE).edit().remove("user_log_out").commit();
        Heard<Object> signedIn = new Heard<>();
        palmID.authorize(app, true, signedIn);
        settle();
        assertEquals("carol", server.account(signedIn.result.getAccessToken()).id);
        assertTrue(palmID.isLoggedIn());
    }

    @Test
    public void anIntentActivityGetsTheResultThatParseIntentReads() throws Exception {
        new PalmIdApp(app, server, "1.0.2.05").signIn("dave");
        // With an intent activity set, the result goes to that activity instead of the listener,
        // so notCalled.result stays null.
        PalmID palmID = start(param().setIntentActivity("com.example.AuthResultActivity"));
        Heard<Object> notCalled = new Heard<>();
        palmID.authorize(app, notCalled);
        settle();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.example.AuthResultActivity", started.getComponent().getClassName());
        assertNull(notCalled.result);

        Heard<Object> parsed = new Heard<>();
        PalmID.parseIntent(started, parsed);
        assertEquals(palmID.getToken(), parsed.result.getAccessToken());
        assertEquals("Nick dave", parsed.result.getNickName());
        Heard<Object> cancel = new Heard<>();
        // parseIntent maps error_code ERROR_CANCEL to onCancel, any other code such as 40104 to
        // onFailure with that code, and an intent with no extras to onFailure with code 0.
        PalmID.parseIntent(new Intent().putExtra("error_code", PalmConstants.ERROR_CANCEL), cancel);
        assertTrue(cancel.cancelled);
        Heard<Object> failure = new Heard<>();
        PalmID.parseIntent(new Intent().putExtra("error_code", 40104).putExtra("error_message", "failed"), failure);
        assertEquals(Integer.valueOf(40104), failure.errorCode);
        Heard<Object> noExtras = new Heard<>();
        PalmID.parseIntent(new Intent(), noExtras);
        assertEquals(Integer.valueOf(0), noExtras.errorCode);
    }

    @Test
    public void isOSLoggedInAsksThePalmIdAppsProvider() throws Exception {
        PalmIdApp palmIdApp = new PalmIdApp(app, server, "1.0.2.05");
        PalmID palmID = start(param());
        // Asked before and after signIn with no settle between, so the answer is read
        // synchronously each time.
        assertFalse(palmID.isOSLoggedIn());
        palmIdApp.signIn("erin");
        assertTrue(palmID.isOSLoggedIn());
    }

    @Test
    public void palmCenterAndUserProfileOpenInThePalmIdApp() throws Exception {
        PalmID palmID = start(param());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Both activities are started from the given activity inside the package
        // PalmIdApp.PACKAGE.
        palmID.openPalmCenter(activity, "demo-app");
        Intent center = shadowOf(activity).getNextStartedActivity();
        assertEquals(PalmIdApp.PACKAGE, center.getComponent().getPackageName());
        assertEquals("com.transsion.xuanniao.account.center.view.UserCenterActivity", center.getComponent().getClassName());
        palmID.openUserProfile(activity, "demo-app");
        assertEquals("com.transsion.xuanniao.account.center.view.PersonInfoActivity",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // With a null activity nothing is started, and the application context shows no started
        // activity either.
        palmID.openPalmCenter(null, "demo-app");
        palmID.openUserProfile(null, "demo-app");
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
