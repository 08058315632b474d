/*
 * Parcelable result of an SNS login: an outcome of success, cancel or failure, plus the access
 * token, id, email, nickname and profile URL on success. writeToParcel and the Parcel constructor
 * must keep the same field order. The outcome is stored as its enum ordinal in one byte.
 */
package com.qualavik.appframework.sns;

import android.os.Parcel;
import android.os.Parcelable;

public class SnsUser implements Parcelable {
    public enum LoginResult {
        Success,
        Canceled,
        Failed
    }

    LoginResult result;
    String accessToken;
    String uid;
    String email;
    String nickname;
    String profileUrl;

    protected SnsUser(Parcel in) {
        // The ordinal is read back as an index into LoginResult, so reordering the enum changes
        // what stored bytes mean.
        result = LoginResult.values()[in.readByte()];
        accessToken = in.readString();
        uid = in.readString();
        email = in.readString();
        nickname = in.readString();
        profileUrl = in.readString();
    }

    public static final Creator<SnsUser> CREATOR = new Creator<SnsUser>() {
        @Override
        public SnsUser createFromParcel(Parcel in) {
            return new SnsUser(in);
        }

        @Override
        public SnsUser[] newArray(int size) {
            return new SnsUser[size];
        }
    };

    public SnsUser() {
    }

    public LoginResult getResult() {
        return result;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getUid() {
        return uid;
    }

    public String getEmail() {
        return email;
    }

    public String getNickname() {
        return nickname;
    }

    public String getProfileUrl() {
        return profileUrl;
    }

    public void setSuccessResult(String accessToken, String id, String email, String nickname, String profileUrl) {
        this.result = LoginResult.Success;
        this.accessToken = accessToken;
        this.uid = id;
        this.email = email;
        this.nickname = nickname;
        this.profileUrl = profileUrl;
    }

    /**
     * Sets only the outcome; the token and profile fields keep their previous values.
     */
    public void setFailResult(LoginResult result) {
        this.result = result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // result must first be set by setSuccessResult or setFailResult, or writing a fresh
        // SnsUser throws on null.
        dest.writeByte((byte) result.ordinal());
        dest.writeString(accessToken);
        dest.writeString(uid);
        dest.writeString(email);
        dest.writeString(nickname);
        dest.writeString(profileUrl);
    }
}
