/*
 * Converts a client vehicle record between an org.json JSONObject and a Transportation model, in
 * both directions. toEntity reads each known key one by one and puts 0, false or null in place of
 * keys that are absent. toJson hands the whole entity to a default Gson and re-parses the string
 * it produces, so the output keys are the entity's fields as Gson names them. Both methods are
 * static, keep no state, log failures to Crashlytics and return null instead of throwing.
 */
package com.bi.totalaccess.homevisit.datamapping;

import com.bi.totalaccess.homevisit.model.Transportation;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import org.json.JSONException;
import org.json.JSONObject;

public class TransportationDataMapper {
    /**
     * @param json with the following elements:
     *             {"clientTransportationId":1000,"color":"Gold","comment":"Sample comment",
     *             "isClientOwner":true,"isPrimary":true,"make":"Ford","model":"Focus",
     *             "modelYear":"2014","plate":"ABC1234","registrationState":"VA"}
     * @return a Transportation object from a JSONObject
     */
    public static Transportation toEntity(JSONObject json)   {
        // Stays null when json is null or when any read fails, because building the entity is the
        // last step of the try block.
        Transportation entity = null;

        try {
            if (json != null) {
                // Each read checks has() first, so a missing key falls back to a default. A key
                // whose value has the wrong type, such as a non-numeric clientTransportationId,
                // makes the getter throw and aborts the whole mapping.
                int clientTransportationId = json.has("clientTransportationId") ? json.getInt("clientTransportationId") : 0;
                String color = json.has("color") ? json.getString("color") : null;
                String comment = json.has("comment") ? json.getString("comment") : null;
                // The short-circuit AND yields false for an absent flag and reads the real value
                // only when the key exists.
                boolean isClientOwner = json.has("isClientOwner") && json.getBoolean("isClientOwner");
                boolean isPrimary = json.has("isPrimary") && json.getBoolean("isPrimary");
                String make = json.has("make") ? json.getString("make") : null;
                String model = json.has("model") ? json.getString("model") : null;
                String modelYear = json.has("modelYear") ? json.getString("modelYear") : null;
                String plate = json.has("plate") ? json.getString("plate") : null;
                String registrationState = json.has("registrationState") ? json.getString("registrationState") : null;

                entity = new Transportation(
                                clientTransportationId,
                                color, comment,
                                isClientOwner, isPrimary,
                                make, model, modelYear,
                                plate, registrationState);
            }
        } catch (Exception e) {
            // Every exception, including a JSONException from a mistyped value, is logged and
            // swallowed here, so callers see only the null result.
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return entity;
    }

    /**
     * @param entity {@link Transportation}
     * @return a JSON object equivalent to the Transportation entity
     */
    public static JSONObject toJson(Transportation entity) {
        // Null is returned for a null entity and whenever serializing or parsing fails.
        JSONObject json = null;

        if (entity != null) {
            try {
                GsonBuilder builder = new GsonBuilder();
                Gson gson = builder.create();
                // Gson writes the entity as a JSON string, which is then parsed into a JSONObject.
                // The builder registers no adapters, so every field uses Gson's default handling.
                json = new JSONObject(gson.toJson(entity));
            } catch (JSONException e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            } catch (Exception e) {
                Crashlytics.logException(e);
                e.printStackTrace();
            }
        }

        return json;
    }
}
