/*
 * Describes a residence as a Parcelable: id, type, living area, bedroom count, ownership and a
 * note. The type is stored as a ResidenceType but arrives as an int id through the constructor,
 * the setter and the Parcel. Each path goes through ResidenceType.fromId, so an unknown id becomes
 * UNSPECIFIED instead of null.
 */
package com.bi.totalaccess.homevisit.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;

import com.bi.core.ParcelHelper;

public class Residence extends ParcelableCompat implements Parcelable {

    private long residenceId;
    private ResidenceType residenceType;
    private int liveableArea;
    private int bedroomCount;
    private boolean isOwned;
    private String note;

    public Residence(long residenceId, int residenceTypeId, int liveableArea, int bedroomCount, boolean isOwned, String note) {
        this.residenceId = residenceId;
        this.residenceType = ResidenceType.fromId(residenceTypeId);
        this.liveableArea = liveableArea;
        this.bedroomCount = bedroomCount;
        this.isOwned = isOwned;
        this.note = note;
    }
    /**
     * Leaves id, area and bedroom count at zero, isOwned false and note null. The type is set to
     * UNSPECIFIED so getTitle has a value to show.
     */
    public Residence() {
        this.residenceType = ResidenceType.UNSPECIFIED;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(residenceId);
        // A null type is written as 0, which fromId reads back as UNSPECIFIED, so a null type
        // never survives a round trip.
        out.writeInt(residenceType == null ? 0 : residenceType.getId());
        out.writeInt(liveableArea);
        out.writeInt(bedroomCount);
        // ParcelHelper's writeBoolean here and readBoolean in the Parcel constructor must stay
        // paired, since a Parcel is read in the order it was written.
        ParcelHelper.writeBoolean(out, isOwned);
        out.writeString(note);
    }

    public static final Parcelable.Creator<Residence> CREATOR = new Parcelable.Creator<Residence>() {
        public Residence createFromParcel(Parcel in) {
            return new Residence(in);
        }

        public Residence[] newArray(int size) {
            return new Residence[size];
        }
    };

    private Residence(Parcel in) {
        this.residenceId = in.readLong();
        this.residenceType = ResidenceType.fromId(in.readInt());
        this.liveableArea = in.readInt();
        this.bedroomCount = in.readInt();
        this.isOwned = ParcelHelper.readBoolean(in);
        this.note = in.readString();
    }

    public long getResidenceId() {
        return residenceId;
    }
    public void setResidenceId(long value) {
        this.residenceId = value;
    }

    public ResidenceType getResidenceType() {
        return residenceType;
    }
    public void setResidenceType(int value) {
        this.residenceType = ResidenceType.fromId(value);
    }

    public int getLiveableArea() {
        return liveableArea;
    }
    public void setLiveableArea(int value) {
        this.liveableArea = value;
    }

    public int getBedroomCount() {
        return bedroomCount;
    }
    public void setBedroomCount(int value) {
        this.bedroomCount = value;
    }

    public boolean getIsOwned() {
        return isOwned;
    }
    public void setIsOwned(boolean value) {
        this.isOwned = value;
    }

    public String getNote() {
        return note;
    }
    public void setNote(String value) {
        this.note = value;
    }

    /**
     * Returns null only when the type is null; otherwise returns the localized title string for
     * the type.
     */
    public String getTitle(Context context) {
        return residenceType == null ? null : residenceType.getTitle(context);
    }

}
