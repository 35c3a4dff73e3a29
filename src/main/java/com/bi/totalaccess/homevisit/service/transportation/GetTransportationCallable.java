/*
 * Fetches transportation records either for a whole visit or for one record by id, and maps the
 * JSON into Transportation objects. The clientTransportationId chosen at construction decides both
 * the route call() requests and how getResult parses the text. A single record is read as one
 * object, and a visit's records as an array.
 */
package com.bi.totalaccess.homevisit.service.transportation;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceRequestJson;
import com.bi.services.ServiceResponse;
import com.bi.totalaccess.homevisit.datamapping.TransportationDataMapper;
import com.bi.totalaccess.homevisit.model.Transportation;
import com.crashlytics.android.Crashlytics;

import java.net.CookieManager;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetTransportationCallable
        extends ServiceApiCallable<ServiceResponse<String>> {

    //region Instance Fields
    private final int visitId;
    /**
     * Zero, the default from the visit-only constructor, means all vehicles of the visit. Any
     * positive value selects that one record, and visitId is then ignored.
     */
    private final int clientTransportationId;
    //endregion

    //region Constructors
    public GetTransportationCallable(CookieManager cookieManager, String apiUrlRoot, String credentials,
                                     int visitId) {
        this(cookieManager, apiUrlRoot, credentials, visitId, 0);
    }

    public GetTransportationCallable(CookieManager cookieManager, String apiUrlRoot, String credentials,
                                     int visitId, int clientTransportationId){
        super(cookieManager, apiUrlRoot, credentials);

        this.visitId = visitId;
        this.clientTransportationId = clientTransportationId;
    }
    //endregion

    //region Callable Members
    public ServiceResponse<String> call() {
        StringBuilder urlBuilder;
        // Negative ids also fall through to the visit route. For example, id 7 gives vehicle/7,
        // while id 0 with visit 42 gives vehicles/42.
        if (this.clientTransportationId > 0) {
            // Call explicit vehicle route.
            urlBuilder = super.baseUrlBuilder("vehicle/");
            urlBuilder.append(this.clientTransportationId);
        } else {
            // Call all vehicles route.
            urlBuilder = super.baseUrlBuilder("vehicles/");
            urlBuilder.append(visitId);
        }

        ServiceRequestJson helper = new ServiceRequestJson(cookieManager, credentials);
        return helper.getJson(urlBuilder.toString());
    }

    public ArrayList<Transportation> getResult(ServiceResponse<String> response) {
        // The returned list is never null: a failed response, null or empty text, or bad JSON
        // leaves it empty.
        ArrayList<Transportation> vehicles = new ArrayList<Transportation>(10);

        if (response != null && response.getSuccess()) {
            String resultString = response.getResult();

            if (resultString != null) {
                try {
                    if (resultString.length() > 0) {
                        // The parse shape must match the route chosen in call(). vehicle/{id} is
                        // read as one JSONObject and vehicles/{visitId} as a JSONArray, so both
                        // places test the same field.
                        if (clientTransportationId > 0) {
                            JSONObject result = new JSONObject(resultString);
                            vehicles.add(TransportationDataMapper.toEntity(result));

                        } else {
                            JSONArray result = new JSONArray(resultString);
                            int count = result.length();
                            for(int i = 0; i < count; i++) {
                                vehicles.add(TransportationDataMapper.toEntity(result.getJSONObject(i)));
                            }
                        }
                    }
                } catch(JSONException ex) {
                    // A parse error is logged, and whatever was already added is returned, so an
                    // array may come back partly mapped.
                    Crashlytics.logException(ex);
                    ex.printStackTrace();
                }
            }
        }

        return vehicles;
    }
    //endregion
}
