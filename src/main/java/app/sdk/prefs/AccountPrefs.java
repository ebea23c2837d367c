/*
 * Lazy process-wide holder for the private "AccountPrefs" SharedPreferences file, where linked_id,
 * linked_pkg and linked_bd are kept.
 */
package app.sdk.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.transsion.palmsdk.PalmID;

public class AccountPrefs {
    public final SharedPreferences prefs;
    public static AccountPrefs instance;

    public AccountPrefs() {
        prefs = PalmID.getContext().getSharedPreferences("AccountPrefs", Context.MODE_PRIVATE);
    }

    /**
     * The context argument is unused; the file is opened from PalmID.getContext(), which must
     * therefore be available before the first call.
     */
    public static AccountPrefs getInstance(Context context) {
        if (instance == null) {
            synchronized (AccountPrefs.class) {
                if (instance == null) {
                    instance = new AccountPrefs();
                }
            }
        }
        return instance;
    }
}
