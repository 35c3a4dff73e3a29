/*
 * Holds an officer's account id, name and phone number as a Parcelable, so an instance can travel
 * in a Bundle. The int is written first, then the two strings, and the private Parcel constructor
 * reads them back in that order.
 */
package com.bi.totalaccess.homevisit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;

public class VisitingOfficer extends ParcelableCompat implements Parcelable {

    private int accountId;
    private String name;
    private String phoneNumber;

    public VisitingOfficer(int accountId, String name, String phoneNumber) {
        this.accountId = accountId;
        this.name = name;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A null name or phone number is written as null by writeString and comes back as null.
        out.writeInt(accountId);
        out.writeString(name);
        out.writeString(phoneNumber);
    }

    /**
     * Android looks up this public static field named CREATOR; newArray only allocates the array
     * for the framework to fill.
     */
    public static final Parcelable.Creator<VisitingOfficer> CREATOR = new Parcelable.Creator<VisitingOfficer>() {
        public VisitingOfficer createFromParcel(Parcel in) {
            return new VisitingOfficer(in);
        }

        public VisitingOfficer[] newArray(int size) {
            return new VisitingOfficer[size];
        }
    };

    /**
     * Must match writeToParcel's order, the int before the strings, or values end up in the wrong
     * fields.
     */
    private VisitingOfficer(Parcel in) {
        this.accountId = in.readInt();
        this.name = in.readString();
        this.phoneNumber = in.readString();
    }

    public int getAccountId() {
        return accountId;
    }

    public String getName() {
        return name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

}
