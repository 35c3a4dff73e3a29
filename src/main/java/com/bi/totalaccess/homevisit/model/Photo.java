/*
 * Holds a photo id and its base64 image text as a Parcelable; the int is written before the string
 * and read back in that same order.
 */
package com.bi.totalaccess.homevisit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;

/**
 * One client photo; the image is kept as the base64 text the server sends.
 */
public class Photo extends ParcelableCompat implements Parcelable {

    private int photoId;
    private String photo;

    public Photo(int photoId, String photo) {
        this.photoId = photoId;
        this.photo = photo;
    }

    @Override
    public int describeContents() {
        // Nothing such as a file descriptor is written, so no special contents are flagged.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt(photoId);
        out.writeString(photo);
    }

    public static final Parcelable.Creator<Photo> CREATOR = new Parcelable.Creator<Photo>() {
        public Photo createFromParcel(Parcel in) {
            return new Photo(in);
        }

        public Photo[] newArray(int size) {
            return new Photo[size];
        }
    };

    /**
     * Mirrors writeToParcel: the id first, then the text, which may be null.
     */
    private Photo(Parcel in) {
        this.photoId = in.readInt();
        this.photo = in.readString();
    }

    /**
     * The image as base64 text, or null.
     */
    public String getPhoto() {
        return photo;
    }

}
