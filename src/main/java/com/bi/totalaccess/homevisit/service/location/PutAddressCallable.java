package com.bi.totalaccess.homevisit.service.location;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceRequestJson;
import com.bi.services.ServiceResponse;
import com.bi.totalaccess.homevisit.datamapping.AddressDataMapper;
import com.bi.totalaccess.homevisit.model.Address;
import com.crashlytics.android.Crashlytics;

import java.net.CookieManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Futures task to PUT (and verify) an updated client address to the API.
 */
public class PutAddressCallable extends ServiceApiCallable<ServiceResponse<String>> {

    /**
     * Sent both in the body and as the last URL segment, so the two always match.
     */
    private int visitId;

    private Address address;

    /**
     * Sent as "omitResidenceVerification"; the body key differs from the field name.
     */
    private boolean omitResidenceVerificationEvent;


    /**
     * Constructor -- init global data and set up Futures task.
     *
     * @param cm                 -- Session cookie manager
     * @param apiUrlRoot         -- URL prefix for API calls
     * @param apiUrlCredentials  -- URL prefix API calls that look like "parameters in a QueryString"
     * @param visitId            -- unique visit object on the server
     * @param address            -- address data to store in API
     * @param omitEvent          -- whether to omit the residence verification event
     */
    public PutAddressCallable(CookieManager cm, String apiUrlRoot, String apiUrlCredentials,
                              int visitId, Address address, boolean omitEvent) {
        super(cm, apiUrlRoot, apiUrlCredentials);

        this.visitId = visitId;
        this.address = address;
        this.omitResidenceVerificationEvent = omitEvent;
    }


    /**
     * Session task
     *
     * @return JSON provided by PUTting data to the url
     */
    @Override
    public ServiceResponse<String> call() {

        // create PUT body, a JSON object wrapping a visit ID and address data
        JSONObject postBody = new JSONObject();

        // Any failure while building the body is only logged; the PUT still goes out with whatever
        // keys were added before the failure.
        try {
            postBody.put("visitId", visitId);
            // The address is nested as its own JSON object under "address".
            postBody.put("address", AddressDataMapper.toJson(address));
            postBody.put("omitResidenceVerification", omitResidenceVerificationEvent);

        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        } catch (Exception e) {
            // Catches anything else the mapper throws, e.g. on a null address, so call() itself
            // does not throw.
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        // URL is built after the body, e.g. "address/7" for visit 7.
        StringBuilder url = super.baseUrlBuilder("address/");
        url.append(visitId);

        // create PUT strategy
        ServiceRequestJson poster = new ServiceRequestJson(cookieManager, credentials);

        // actual REST call!!!
        return poster.putJson(url.toString(), postBody);
    }
}
