/*
 * Tests the SDK's calls to the account server: the daily cloud-config fetch, token refresh and its
 * periodic triggers, open API calls, login record and verify time, the deprecated authorize with
 * an auth code, callback URL parsing and the stored profile. Each test starts PalmID through
 * SdkTestBase, usually signs in there, then settles before checking listener results or the
 * requests the server logged as "METHOD path".
 */
package com.transsion.palmsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Bundle;

import app.sdk.util.PalmHelper;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;

public class ServerJobsTest extends SdkTestBase {

    private long requests(String request) {
        // Counts only exact matches of the logged "METHOD path" string.
        return server.requests.stream().filter(request::equals).count();
    }

    @Test
    public void startFetchesTheCloudConfigAtMostOnceADay() throws Exception {
        start(param());
        SharedPreferences config = app.getSharedPreferences("palm_config", Context.MODE_PRIVATE);
        assertTrue(new JSONObject(config.getString("palm_app_array", "{}")).has("tech.palm.id"));

        // clearInstances keeps the stored preferences, so the restart sees a recent
        // palm_update_time and skips the fetch; the count stays 1.
        clearInstances();
        start(param());
        assertEquals(1, requests("POST /app/cloud/config"));

        // Moving palm_update_time two days back makes the next start fetch again, bringing the
        // count to 2.
        config.edit().putLong("palm_update_time", System.currentTimeMillis() - 2 * PalmConstants.ONE_DAY).commit();
        clearInstances();
        start(param());
        assertEquals(2, requests("POST /app/cloud/config"));
    }

    @Test
    public void refreshTokenStoresTheServersNewToken() throws Exception {
        PalmID palmID = start(param());
        String oldToken = signIn("alice").getString("access_token");

        Heard<String> heard = new Heard<>();
        palmID.refreshToken(heard);
        settle();

        assertNotEquals(oldToken, heard.value);
        assertEquals("alice", server.account(heard.value).id);
        assertEquals(heard.value, palmID.getToken());
        long left = palmID.getTokenExpiredTs();
        // The value is checked as time left in milliseconds: for a 3600 s lifetime it must lie
        // above 3,540,000 and at most 3,600,000.
        assertTrue(left > server.tokenLifetimeSeconds * 1000 - 60_000 && left <= server.tokenLifetimeSeconds * 1000);
    }

    @Test
    public void refreshTokenFailsSignedOutAndDropsASessionTheServerRefuses() throws Exception {
        PalmID palmID = start(param());
        Heard<String> signedOut = new Heard<>();
        palmID.refreshToken(signedOut);
        settle();
        assertEquals(Integer.valueOf(PalmConstants.ERROR_NOT_LOGIN), signedOut.errorCode);

        signIn("bob");
        // With its refresh tokens cleared the server refuses the refresh, which fails with
        // ERROR_TOKEN_TIMEOUT and ends the local session.
        server.refreshTokens.clear();
        assertTrue(palmID.isLoggedIn());
        Heard<String> refused = new Heard<>();
        palmID.refreshToken(refused);
        settle();
        assertEquals(Integer.valueOf(PalmConstants.ERROR_TOKEN_TIMEOUT), refused.errorCode);
        assertFalse(palmID.isLoggedIn());
    }

    @Test
    public void syncReceiverRefreshesOnTheFifthTickAndLaterConnectivityWhenLittleTimeIsLeft() throws Exception {
        start(param());
        // Set before signIn, so the session starts with twenty minutes left.
        server.tokenLifetimeSeconds = 20 * 60;
        signIn("carol");
        // Four time ticks send no refresh; the fifth sends the first GET /client/token.
        for (int tick = 1; tick <= 4; tick++) {
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        }
        settle();
        assertEquals(0, requests("GET /client/token"));
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        settle();
        assertEquals(1, requests("GET /client/token"));

        // A connectivity change just after that refresh sends nothing; after the lifetime is
        // raised to two hours, the next one does, making two.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(1, requests("GET /client/token"));
        server.tokenLifetimeSeconds = 2 * 60 * 60;
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        settle();
        assertEquals(2, requests("GET /client/token"));

        // the new token has two hours left: five more ticks refresh nothing
        for (int tick = 1; tick <= 5; tick++) {
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        }
        settle();
        assertEquals(2, requests("GET /client/token"));
    }

    @Test
    public void callOpenApiGetsWithoutParamsAndPostsWithThem() throws Exception {
        PalmID palmID = start(param());
        String token = signIn("dave").getString("access_token");

        Heard<String> get = new Heard<>();
        // Null params send a GET, a map sends a POST with the map as form fields; the server
        // echoes the method and form back as JSON.
        palmID.callOpenApi("/openapi/photos", token, null, get);
        Heard<String> post = new Heard<>();
        palmID.callOpenApi("/openapi/photos", token, Collections.singletonMap("title", "sea"), post);
        settle();
        assertEquals("GET", new JSONObject(get.value).getString("method"));
        JSONObject posted = new JSONObject(post.value);
        assertEquals("POST", posted.getString("method"));
        assertEquals("sea", posted.getJSONObject("form").getString("title"));
    }

    @Test
    public void callOpenApiRefusesMissingArgumentsAndPassesOnServerErrors() throws Exception {
        PalmID palmID = start(param());
        Heard<String> noPath = new Heard<>();
        // An empty path and a null token are reported as ERROR_ARGUMENT, while an unknown token
        // reaches the server, whose 40003 and "invalid token" are passed on unchanged.
        palmID.callOpenApi("", "token", null, noPath);
        Heard<String> noToken = new Heard<>();
        palmID.callOpenApi("/openapi/photos", null, null, noToken);
        Heard<String> badToken = new Heard<>();
        palmID.callOpenApi("/openapi/photos", "forged", null, badToken);
        settle();
        assertEquals(Integer.valueOf(PalmConstants.ERROR_ARGUMENT), noPath.errorCode);
        assertEquals(Integer.valueOf(PalmConstants.ERROR_ARGUMENT), noToken.errorCode);
        assertEquals(Integer.valueOf(40003), badToken.errorCode);
        assertEquals("invalid token", badToken.errorMessage);
    }

    @Test
    public void loginRecordAndLastVerifyTimeComeFromTheServer() throws Exception {
        PalmID palmID = start(param());
        String token = signIn("erin").getString("access_token");

        Heard<PalmID.LoginRecord> record = new Heard<>();
        // Both queries start before a single settle; their values come from the server's record
        // for the token's account.
        palmID.getLoginRecord(record);
        Heard<Long> verified = new Heard<>();
        palmID.getLastVerifyTime(verified);
        settle();
        assertEquals("phone", record.value.loginType);
        assertEquals(server.account(token).loginTime, record.value.loginTime);
        assertEquals(Long.valueOf(server.account(token).lastVerifyTime), verified.value);
    }

    @Test
    public void deprecatedAuthorizeHandsOverTheServersAuthCode() throws Exception {
        PalmID palmID = start(param());
        Heard<Object> signedOut = new Heard<>();
        // The deprecated authorize needs a signed-in session, failing with ERROR_NOT_LOGIN
        // otherwise.
        palmID.authorize(param(), signedOut);
        settle();
        assertEquals(Integer.valueOf(PalmConstants.ERROR_NOT_LOGIN), signedOut.errorCode);

        signIn("frank");
        Heard<Object> heard = new Heard<>();
        palmID.authorize(param(), heard);
        settle();
        // The auth code from GET /oauth/authorize is handed over as is, with its "ac-" prefix.
        assertTrue(heard.result.getAuthCode().startsWith("ac-"));
        assertEquals(1, requests("GET /oauth/authorize"));

        server.proxyStatus = 200;
        // A status 200 answer with an HTML body is reported as ERROR_HTTP_REQ instead of being
        // parsed as a result.
        server.proxyBody = "<html>sign in to this network</html>";
        Heard<Object> portal = new Heard<>();
        palmID.authorize(param(), portal);
        settle();
        assertEquals(Integer.valueOf(PalmConstants.ERROR_HTTP_REQ), portal.errorCode);
    }

    @Test
    public void aCallbackUrlsFragmentIsReadLikeItsQuery() {
        // parseCallbackUrl reads parameters from the query and from the fragment alike, so code,
        // access_token and error are each found.
        Bundle code = PalmHelper.parseCallbackUrl("https://cb.example/?code=c1&state=s1");
        assertEquals("c1", code.getString("code"));
        Bundle token = PalmHelper.parseCallbackUrl("https://cb.example/#access_token=t1&token_type=Bearer");
        assertEquals("t1", token.getString("access_token"));
        Bundle error = PalmHelper.parseCallbackUrl("https://cb.example/#error=invalid_scope&errorCode=40001");
        assertEquals("invalid_scope", error.getString("error"));
    }

    @Test
    public void getProfileReturnsWhatTheServerGaveAfterSignIn() throws Exception {
        PalmID palmID = start(param());
        // The profile is null before sign-in and is available right after signIn's settle without
        // another request step in the test.
        assertNull(palmID.getProfile());
        signIn("grace");

        PalmID.Profile profile = palmID.getProfile();
        assertNotNull(profile);
        assertEquals("Nick grace", profile.nickname);
        assertEquals("grace@palm.example", profile.username);
        assertEquals("https://avatar.example/grace", profile.avatarUrl);
    }

    @Test
    public void noNetworkEndsAnOpenApiCallIn40103() throws Exception {
        PalmID palmID = start(param());
        // With the network inactive the failure arrives without a settle and the server logs no
        // request.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);

        Heard<String> heard = new Heard<>();
        palmID.callOpenApi("/openapi/photos", "token", null, heard);
        assertEquals(Integer.valueOf(PalmConstants.ERROR_NETWORK), heard.errorCode);
        assertEquals(0, requests("GET /openapi/photos"));
    }
}
