package com.bi.totalaccess.homevisit.service.login;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceRequestJson;
import com.bi.services.ServiceResponse;

import java.net.CookieManager;

/**
 * Futures task to check if user login session is still current.
 */
public class GetPingCallable extends ServiceApiCallable<ServiceResponse<String>> {

    /**
     * Constructor -- init global data and set up Futures task.
     *
     * @param cm                 -- Session cookie manager
     * @param apiUrlRoot         -- URL prefix for API calls
     * @param apiUrlCredentials  -- URL prefix API calls that look like "parameters in a QueryString"
     */
    public GetPingCallable(CookieManager cm, String apiUrlRoot, String apiUrlCredentials) {
        // Needs credentials as well as cookies so the ping checks the current login.
        super(cm, apiUrlRoot, apiUrlCredentials);
    }


    /**
     * Session task
     *
     * @return JSON provided by GETting the url
     */
    @Override
    public ServiceResponse<String> call() {

        // check session active
        StringBuilder pingUrl = super.baseUrlBuilder("ping");

        // build call "strategy"
        ServiceRequestJson pinger = new ServiceRequestJson(cookieManager, credentials);

        // actual REST call!!!
        return pinger.getJson(pingUrl.toString());
    }
}
