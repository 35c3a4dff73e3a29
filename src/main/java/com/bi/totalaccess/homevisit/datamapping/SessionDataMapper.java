package com.bi.totalaccess.homevisit.datamapping;

import com.bi.totalaccess.homevisit.model.Session;
import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

/**
 * Maps the login reply into a Session. A missing or JSON-null token becomes null, which callers
 * treat as a failed login.
 */
public class SessionDataMapper {
    /**
     * @param json with the following elements:
     * {"id":1,"token":"abc123","accountId":2356,"failCode":0,"passwordExpiry":"06/30/2016 17:00"}
     * @return a {@link Session} from a JSONObject, or null when mapping fails
     */
    public static Session toEntity(JSONObject json) {
        Session entity = null;

        try {
            if (json != null) {
                // A missing id or accountId becomes 0; a value of the wrong type throws and the
                // whole session maps to null.
                long id = json.has("id") ? json.getLong("id") : 0;
                // isNull covers both a missing key and an explicit JSON null, which getString
                // would turn into the text "null".
                String token = json.isNull("token") ? null : json.getString("token");
                int accountId = json.has("accountId") ? json.getInt("accountId") : 0;
                // A missing failCode reads as 0.
                int failCode = json.has("failCode") ? json.getInt("failCode") : 0;
                // The expiry is kept as the text sent, such as "06/30/2016 17:00", and is not
                // parsed here.
                String passwordExpiry = json.isNull("passwordExpiry") ? null : json.getString("passwordExpiry");

                entity = new Session(id, token, accountId, failCode, passwordExpiry);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return entity;
    }
}
