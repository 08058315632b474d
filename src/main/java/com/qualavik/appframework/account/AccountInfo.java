/*
 * Parcelable holder for a member uid, account type and session key. writeToParcel writes a version
 * number, then the three strings, then any subclass extras. The Parcel constructor reads them back
 * in the same order and passes the stored version to readExtraFromParcel, so a subclass can add
 * fields by overriding the version and extra hooks.
 */
package com.qualavik.appframework.account;

import android.os.Parcel;
import android.os.Parcelable;

public class AccountInfo implements Parcelable {
    protected String memberUid;
    protected String accountType;
    protected String sessionKey;

    /**
     * The read order must match writeToParcel exactly. The leading int is the version the writer
     * reported, not this class's current one.
     */
    protected AccountInfo(Parcel source) {
        int parcelVersion = source.readInt();

        this.memberUid = source.readString();
        this.accountType = source.readString();
        this.sessionKey = source.readString();

        readExtraFromParcel(parcelVersion, source);
    }

    public AccountInfo(String uid, String accountType, String session) {
        memberUid = uid;
        this.accountType = accountType;
        sessionKey = session;
    }

    protected int getParcelVersion() { return 1; }

    protected void readExtraFromParcel(int version, Parcel source) {
    }

    protected void writeExtraToParcel(Parcel dest) {
    }

    @Override
    public int describeContents() { return 0; }

    public String getAccountType() { return accountType; }

    public String getMemberUid() { return memberUid; }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(getParcelVersion());

        dest.writeString(this.memberUid);
        dest.writeString(this.accountType);
        dest.writeString(this.sessionKey);

        writeExtraToParcel(dest);
    }

    public static final Parcelable.Creator<AccountInfo> CREATOR = new Parcelable.Creator<AccountInfo>() {
        @Override
        public AccountInfo createFromParcel(Parcel source) {
            // This creator always builds the base class, whose extra hook reads nothing.
            return new AccountInfo(source);
        }

        @Override
        public AccountInfo[] newArray(int size) {
            return new AccountInfo[size];
        }
    };

}
