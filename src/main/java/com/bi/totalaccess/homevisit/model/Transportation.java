/*
 * Holds one client vehicle as filled in by the add screen, which passes it to the service inside a
 * Bundle. writeToParcel and the private Parcel constructor share one field order: an int, two
 * strings, two booleans through ParcelHelper and five strings. A new field has to go in at the
 * same place on both sides, or every value after it lands in the wrong field.
 */
package com.bi.totalaccess.homevisit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;

import com.bi.core.ParcelHelper;

/**
 * A client's vehicle. Gson writes it field by field (TransportationDataMapper.toJson), so the field
 * names are the JSON keys.
 */
public class Transportation extends ParcelableCompat implements Parcelable {

    /**
     * Zero for a vehicle that is not stored yet; the add screen passes the id it was started with,
     * which defaults to 0.
     */
    private int clientTransportationId;
    private String color;
    private String comment;
    private boolean isClientOwner;
    private boolean isPrimary;
    private String make;
    private String model;
    /**
     * Kept as text exactly as typed, not parsed as a number.
     */
    private String modelYear;
    private String plate;
    /**
     * Null when no state was picked in the add screen's list, since that screen sends null for the
     * caption entry.
     */
    private String registrationState;

    /**
     * Arguments follow the field order; the add screen passes the form's untrimmed texts and
     * checkbox states.
     */
    public Transportation(int clientTransportationId, String color, String comment,
                          boolean isClientOwner, boolean isPrimary, String make, String model,
                          String modelYear, String plate, String registrationState) {
        this.clientTransportationId = clientTransportationId;
        this.color = color;
        this.comment = comment;
        this.isClientOwner = isClientOwner;
        this.isPrimary = isPrimary;
        this.make = make;
        this.model = model;
        this.modelYear = modelYear;
        this.plate = plate;
        this.registrationState = registrationState;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Booleans go through ParcelHelper instead of a Parcel method, so the reading side must
        // use ParcelHelper.readBoolean at the same two positions.
        out.writeInt(clientTransportationId);
        out.writeString(color);
        out.writeString(comment);
        ParcelHelper.writeBoolean(out, isClientOwner);
        ParcelHelper.writeBoolean(out, isPrimary);
        out.writeString(make);
        out.writeString(model);
        out.writeString(modelYear);
        out.writeString(plate);
        out.writeString(registrationState);
    }

    /**
     * Android looks up this public static field named CREATOR to rebuild instances from a Parcel.
     */
    public static final Parcelable.Creator<Transportation> CREATOR = new Parcelable.Creator<Transportation>() {
        public Transportation createFromParcel(Parcel in) {
            return new Transportation(in);
        }

        public Transportation[] newArray(int size) {
            return new Transportation[size];
        }
    };

    /**
     * Reads the fields in the order writeToParcel wrote them.
     */
    private Transportation(Parcel in) {
        this.clientTransportationId = in.readInt();
        this.color = in.readString();
        this.comment = in.readString();
        this.isClientOwner = ParcelHelper.readBoolean(in);
        this.isPrimary = ParcelHelper.readBoolean(in);
        this.make = in.readString();
        this.model = in.readString();
        this.modelYear = in.readString();
        this.plate = in.readString();
        this.registrationState = in.readString();
    }

    public int getClientTransportationId() {
        return clientTransportationId;
    }

    public String getColor() {
        return color;
    }

    public String getComment() {
        return comment;
    }

    /**
     * The getters keep the is-prefix of the field names, so the boolean getter is
     * getIsClientOwner, not isClientOwner.
     */
    public boolean getIsClientOwner() {
        return isClientOwner;
    }

    public boolean getIsPrimary() {
        return isPrimary;
    }

    public String getMake() {
        return make;
    }

    public String getModel() {
        return model;
    }

    public String getModelYear() {
        return modelYear;
    }

    public String getPlate() {
        return plate;
    }

    public String getRegistrationState() {
        return registrationState;
    }

}
