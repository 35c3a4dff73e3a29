package com.bi.totalaccess.homevisit.datamapping;

import com.bi.totalaccess.homevisit.model.Residence;
import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

/**
 * Absent numeric fields map to 0 and an absent isOwned to false, so a Residence never carries
 * nulls except the note.
 */
public class ResidenceDataMapper {
    /**
     * @param json with the following elements:
     * {"residenceId":77,"residenceType":2,"liveableArea":1200,"bedroomCount":3,"isOwned":true,"note":"Sample note"}
     * A residenceType that is not a number (e.g. "hotel") maps to 0, unspecified.
     * @return a {@link Residence} from a JSONObject, or null when mapping fails
     */
    public static Residence toEntity(JSONObject json) {
        Residence entity = null;

        try {
            if (json != null) {
                long residenceId = json.has("residenceId") ? json.getLong("residenceId") : 0;
                Object type = json.opt("residenceType");
                // opt returns null for a missing key or JSON null, so both map to 0. Only a Number
                // counts: the text "2" also gives 0, and 2.7 gives 2.
                int residenceType = type instanceof Number ? ((Number) type).intValue() : 0;
                int liveableArea = json.has("liveableArea") ? json.getInt("liveableArea") : 0;
                int bedroomCount = json.has("bedroomCount") ? json.getInt("bedroomCount") : 0;
                // The has check comes first because getBoolean throws on a missing key; that would
                // fail the whole mapping.
                boolean isOwned = json.has("isOwned") && json.getBoolean("isOwned");
                String note = json.isNull("note") ? null : json.getString("note");

                entity = new Residence(residenceId, residenceType, liveableArea, bedroomCount, isOwned, note);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return entity;
    }
}
