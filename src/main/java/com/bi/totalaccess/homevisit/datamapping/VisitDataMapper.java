/*
 * Builds a Visit from a server JSON object, and converts between lists of visits and SparseArrays
 * keyed by visit id. toEntity reads scalar and date fields itself, parsing dates through
 * JsonHelper. It hands each nested object to the matching mapper: AddressDataMapper,
 * ResidenceDataMapper, TransportationDataMapper, VisitOutcomeDataMapper or
 * VisitingOfficerDataMapper. toSparseArray and toList work as a pair. A round trip through them
 * drops duplicate ids and reorders the visits by id.
 */
package com.bi.totalaccess.homevisit.datamapping;

import android.util.SparseArray;

import com.bi.services.JsonHelper;
import com.bi.totalaccess.homevisit.model.Address;
import com.bi.totalaccess.homevisit.model.Residence;
import com.bi.totalaccess.homevisit.model.Transportation;
import com.bi.totalaccess.homevisit.model.Visit;
import com.bi.totalaccess.homevisit.model.VisitOutcome;
import com.bi.totalaccess.homevisit.model.VisitingOfficer;
import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class VisitDataMapper {
    /**
     * @param json with the following elements:
     * {"visitId":500,"caseNumber":"AB000001","visitType":"7","visitDate":"21-04-16","startDate":"","endDate":"","clientDisplayName":"Sample Client","homePhone":"5555550100","workPhone":"5555550101","mobilePhone":"5555550102","primaryPhoneId":1,"programStage":"Sample Stage","nextOfficeVisit":"MV","nextCourtHearing":"MS","visitAddress":{},"residenceDetails":{},"caseNumberVerifiedVia":1,"clientVehicle":{},"visitOutcome":{},referenceId=1234,accountId=2356,name="Sample Officer"}
     * Nested objects like visitAddress, residenceDetails, clientVehicle, visitOutcome and visitingOfficer are populated through their own mappers.
     * @return a {@link Visit} from a JSONObject
     */
    public static Visit toEntity(JSONObject json)   {
        // Stays null for a null input, or if any field read or nested call throws out of the try
        // block.
        Visit entity = null;

        try {
            if (json != null) {
                int visitId = json.has("visitId") ? json.getInt("visitId") : 0;
                String caseNumber = json.has("caseNumber") ? json.getString("caseNumber") : null;
                String visitType = json.has("visitType") ? json.getString("visitType") : null;
                // visitDate, dueDate and startDate go through DateFromString, while the two
                // calendar fields go through DateTimeFromString. An empty string, like the sample
                // startDate, is passed to JsonHelper unchanged.
                Date visitDate = json.has("visitDate") ? JsonHelper.DateFromString(json.getString("visitDate")) : null;
                Date dueDate = json.has("dueDate") ? JsonHelper.DateFromString(json.getString("dueDate")) : null;
                Date startDate = json.has("startDate") ? JsonHelper.DateFromString(json.getString("startDate")) : null;
                Date calendarStartDate = json.has("calendarStartDate") ? JsonHelper.DateTimeFromString(json.getString("calendarStartDate")) : null;
                Date calendarEndDate = json.has("calendarEndDate") ? JsonHelper.DateTimeFromString(json.getString("calendarEndDate")) : null;
                String clientDisplayName = json.has("clientDisplayName") ? json.getString("clientDisplayName") : null;

                // Unlike the other text fields, the three phone numbers default to an empty string
                // rather than null when their key is absent.
                String homePhone = json.has("homePhone") ? json.getString("homePhone") : "";
                String workPhone = json.has("workPhone") ? json.getString("workPhone") : "";
                String mobilePhone = json.has("mobilePhone") ? json.getString("mobilePhone") : "";
                int primaryPhoneId = json.has("primaryPhoneId") ? json.getInt("primaryPhoneId") : 0;

                String programStage = json.has("programStage") ? json.getString("programStage") : null;
                String nextOfficeVisit = json.has("nextOfficeVisit") ? json.getString("nextOfficeVisit") : null;
                String nextCourtHearing = json.has("nextCourtHearing") ? json.getString("nextCourtHearing") : null;
                // getJSONObject throws when the key holds something other than an object, and that
                // aborts the whole visit. A nested mapper that catches its own errors, as
                // TransportationDataMapper does, yields only a null part instead.
                Address visitAddress = json.has("visitAddress") ? AddressDataMapper.toEntity(json.getJSONObject("visitAddress")) : null;

                Residence residence = json.has("residenceDetails") ? ResidenceDataMapper.toEntity(json.getJSONObject("residenceDetails")) : null;
                Transportation transportation = json.has("clientVehicle") ? TransportationDataMapper.toEntity(json.getJSONObject("clientVehicle")) : null;

                VisitOutcome visitOutcome = json.has("visitOutcome") ? VisitOutcomeDataMapper.toEntity(json.getJSONObject("visitOutcome")) : null;

                int referenceId = json.has("referenceId") ? json.getInt("referenceId") : 0;
                VisitingOfficer visitingOfficer = json.has("visitingOfficer") ? VisitingOfficerDataMapper.toEntity(json.getJSONObject("visitingOfficer")) : null;
                // addressChangeCausesRv and order default to false and 0. This ternary form
                // behaves the same as the && form used for flags in the other mappers.
                boolean addressChangeCausesRv = json.has("addressChangeCausesRv") ? json.getBoolean("addressChangeCausesRv") : false;
                int order = json.has("order") ? json.getInt("order") : 0;

                // Arguments must follow the Visit constructor's order exactly. visitOutcome is
                // passed before transportation here, although the two are read in the opposite
                // order.
                entity = new Visit(visitId, caseNumber, visitType, visitDate, dueDate, startDate, calendarStartDate, calendarEndDate, clientDisplayName,
                        homePhone, workPhone, mobilePhone, primaryPhoneId, programStage, nextOfficeVisit, nextCourtHearing,
                        visitAddress, residence, visitOutcome, transportation, referenceId, visitingOfficer, addressChangeCausesRv, order);
            }
        } catch (Exception e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        return entity;
    }

    /**
     * Converts a list of items into a SparseArray of those items keyed by visit id.
     * @param list of items
     * @return SparseArray of the items
     */
    public static final SparseArray<Visit> toSparseArray(List<Visit> list) {
        // A null list counts as empty and yields an empty SparseArray, not null.
        int len = list == null ? 0 : list.size();
        SparseArray<Visit> sparseArray = new SparseArray<>(len);

        for (int i = 0; i < len; i++) {
            Visit item = list.get(i);
            // Each visit is keyed by getVisitId(), and a later visit with the same id replaces the
            // earlier one: ids 5, 3, 5 leave two entries. A null element throws a
            // NullPointerException here, since this method has no try block.
            sparseArray.put(item.getVisitId(), item);
        }

        return sparseArray;
    }

    /**
     * Converts a SparseArray of items back into a list.
     * @param sparseArray SparseArray of the items
     * @return list of items
     */
    public static final List<Visit> toList(SparseArray<Visit> sparseArray) {
        // A null array gives an empty list.
        int len = sparseArray == null ? 0 : sparseArray.size();
        List<Visit> list = new ArrayList<>(len);

        for (int i = 0; i < len; i++) {
            // valueAt walks the entries in ascending key order, so the list comes back sorted by
            // visit id, not in insertion order: ids 5, 3 return as 3, 5.
            list.add(sparseArray.valueAt(i));
        }

        return list;
    }
}
