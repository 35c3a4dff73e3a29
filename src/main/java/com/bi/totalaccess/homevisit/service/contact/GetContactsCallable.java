package com.bi.totalaccess.homevisit.service.contact;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceRequestJson;
import com.bi.services.ServiceResponse;
import com.bi.totalaccess.homevisit.datamapping.ClientContactDataMapper;
import com.bi.totalaccess.homevisit.model.ClientContact;
import com.crashlytics.android.Crashlytics;

import java.net.CookieManager;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Futures task to get client contacts from the API given a visit ID.
 */
public class GetContactsCallable extends ServiceApiCallable<ServiceResponse<String>> {

    /**
     * Appended directly to "contacts/", e.g. visit 7 gives "contacts/7".
     */
    private int visitId;


    /**
     * Constructor -- init global data and set up Futures task.
     *
     * @param cm                 -- Session cookie manager
     * @param apiUrlRoot         -- URL prefix for API calls
     * @param apiUrlCredentials  -- URL prefix API calls that look like "parameters in a QueryString"
     * @param visitId            -- unique visit object on the server
     */
    public GetContactsCallable(CookieManager cm, String apiUrlRoot, String apiUrlCredentials, int visitId) {
        // This overload also carries the credentials string, which the JSON request receives
        // alongside the cookies.
        super(cm, apiUrlRoot, apiUrlCredentials);

        this.visitId = visitId;
    }


    /**
     * Session task
     *
     * @return JSON provided by GETting the url
     */
    @Override
    public ServiceResponse<String> call() {

        StringBuilder getterUrl = super.baseUrlBuilder("contacts/");
        getterUrl.append(visitId);

        // build call "strategy"
        ServiceRequestJson getter = new ServiceRequestJson(cookieManager, credentials);

        // actual REST call!!!
        return getter.getJson(getterUrl.toString());
    }


    /**
     * Get entities from the service call response.
     *
     * @return entities if successful, empty list otherwise
     */
    public ArrayList<ClientContact> getResult(ServiceResponse<String> response) {

        // return value
        ArrayList<ClientContact> entities = new ArrayList<>(10);

        // A missing or failed response returns an empty list, never null.
        if ((response != null) && response.getSuccess()) {

            String json = response.getResult();

            // convert service response to entity objects
            if ((json != null) && (json.length() > 0)) {

                try {
                    // Expects a JSON array of contact objects; an empty array gives an empty list.
                    JSONArray array = new JSONArray(json);
                    int c = array.length();

                    for (int i = 0; i < c; i++) {
                        // If any element is not an object, parsing stops there and the contacts
                        // mapped so far are still returned.
                        JSONObject obj = array.getJSONObject(i);
                        ClientContact entity = ClientContactDataMapper.toEntity(obj);
                        entities.add(entity);
                    }


                } catch (JSONException e) {
                    // Errors are logged rather than rethrown, so a partial or empty list is the
                    // only failure signal.
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        }

        return entities;
    }
}
