package com.bi.totalaccess.homevisit.service.apk;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceRequestJson;
import com.bi.services.ServiceResponse;
import com.bi.totalaccess.homevisit.datamapping.AppInfoDataMapper;
import com.bi.totalaccess.homevisit.model.AppInfo;
import com.crashlytics.android.Crashlytics;

import java.net.CookieManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Futures task to get configuration info about an app package from the API.
 */
public class GetConfigCallable extends ServiceApiCallable<ServiceResponse<String>> {

    /**
     * Appended as the last path segment of the request URL, so the config fetched is for exactly
     * this id.
     */
    private long appId;

    /**
     * Constructor -- init global data and set up Futures task.
     *
     * @param cm             -- Session cookie manager
     * @param apiUrlRoot     -- URL prefix for API calls
     * @param appId          -- app package Id
     */
    public GetConfigCallable(CookieManager cm, String apiUrlRoot, long appId) {
        super(cm, apiUrlRoot);

        this.appId = appId;
    }


    /**
     * Session task
     *
     * @return JSON provided by GETting the url
     */
    @Override
    public ServiceResponse<String> call() {

        // build URL
        StringBuilder url = super.baseUrlBuilder("apps/");
        // The id goes straight after "apps/" with no separator, giving e.g. "apps/42" for id 42.
        url.append(appId);

        // build call "strategy"
        ServiceRequestJson getter = new ServiceRequestJson(cookieManager);

        // actual REST call!!!
        return getter.getJson(url.toString());
    }


    /**
     * Get entity from the service call response.
     *
     * @return entity if successful, null otherwise
     */
    public AppInfo getResult(ServiceResponse<String> response) {

        AppInfo appInfo = null;

        // A failed or missing response yields null, the same as an empty or unparsable body.
        if ((response != null) && response.getSuccess()) {

            String json = response.getResult();

            // convert service response to entity object
            if ((json != null) && (json.length() > 0)) {

                try {
                    // The body is read as a JSON array; a bare object throws JSONException and
                    // leaves the result null.
                    JSONArray array = new JSONArray(json);
                    if (array.length() > 0) {
                        // Only the first element is mapped; any further elements are ignored.
                        JSONObject obj = array.getJSONObject(0);
                        appInfo = AppInfoDataMapper.toEntity(obj);
                    }
                } catch (JSONException e) {
                    // Parse errors are logged and swallowed, so callers only ever see null, never
                    // an exception.
                    Crashlytics.logException(e);
                    e.printStackTrace();
                }
            }
        }

        return appInfo;
    }
}
