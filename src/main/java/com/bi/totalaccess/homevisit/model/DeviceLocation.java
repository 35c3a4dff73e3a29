/*
 * Carries one location fix as a Parcelable so it can move between Android components: coordinates,
 * accuracy, time and provider name. The date goes through ParcelHelper's writeDate and readDate,
 * so those two helpers must stay a matching pair. The field order in writeToParcel must match the
 * Parcel constructor.
 */
package com.bi.totalaccess.homevisit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;

import com.bi.core.ParcelHelper;
import com.google.android.gms.maps.model.LatLng;

import java.util.Date;

public class DeviceLocation extends ParcelableCompat implements Parcelable {

    private LatLng location;
    private double accuracy;
    private Date date;
    private String provider;

    public DeviceLocation(LatLng location, double accuracy, Date date, String provider) {
        this.location = location;
        this.accuracy = accuracy;
        this.date = date;
        this.provider = provider;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order is location, accuracy, date, provider, and the private constructor reads in
        // this same order.
        out.writeParcelable(location, 0);
        out.writeDouble(accuracy);
        ParcelHelper.writeDate(out, date);
        out.writeString(provider);
    }

    public static final Parcelable.Creator<DeviceLocation> CREATOR = new Parcelable.Creator<DeviceLocation>() {
        public DeviceLocation createFromParcel(Parcel in) {
            return new DeviceLocation(in);
        }

        public DeviceLocation[] newArray(int size) {
            return new DeviceLocation[size];
        }
    };

    private DeviceLocation(Parcel in) {
        this.location = in.readParcelable(LatLng.class.getClassLoader());
        this.accuracy = in.readDouble();
        this.date = ParcelHelper.readDate(in);
        this.provider = in.readString();
    }

    public LatLng getLocation() {
        return location;
    }

    /**
     * Replaces the coordinates that getLocation returns.
     */
    public void setAddressPoint(LatLng value) {
        this.location = value;
    }

    public double getAccuracy() {
        return accuracy;
    }

    public void setAccuracy(double value) {
        this.accuracy = value;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date value) {
        this.date = value;
    }

    public String getProvider() {
        return provider;
    }

    public void setProvider(String value) {
        this.provider = value;
    }

}
