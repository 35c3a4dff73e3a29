/*
 * Asks the service to delete one client transportation record by posting a JSON body with its id
 * to delVehicle. The id is fixed at construction. call() builds the body, sends it with the
 * session cookies and credentials, and returns the raw response without parsing it.
 */
package com.bi.totalaccess.homevisit.service.transportation;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceRequestJson;
import com.bi.services.ServiceResponse;
import com.crashlytics.android.Crashlytics;

import java.net.CookieManager;

import org.json.JSONException;
import org.json.JSONObject;

public class DeleteTransportationCallable
        extends ServiceApiCallable<ServiceResponse<String>> {

    //region Instance Fields
    private final int clientTransportationId;
    //endregion

    //region Constructors
    public DeleteTransportationCallable(CookieManager cookieManager, String apiUrlRoot, String credentials,
                                        int clientTransportationId) {
        super(cookieManager, apiUrlRoot, credentials);

        this.clientTransportationId = clientTransportationId;
    }
    //endregion

    //region Callable Members
    public ServiceResponse<String> call() {
        JSONObject data = new JSONObject();

        try {
            // Errors while building the body are only logged, so the post still goes out even if
            // the id was not added.
            data.put("clientTransportationId", clientTransportationId);
        }
        catch(JSONException ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }
        catch(Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }

        ServiceRequestJson helper = new ServiceRequestJson(cookieManager, credentials);
        return helper.postJson(super.baseUrlBuilder("delVehicle").toString(), data);
    }
    //endregion
}
