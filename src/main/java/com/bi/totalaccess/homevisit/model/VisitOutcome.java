/*
 * Records the result of carrying out a visit: when it happened, its type, the device location,
 * whether it succeeded, a comment, a case-number verification code and the residence seen. It is a
 * Parcelable so that Visit can write it as a nested object and restore it with readParcelable.
 * writeToParcel and the private Parcel constructor must keep the same field order. Unlike Visit,
 * it stores its boolean through ParcelHelper, so the read and write of that field have to use the
 * matching helper pair.
 */
package com.bi.totalaccess.homevisit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;

import com.bi.core.ParcelHelper;

import java.util.Date;

/**
 * This class is the model class representing a Visit Outcome.
 */
public final class VisitOutcome extends ParcelableCompat implements Parcelable {
    private int visitId;
    private Date visitedDate;
    private String visitedType;
    private DeviceLocation visitLocation;
    private boolean success;
    private String comment;
    private int caseNumberVerifiedVia;
    private Residence residence;

    /**
     * Stores the arguments as given, with no checks or copies; the Date, DeviceLocation and
     * Residence references are shared with the caller.
     */
    public VisitOutcome(
            int visitId,
            Date visitedDate,
            String visitedType,
            DeviceLocation visitLocation,
            boolean success,
            String comment,
            int caseNumberVerifiedVia,
            Residence residence
    ) {
        this.visitId = visitId;
        this.visitedDate = visitedDate;
        this.visitedType = visitedType;
        this.visitLocation = visitLocation;
        this.success = success;
        this.comment = comment;
        this.caseNumberVerifiedVia = caseNumberVerifiedVia;
        this.residence = residence;
    }

    /**
     * Reached only through CREATOR. The read sequence mirrors writeToParcel one field at a time,
     * and a mismatch would misread every field after it.
     */
    private VisitOutcome(Parcel source) {
        this.visitId = source.readInt();
        this.visitedDate = ParcelHelper.readDate(source);
        this.visitedType = source.readString();
        this.visitLocation = source.readParcelable(DeviceLocation.class.getClassLoader());
        // Paired with ParcelHelper.writeBoolean in writeToParcel, so both sides agree on how the
        // flag is encoded.
        this.success = ParcelHelper.readBoolean(source);
        this.comment = source.readString();
        this.caseNumberVerifiedVia = source.readInt();
        // The residence is read with its own class loader so that its CREATOR can be located when
        // the outcome is nested inside a Visit parcel.
        this.residence = source.readParcelable(Residence.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Write order here defines the parcel layout that the Parcel constructor reads back; any
        // new field must be added at the same position in both methods.
        dest.writeInt(this.visitId);
        ParcelHelper.writeDate(dest, this.visitedDate);
        dest.writeString(this.visitedType);
        dest.writeParcelable(this.visitLocation, 0);
        ParcelHelper.writeBoolean(dest, this.success);
        dest.writeString(this.comment);
        dest.writeInt(this.caseNumberVerifiedVia);
        dest.writeParcelable(this.residence, 0);
    }

    /**
     * Android looks this field up by the name CREATOR when Visit calls readParcelable for its
     * outcome.
     */
    public static final Parcelable.Creator<VisitOutcome> CREATOR = new Parcelable.Creator<VisitOutcome>() {
        public VisitOutcome createFromParcel(Parcel source) {
            return new VisitOutcome(source);
        }

        public VisitOutcome[] newArray(int size) {
            return new VisitOutcome[size];
        }
    };

    public int getVisitId() {
        return visitId;
    }

    public void setVisitId(int visitId) {
        this.visitId = visitId;
    }

    public Date getVisitedDate() {
        return visitedDate;
    }

    public void setVisitedDate(Date visitedDate) {
        this.visitedDate = visitedDate;
    }

    public String getVisitedType() {
        return visitedType;
    }

    public void setVisitedType(String visitedType) {
        this.visitedType = visitedType;
    }

    public DeviceLocation getVisitLocation() {
        return visitLocation;
    }

    public void setVisitLocation(DeviceLocation visitLocation) {
        this.visitLocation = visitLocation;
    }

    public boolean getSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getCaseNumberVerifiedVia() {
        return caseNumberVerifiedVia;
    }

    public void setCaseNumberVerifiedVia(int caseNumberVerifiedVia) {
        this.caseNumberVerifiedVia = caseNumberVerifiedVia;
    }

    public Residence getResidence() {
        return residence;
    }

    public void setResidence(Residence residence) {
        this.residence = residence;
    }
}
