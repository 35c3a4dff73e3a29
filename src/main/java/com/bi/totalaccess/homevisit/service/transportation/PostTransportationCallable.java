/*
 * Sends one Transportation record for a visit to the vehicle route as a JSON post. The body holds
 * visitId and the vehicle as converted by TransportationDataMapper.toJson. call() builds the body,
 * posts it with the session cookies and credentials, and returns the raw response without parsing
 * it.
 */
package com.bi.totalaccess.homevisit.service.transportation;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceRequestJson;
import com.bi.services.ServiceResponse;
import com.bi.totalaccess.homevisit.datamapping.TransportationDataMapper;
import com.bi.totalaccess.homevisit.model.Transportation;
import com.crashlytics.android.Crashlytics;

import java.net.CookieManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PostTransportationCallable
        extends ServiceApiCallable<ServiceResponse<String>> {

    //region Instance Fields

    private final int _visitId;
    private final Transportation _transportation;

    //endregion

    //region Constructors

    public PostTransportationCallable(CookieManager cookieManager, String apiUrlRoot, String credentials,
                                      int visitId, Transportation transportation) {
        super(cookieManager, apiUrlRoot, credentials);

        _visitId = visitId;
        _transportation = transportation;
    }

    //endregion

    //region Callable Members

    public ServiceResponse<String> call() {
        JSONObject data = new JSONObject();

        try {
            // Any failure while building the body, including one raised by the mapper, is logged
            // and swallowed. The post is then still sent with whatever fields were added before
            // the failure, for example only visitId.
            data.put("visitId", _visitId);
            data.put("vehicle", TransportationDataMapper.toJson(_transportation));
        }
        catch(JSONException ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }
        catch(Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }

        StringBuilder urlBuilder = super.baseUrlBuilder( "vehicle");

        ServiceRequestJson helper = new ServiceRequestJson(cookieManager, credentials);
        return helper.postJson(urlBuilder.toString(), data);
    }

    //endregion
}
