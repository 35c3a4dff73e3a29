package com.bi.totalaccess.homevisit.datamapping;

import com.bi.totalaccess.homevisit.model.Address;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Maps an address between JSON and Address. The point is kept as flat latitude and longitude keys.
 */
public class AddressDataMapper {
    /**
     * @param json with the following elements:
     * {"address1":"12 Main St","address2":"","address3":"","addressCity":"Denver","addressState":"CO",
     * "postalCode":"80202","latitude":39.75,"longitude":-104.99,"countryCode":1,"timeZoneId":7}
     * @return an {@link Address} from a JSONObject, or null when mapping fails. The point is never
     * null; missing coordinates read as 0.
     */
    public static Address toEntity(JSONObject json) {
        Address entity = null;

        try {
            if (json != null) {
                // isNull is true both for a missing key and for a JSON null, and either gives
                // null.
                String address1 = json.isNull("address1") ? null : json.getString("address1");
                String address2 = json.isNull("address2") ? null : json.getString("address2");
                String address3 = json.isNull("address3") ? null : json.getString("address3");
                String city = json.isNull("addressCity") ? null : json.getString("addressCity");
                String state = json.isNull("addressState") ? null : json.getString("addressState");
                String postalCode = json.isNull("postalCode") ? null : json.getString("postalCode");
                // Missing coordinates become 0, so the point sits at 0,0 instead of being null.
                double latitude = json.isNull("latitude") ? 0 : json.getDouble("latitude");
                double longitude = json.isNull("longitude") ? 0 : json.getDouble("longitude");
                // If the key is present it must hold a number, or text JSONObject can read as one.
                // Otherwise getInt throws and the whole address is null.
                int countryCode = json.has("countryCode") ? json.getInt("countryCode") : 0;
                int timeZoneId = json.has("timeZoneId") ? json.getInt("timeZoneId") : 0;

                entity = new Address(address1, address2, address3, city, state, postalCode,
                        new LatLng(latitude, longitude), countryCode, timeZoneId);
            }
        } catch (Exception e) {
            // Any failure is logged and the whole mapping returns null, not a partly filled
            // address.
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return entity;
    }

    /**
     * Writes the keys toEntity reads. Null text fields are left out.
     * @throws JSONException when a value cannot be written, e.g. a coordinate that is not a number
     */
    public static JSONObject toJson(Address address) throws JSONException {
        JSONObject json = new JSONObject();

        json.put("address1", address.getAddress1());
        json.put("address2", address.getAddress2());
        json.put("address3", address.getAddress3());
        json.put("addressCity", address.getCity());
        // The getter names differ from the JSON keys. These keys must match the ones toEntity
        // reads.
        json.put("addressState", address.getProvince());
        json.put("postalCode", address.getPostalCode());
        LatLng point = address.getAddressPoint();
        // With no point, no coordinates are written, and toEntity reads them back as 0,0.
        if (point != null) {
            json.put("latitude", point.latitude);
            json.put("longitude", point.longitude);
        }
        json.put("countryCode", address.getCounrtyCode());
        json.put("timeZoneId", address.getTimeZoneId());

        return json;
    }
}
