/*
 * Turns one client-contact JSON object into a ClientContact, logging any mapping error to
 * Crashlytics instead of throwing.
 */
package com.bi.totalaccess.homevisit.datamapping;

import com.bi.totalaccess.homevisit.model.ClientContact;
import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

public class ClientContactDataMapper {
    /**
     * @param json with the following elements:
     * {"name":"Sample Contact","relationship":"Sister","phoneNumber":"5555550100"}
     * @return a {@link ClientContact} from a JSONObject, or null when mapping fails
     */
    public static ClientContact toEntity(JSONObject json) {
        ClientContact entity = null;

        try {
            if (json != null) {
                // Missing keys become "" rather than null. A JSON null still passes has, and
                // getString then returns the text "null" for it.
                String name = json.has("name") ? json.getString("name") : "";
                String relationship = json.has("relationship") ? json.getString("relationship") : "";
                String phoneNumber = json.has("phoneNumber") ? json.getString("phoneNumber") : "";

                entity = new ClientContact(name, relationship, phoneNumber);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        // The result is null both for null json and for a failed mapping.
        return entity;
    }
}
