package com.bi.totalaccess.homevisit.service.login;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceRequestJson;
import com.bi.services.ServiceResponse;

import java.net.CookieManager;

/**
 * Futures task to POST to logout by the user.
 */
public class PostLogoutCallable extends ServiceApiCallable<ServiceResponse<String>> {


    /**
     * Constructor -- init global data and set up Futures task.
     *
     * @param cm                 -- Session cookie manager
     * @param apiUrlRoot         -- URL prefix for API calls
     * @param token              -- unique logged in user
     */
    public PostLogoutCallable(CookieManager cm, String apiUrlRoot, String token) {
        // The token is passed in the credentials slot of the base constructor.
        super(cm, apiUrlRoot, token);
    }


    /**
     * Session task
     *
     * @return JSON provided by POSTting data to the url
     */
    @Override
    public ServiceResponse<String> call() {

        // build URL
        StringBuilder url = super.baseUrlBuilder("auth/logout");

        // create strategy to get and marshall JSON
        ServiceRequestJson poster = new ServiceRequestJson(cookieManager, credentials);

        // REST call!!!
        return poster.postJson(url.toString());
    }
}
