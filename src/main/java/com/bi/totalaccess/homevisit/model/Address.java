/*
 * Holds a postal address with map coordinates, country code and time zone id, passes it between
 * Android components as a Parcel, and builds two display lines from it. writeToParcel and the
 * private Parcel constructor must handle the fields in the same order and with matching types,
 * because a Parcel carries no field names. getAddressStreet joins the three street lines, and
 * getCityProvincePostal joins city, state and a hyphenated postal code. Both skip blank parts and
 * share separator helpers that add nothing to an empty builder, so no line starts with a
 * separator.
 */
package com.bi.totalaccess.homevisit.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.os.ParcelableCompat;

import com.bi.core.StringHelper;
import com.google.android.gms.maps.model.LatLng;

public class Address extends ParcelableCompat implements Parcelable {

    private String address1;
    private String address2;
    private String address3;
    private String addressCity;
    private String addressState;
    private String postalCode;
    private LatLng addressPoint;
    private int countryCode;
    private int timeZoneId;

    public Address(String address1, String address2, String address3,
                   String city, String province, String postalCode, LatLng addressPoint,
                   int countryCode, int timeZoneID) {
        this.address1 = address1;
        this.address2 = address2;
        this.address3 = address3;
        this.addressCity = city;
        this.addressState = province;
        this.postalCode = postalCode;
        this.addressPoint = addressPoint;
        this.countryCode = countryCode;
        this.timeZoneId = timeZoneID;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // This order is the parcel layout: six strings, then the point, then the two ints. The
        // Parcel constructor reads them back in exactly this sequence, so adding a field means
        // changing both places.
        out.writeString(address1);
        out.writeString(address2);
        out.writeString(address3);
        out.writeString(addressCity);
        out.writeString(addressState);
        out.writeString(postalCode);
        out.writeParcelable(addressPoint, 0);
        out.writeInt(countryCode);
        out.writeInt(timeZoneId);
    }

    public static final Parcelable.Creator<Address> CREATOR = new Parcelable.Creator<Address>() {
        public Address createFromParcel(Parcel in) {
            return new Address(in);
        }

        public Address[] newArray(int size) {
            return new Address[size];
        }
    };

    private Address(Parcel in) {
        address1 = in.readString();
        address2 = in.readString();
        address3 = in.readString();
        addressCity = in.readString();
        addressState = in.readString();
        postalCode = in.readString();
        // The LatLng class loader lets the framework rebuild the nested Parcelable written by
        // writeParcelable above.
        addressPoint = in.readParcelable(LatLng.class.getClassLoader());
        countryCode = in.readInt();
        timeZoneId = in.readInt();
    }

    public String getAddress1() {
        return address1;
    }

    public void setAddress1(String address1) {
        this.address1 = address1;
    }

    public String getAddress2() {
        return address2;
    }

    public void setAddress2(String address2) {
        this.address2 = address2;
    }

    public String getAddress3() {
        return address3;
    }

    public void setAddress3(String address3) {
        this.address3 = address3;
    }

    public String getCity() {
        return addressCity;
    }

    public void setCity(String city) {
        this.addressCity = city;
    }

    public String getProvince() {
        return addressState;
    }

    public void setProvince(String province) {
        this.addressState = province;
    }

    public String getPostalCode() {
        return postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public LatLng getAddressPoint() {
        return addressPoint;
    }

    public void setAddressPoint(LatLng addressPoint) {
        this.addressPoint = addressPoint;
    }

    public int getCounrtyCode() {
        return countryCode;
    }

    public void setCountryCode(int cCode) {
        this.countryCode = cCode;
    }

    public int getTimeZoneId() {
        return timeZoneId;
    }

    public void setTimeZoneId(int tzId) {
        this.timeZoneId = tzId;
    }

    /**
     * Each line is trimmed with StringHelper.safeTrim and dropped when blank, and a comma-space
     * goes only between kept parts. For example, lines "12 Main St", "   " and "Apt 4" give "12
     * Main St, Apt 4". If only address3 is set, the result is that line with no leading comma, and
     * an empty string comes back when all three are blank.
     */
    public String getAddressStreet() {
        StringBuilder addressBuilder = new StringBuilder();

        String addressString = StringHelper.safeTrim(address1);
        if (!StringHelper.isNullOrWhitespace(addressString)) {
            addressBuilder.append(addressString);
        }
        addressString = StringHelper.safeTrim(address2);
        if (!StringHelper.isNullOrWhitespace(addressString)) {
            addCommaSpace(addressBuilder);
            addressBuilder.append(addressString);
        }
        addressString = StringHelper.safeTrim(address3);
        if (!StringHelper.isNullOrWhitespace(addressString)) {
            addCommaSpace(addressBuilder);
            addressBuilder.append(addressString);
        }
        return addressBuilder.toString();
    }

    /**
     * Null or empty input is returned unchanged. Otherwise the value is trimmed and, when longer
     * than five characters, split after the fifth, so " 123456789 " becomes "12345-6789" while
     * "12345" stays as it is.
     */
    public String getFormattedPostalCode() {
        String value;
        if (StringHelper.isNullOrEmpty(postalCode)) {
            value = postalCode;
        }
        else {
            value = postalCode.trim();
            if (value.length() > 5)  {
                value = String.format("%s-%s", value.substring(0, 5), value.substring(5));
            }
        }
        return value;
    }

    /**
     * City and state are joined by a comma-space and the postal code by a plain space. For
     * example, "Springfield", "IL" and "627011234" give "Springfield, IL 62701-1234", and with no
     * state the result is "Springfield 62701-1234".
     */
    public String getCityProvincePostal() {
        StringBuilder addressBuilder = new StringBuilder();
        String addressString = StringHelper.safeTrim(addressCity);
        if (!StringHelper.isNullOrWhitespace(addressString)) {
            addressBuilder.append(addressString);
        }
        addressString = StringHelper.safeTrim(addressState);
        if (!StringHelper.isNullOrWhitespace(addressString)) {
            addCommaSpace(addressBuilder);
            addressBuilder.append(addressString);
        }
        addressString = getFormattedPostalCode();
        if (!StringHelper.isNullOrWhitespace(addressString)) {
            addSpace(addressBuilder);
            addressBuilder.append(addressString);
        }
        return addressBuilder.toString();
    }

    /**
     * Adds the separator only when something is already in the builder, which keeps the first kept
     * part free of a leading separator.
     */
    private void addCommaSpace(StringBuilder builder){
        if(builder.length() > 0) {
            builder.append(",");
            builder.append(" ");
        }
    }

    private void addSpace(StringBuilder builder){
        if(builder.length() > 0) {
            builder.append(" ");
        }
    }
}
