/*
 * Holds one login session's result as a Parcelable so it can be passed between Android components:
 * session id, token, account id, fail code and password expiry text. writeToParcel and the private
 * Parcel constructor handle the five fields in the same order: long, string, int, int, string. A
 * change to one must be mirrored in the other, since a Parcel is read by position.
 */
package com.bi.totalaccess.homevisit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;

public class Session extends ParcelableCompat implements Parcelable {

    private long id;
    private String token;
    private int accountId;
    private int failCode;
    private String passwordExpiry;

    public Session(long id, String token, int accountId, int failCode, String passwordExpiry) {
        this.id = id;
        this.token = token;
        this.accountId = accountId;
        this.failCode = failCode;
        this.passwordExpiry = passwordExpiry;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(token);
        out.writeInt(accountId);
        out.writeInt(failCode);
        out.writeString(passwordExpiry);
    }

    /**
     * The framework uses CREATOR to rebuild a Session from a Parcel and to size arrays of them; it
     * delegates to the private constructor below.
     */
    public static final Parcelable.Creator<Session> CREATOR = new Parcelable.Creator<Session>() {
        public Session createFromParcel(Parcel in) {
            return new Session(in);
        }

        public Session[] newArray(int size) {
            return new Session[size];
        }
    };

    private Session(Parcel in) {
        this.id = in.readLong();
        this.token = in.readString();
        this.accountId = in.readInt();
        this.failCode = in.readInt();
        this.passwordExpiry = in.readString();
    }

    public long getId() {
        return id;
    }
    public void setId(long value) {
        this.id = value;
    }

    public String getToken() {
        return token;
    }
    public void setToken(String value) {
        this.token = value;
    }

    public int getAccountId() {
        return accountId;
    }
    public void setAccountId(int value) {
        this.accountId = value;
    }

    public int getFailCode() {
        return failCode;
    }
    public void setFailCode(int value) {
        this.failCode = value;
    }

    public String getPasswordExpiry() {
        return passwordExpiry;
    }
    public void setPasswordExpiry(String value) {
        this.passwordExpiry = value;
    }


}
