package com.bi.totalaccess.homevisit.datamapping;

import com.bi.totalaccess.homevisit.model.DeviceLocation;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;

public class DeviceLocationDataMapper {
    /**
     * @param json the outcome object, with flat elements:
     * "latitude":40.0,"longitude":-75.0 and optionally "accuracy":12.5,"provider":"gps"
     * @return a {@link DeviceLocation} from a JSONObject, or null when there are no coordinates or
     * mapping fails
     */
    public static DeviceLocation toEntity(JSONObject json) {
        DeviceLocation entity = null;

        try {
            // Without both coordinates there is no location, so the visit does not show as
            // verified.
            if (json != null && !json.isNull("latitude") && !json.isNull("longitude")) {
                // getDouble also accepts numbers sent as strings. Any other value throws, and the
                // result is null.
                LatLng location = new LatLng(json.getDouble("latitude"), json.getDouble("longitude"));
                // A missing accuracy becomes 0. An accuracy sent as JSON null makes getDouble
                // throw, and the whole result is null.
                double accuracy = json.has("accuracy") ? json.getDouble("accuracy") : 0;
                // A missing provider and a null provider both give null.
                String provider = json.isNull("provider") ? null : json.getString("provider");

                entity = new DeviceLocation(location, accuracy, null, provider);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return entity;
    }
}
