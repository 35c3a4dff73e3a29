/*
 * Holds a contact's name, relationship and phone number as a Parcelable, so an instance can be put
 * in a Bundle or Intent. writeToParcel and the private Parcel constructor must keep the same order
 * of three strings.
 */
package com.bi.totalaccess.homevisit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;

/**
 * A personal contact of the client.
 */
public class ClientContact extends ParcelableCompat implements Parcelable {

    private String name;
    private String relationship;
    private String phoneNumber;

    public ClientContact(String name, String relationship, String phoneNumber) {
        this.name = name;
        this.relationship = relationship;
        this.phoneNumber = phoneNumber;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // A null field is written as null by writeString, and readString returns null for it
        // again.
        out.writeString(name);
        out.writeString(relationship);
        out.writeString(phoneNumber);
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<ClientContact> CREATOR = new Parcelable.Creator<ClientContact>() {
        public ClientContact createFromParcel(Parcel in) {
            return new ClientContact(in);
        }

        public ClientContact[] newArray(int size) {
            return new ClientContact[size];
        }
    };

    /**
     * Reads name, relationship and phone number in the order writeToParcel wrote them; changing
     * one side alone would swap values between fields.
     */
    private ClientContact(Parcel in) {
        this.name = in.readString();
        this.relationship = in.readString();
        this.phoneNumber = in.readString();
    }

    public String getName() {
        return name;
    }

    public String getRelationship() {
        return relationship;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

}
