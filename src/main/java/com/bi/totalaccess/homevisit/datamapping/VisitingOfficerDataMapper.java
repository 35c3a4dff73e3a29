/*
 * Builds a VisitingOfficer from a JSON object holding an account id, name and phone number. Absent
 * keys default to 0 or an empty string.
 */
package com.bi.totalaccess.homevisit.datamapping;

import com.bi.totalaccess.homevisit.model.VisitingOfficer;
import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

public class VisitingOfficerDataMapper {
    /**
     * @param json with the following elements:
     * "accountId":1234,"name":"The Supervisor", "phoneNumber":"XXXYYYZZZZ"
     * @return a {@link VisitingOfficer} from a JSONObject
     */
    public static VisitingOfficer toEntity(JSONObject json)   {
        VisitingOfficer entity = null;

        try {
            // json is not checked for null, so a null input raises a NullPointerException. The
            // catch below logs it, and null is returned.
            entity = new VisitingOfficer(
                            json.has("accountId") ? json.getInt("accountId") : 0,
                            json.has("name") ? json.getString("name") : "",
                            json.has("phoneNumber") ? json.getString("phoneNumber") : "");
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }
        return entity;
    }
}
