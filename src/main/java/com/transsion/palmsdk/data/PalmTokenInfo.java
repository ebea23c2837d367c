/*
 * Holds an access token, refresh token, open id, lifetime and update time, built from a JSON
 * string, from another instance or from a Parcel, and written back out as JSON or into a Parcel.
 * toJson emits the snake_case keys, so feeding its output back to the string constructor takes the
 * second branch and restores every field. The Parcel constructor and writeToParcel must keep the
 * same field order: three strings, then the int, then the long.
 */
package com.transsion.palmsdk.data;

import app.sdk.util.PalmHelper;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONObject;

public class PalmTokenInfo extends PalmAuthInfo implements Parcelable {
    public String access_token;
    public int expires_in;
    public String refresh_token;
    public String openid;
    private long update_time;

    public PalmTokenInfo(String tokenInfo) {
        try {
            JSONObject jsonObject = new JSONObject(tokenInfo);
            // A "token" key selects the short shape, which carries only the two tokens; expires_in
            // stays 0, openid null and update_time 0 in that case.
            if (jsonObject.has("token")) {
                access_token = jsonObject.optString("token");
                refresh_token = jsonObject.optString("refreshToken");
            } else {
                access_token = jsonObject.optString("access_token");
                refresh_token = jsonObject.optString("refresh_token");
                // getExpireTime treats this as seconds; when the key is absent it falls back to
                // 7199.
                expires_in = jsonObject.optInt("expires_in", 7199);
                openid = jsonObject.optString("open_id");
                update_time = jsonObject.optLong("update_time");
            }
        } catch (Exception e) {
            // A parse failure is only logged, so the caller still gets an object whose fields keep
            // their defaults.
            PalmHelper.logger.e(Log.getStackTraceString(e));
        }
    }

    /**
     * Copies every field, including the private update_time, so the copy reports the same expiry
     * data as the source.
     */
    public PalmTokenInfo(PalmTokenInfo palmTokenInfo) {
        this.access_token = palmTokenInfo.access_token;
        this.expires_in = palmTokenInfo.expires_in;
        this.refresh_token = palmTokenInfo.refresh_token;
        this.openid = palmTokenInfo.openid;
        this.update_time = palmTokenInfo.update_time;
    }

    public PalmTokenInfo(Parcel in) {
        access_token = in.readString();
        refresh_token = in.readString();
        openid = in.readString();
        expires_in = in.readInt();
        update_time = in.readLong();
    }

    public long getLastUpdateTime() {
        return update_time;
    }

    public long getExpireTime() {
        // Multiplies by a long literal, so 7199 becomes 7199000 milliseconds and large values
        // cannot overflow int.
        return expires_in * 1000L;
    }

    public static final Creator<PalmTokenInfo> CREATOR = new Creator<PalmTokenInfo>() {
        @Override
        public PalmTokenInfo createFromParcel(Parcel in) {
            return new PalmTokenInfo(in);
        }

        @Override
        public PalmTokenInfo[] newArray(int size) {
            return new PalmTokenInfo[size];
        }
    };

    public String toJson() {
        try {
            return new JSONObject()
                    .put("access_token", access_token)
                    .put("refresh_token", refresh_token)
                    .put("open_id", openid)
                    .put("expires_in", expires_in)
                    .put("update_time", update_time)
                    .toString();
        } catch (Exception e) {
            PalmHelper.logger.e(Log.getStackTraceString(e));
        }
        // Reached only when building the JSON throws, so callers must handle a null result.
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(access_token);
        parcel.writeString(refresh_token);
        parcel.writeString(openid);
        parcel.writeInt(expires_in);
        parcel.writeLong(update_time);
    }
}
