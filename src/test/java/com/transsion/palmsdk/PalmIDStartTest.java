/*
 * Checks that createInstance turns PalmID.instance from an UninitializedPalmID into a lite
 * PalmIdImpl (fullSdk false), which keeps the given PalmAuthParam and is returned again by
 * instance.
 */
package com.transsion.palmsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.net.Uri;

import auth.sdk.PalmIdImpl;
import auth.sdk.UninitializedPalmID;

import com.transsion.palmsdk.account.PalmAccProvider;

import org.junit.Test;

public class PalmIDStartTest extends SdkTestBase {

    @Test
    public void createInstanceStartsTheLiteSdkAndTheManifestProviderAnswers() throws Exception {
        assertTrue(PalmID.instance(app) instanceof UninitializedPalmID);

        PalmAuthParam param = param();
        PalmID palmID = PalmID.createInstance(app, param);
        settle();

        assertTrue(palmID instanceof PalmIdImpl);
        assertFalse(((PalmIdImpl) palmID).fullSdk);
        assertSame(palmID, PalmID.instance(app));
        assertSame(param, palmID.getAuthParam());
        // The provider declared for the app already answers a /status query after start; its first
        // column reads 0.
        try (Cursor cursor = app.getContentResolver().query(
                Uri.parse("content://" + PalmAccProvider.getAuthority(app) + "/status"), null, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(0, cursor.getInt(0));
        }
    }
}
