package com.bi.totalaccess.homevisit.service.login;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceRequestJson;
import com.bi.services.ServiceResponse;
import com.bi.totalaccess.homevisit.datamapping.SessionDataMapper;
import com.bi.totalaccess.homevisit.model.Session;
import com.crashlytics.android.Crashlytics;

import java.net.CookieManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Futures task to POST to login by the user.
 */
public class PostLoginCallable extends ServiceApiCallable<ServiceResponse<String>> {

    /**
     * Sent as "username" in the POST body.
     */
    private String username;

    /**
     * Kept in memory and sent in the JSON body, never placed in the URL.
     */
    private String password;


    /**
     * Constructor -- init global data and set up Futures task.
     *
     * @param cm                 -- Session cookie manager
     * @param apiUrlRoot         -- URL prefix for API calls
     * @param username           -- user name
     * @param password           -- password
     */
    public PostLoginCallable(CookieManager cm, String apiUrlRoot, String username, String password) {
        // Uses the overload without credentials, since none exist before login.
        super(cm, apiUrlRoot);

        this.username = username;
        this.password = password;
    }


    /**
     * Session task
     *
     * @return JSON provided by POSTting data to the url
     */
    @Override
    public ServiceResponse<String> call() {

        // create POST body, a JSON object wrapping username and password
        JSONObject postBody = new JSONObject();

        try {
            // A JSONException here is only logged, and the POST proceeds with a partial body.
            postBody.put("username", username);
            postBody.put("password", password);

        } catch (JSONException e) {
            Crashlytics.logException(e);
            e.printStackTrace();
        }

        // build URL
        StringBuilder url = super.baseUrlBuilder("auth/credentials");

        // create "strategy"
        ServiceRequestJson poster = new ServiceRequestJson(cookieManager);

        // actual REST call!!!
        return poster.postJson(url.toString(), postBody);
    }


    /**
     * Get entity from the service call response.
     *
     * @return entity if successful, null otherwise
     */
    public Session getResult(ServiceResponse<String> response) {

        Session session = null;

        // A failed or missing response, or an empty body, gives null.
        if ((response != null) && response.getSuccess()) {

            String json = response.getResult();

            // convert service response to entity object
            if ((json != null) && (json.length() > 0)) {

                try {
                    // The body must be a single JSON object; an array causes a JSONException and a
                    // null result.
                    JSONObject obj = new JSONObject(json);
                    session = SessionDataMapper.toEntity(obj);

                } catch (JSONException e) {
                    // Parse errors are logged and hidden from callers, who see only null.
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        }

        return session;
    }
}
