/*
 * Maps a visit outcome between a flat JSON object and a VisitOutcome model, and converts between
 * outcome lists and SparseArrays keyed by visit id. toEntity reads the outcome fields itself and
 * passes the same whole object to DeviceLocationDataMapper and ResidenceDataMapper. As a result,
 * location and residence keys sit beside the outcome keys rather than in nested objects. toJson
 * goes the other way: it uses a Gson set up for ResidenceType and Date, then moves the serialized
 * residence out into a residenceDetails entry that sits next to visitOutcome.
 */
package com.bi.totalaccess.homevisit.datamapping;

import android.util.SparseArray;

import com.bi.services.JsonHelper;
import com.bi.totalaccess.homevisit.model.DeviceLocation;
import com.bi.totalaccess.homevisit.model.Residence;
import com.bi.totalaccess.homevisit.model.ResidenceType;
import com.bi.totalaccess.homevisit.model.VisitOutcome;
import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitOutcomeDataMapper {
    /**
     * @param json with the following elements:
     * "visitId":502,"visitedDate":"2016-06-20T20:51:23","visitedType":"H","latitude":40.0,"longitude":-75.0,"success":true,"comment":"Sample comment","caseNumberVerifiedVia":5,
     * "residenceType":"hotel","hotelName":"Hotel","roomNumber":"22","city":"City","streetAddress":"22","zipcode":16085,"state":"Maryland"
     * The device location and residence details are populated through their own mappers.
     * @return a {@link VisitOutcome} from a JSONObject
     */
    public static VisitOutcome toEntity(JSONObject json)   {
        // Null when the input is null or when any read throws, because building the entity is the
        // last step.
        VisitOutcome entity = null;

        try {
            if ( json != null ) {
                int visitId = json.has("visitId") ? json.getInt("visitId") : 0;
                Date visitedDate = json.has("visitedDate") ? JsonHelper.DateFromString(json.getString("visitedDate")) : null;
                String visitedType = json.has("visitedType") ? json.getString("visitedType") : null;

                // DeviceLocationDataMapper receives the full object rather than a sub-object, so
                // the location is built from keys at this same level, like the sample latitude and
                // longitude.
                DeviceLocation deviceLocation = DeviceLocationDataMapper.toEntity(json);
                // success defaults to false when the key is absent.
                boolean success = json.has("success") && json.getBoolean("success");
                String comment = json.has("comment") ? json.getString("comment") : null;
                int caseNumberVerifiedVia = json.has("caseNumberVerifiedVia") ? json.getInt("caseNumberVerifiedVia") : 0;

                // The residence is read from the same top-level object, like the device location.
                Residence residence = ResidenceDataMapper.toEntity(json);

                entity = new VisitOutcome(visitId, visitedDate, visitedType, deviceLocation, success, comment, caseNumberVerifiedVia, residence);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return entity;
    }

    /**
     * Returns a wrapper holding visitOutcome and, when present, residenceDetails. Returns null for
     * a null outcome or on any failure.
     */
    public static JSONObject toJson(VisitOutcome outcome) {
        JSONObject json = null;

        if (outcome != null) {
            try {
                GsonBuilder builder = new GsonBuilder();

                // These adapters decide how ResidenceType values and Date fields are written,
                // including those inside the nested residence; without them Gson would use its own
                // defaults.
                builder.registerTypeAdapter(ResidenceType.class, new GsonHelper.ResidenceTypeSerializer());
                builder.registerTypeAdapter(Date.class, new GsonHelper.DateTimeSerializer());

                Gson gson = builder.create();
                JSONObject input = new JSONObject(gson.toJson(outcome));
                // The residence is found in the serialized output under "residence", which is the
                // key Gson produced for the outcome's residence field.
                JSONObject residence = input.has("residence") ? input.getJSONObject("residence") : null;
                if (residence != null) {
                    // Removing the key stops the residence from appearing twice, once inside
                    // visitOutcome and again as residenceDetails.
                    input.remove("residence");
                }

                json = new JSONObject();
                json.put("visitOutcome", input);
                // When there is no residence, put with a null value removes the key, so the result
                // then holds only visitOutcome.
                json.put("residenceDetails", residence);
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

    /**
     * Converts a list of items into a SparseArray of those items keyed by visit id.
     * @param list of items
     * @return SparseArray of the items
     */
    public static final SparseArray<VisitOutcome> toSparseArray(List<VisitOutcome> list) {
        // A null list counts as empty.
        int len = list == null ? 0 : list.size();
        SparseArray<VisitOutcome> sparseArray = new SparseArray<>(len);

        for (int i = 0; i < len; i++) {
            VisitOutcome item = list.get(i);
            // Keyed as in VisitDataMapper.toSparseArray: the last outcome with a given visit id
            // wins, and a null element throws.
            sparseArray.put(item.getVisitId(), item);
        }

        return sparseArray;
    }

    /**
     * Converts a SparseArray of items back into a list.
     * @param sparseArray SparseArray of the items
     * @return list of items
     */
    public static final List<VisitOutcome> toList(SparseArray<VisitOutcome> sparseArray) {
        int len = sparseArray == null ? 0 : sparseArray.size();
        List<VisitOutcome> list = new ArrayList<>(len);

        for (int i = 0; i < len; i++) {
            // The outcomes come back in ascending visit id order, not in the order they were
            // inserted.
            list.add(sparseArray.valueAt(i));
        }

        return list;
    }
}
