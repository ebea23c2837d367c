/*
 * Holds a user's nickname, user name and avatar URL, filled from a JSON string or a Parcel. It is
 * written back to a Parcel in the same order the Parcel constructor reads it.
 */
package com.transsion.palmsdk.data;

import app.sdk.util.PalmHelper;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import org.json.JSONObject;

public class PalmUserInfo implements Parcelable {

    public String nickName;
    public String userName;
    public String avatarUrl;

    /**
     * Leaves all three fields null.
     */
    public PalmUserInfo() {

    }

    public PalmUserInfo(String userInfo) {
        try {
            JSONObject jsonObject = new JSONObject(userInfo);
            // optString gives an empty string, not null, for a missing key, so only a parse
            // failure leaves these fields null.
            this.nickName = jsonObject.optString("nickName");
            this.userName = jsonObject.optString("userName");
            this.avatarUrl = jsonObject.optString("avatarUrl");
        } catch (Exception e) {
            // The error is logged and swallowed, so the caller gets an object with null fields.
            PalmHelper.logger.e(Log.getStackTraceString(e));
        }
    }

    public PalmUserInfo(Parcel in) {
        nickName = in.readString();
        userName = in.readString();
        avatarUrl = in.readString();
    }

    public static final Creator<PalmUserInfo> CREATOR = new Creator<PalmUserInfo>() {
        @Override
        public PalmUserInfo createFromParcel(Parcel in) {
            return new PalmUserInfo(in);
        }

        @Override
        public PalmUserInfo[] newArray(int size) {
            return new PalmUserInfo[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The order must match the Parcel constructor, or the fields are read back swapped.
        dest.writeString(nickName);
        dest.writeString(userName);
        dest.writeString(avatarUrl);
    }
}
