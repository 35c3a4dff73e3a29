/*
 * Fetches the photos of one visit as JSON, either all at once or one page at a time, and maps each
 * array element to a Photo. call() builds photos/{visitId} or photos/{visitId}/{count}/{page} and
 * sends a GET with cookies and credentials. getResult turns the response text into a list through
 * PhotoDataMapper.
 */
package com.bi.totalaccess.homevisit.service.photo;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceRequestJson;
import com.bi.services.ServiceResponse;
import com.bi.totalaccess.homevisit.datamapping.PhotoDataMapper;
import com.bi.totalaccess.homevisit.model.Photo;
import com.crashlytics.android.Crashlytics;

import java.net.CookieManager;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPhotosCallable
        extends ServiceApiCallable<ServiceResponse<String>> {

    //region Instance Fields

    private int visitId;

    /**
     * Page number and page size; the paged route is used only when both are positive.
     */
    private int page;

    private int count;

    //endregion

    //region Constructors

    public GetPhotosCallable(CookieManager cookieManager, String apiUrlRoot, String credentials,
                             int visitId) {
        // A count and page of 0 select the unpaged route.
        this(cookieManager, apiUrlRoot, credentials, visitId, 0, 0);
    }

    public GetPhotosCallable(CookieManager cookieManager, String apiUrlRoot, String credentials,
                             int visitId, int count, int page) {
        super(cookieManager, apiUrlRoot, credentials);

        this.visitId = visitId;
        // Page size is capped at 9, so a count of 25 becomes 9. Values of 9 or less, including
        // zero and negatives, pass through unchanged.
        this.count = (count > 9) ? 9 : count;
        this.page = page;
    }

    //endregion

    //region Callable Members

    public ServiceResponse<String> call() {
        StringBuilder urlBuilder = super.baseUrlBuilder("photos/");
        urlBuilder.append(visitId);

        // If either value is zero or negative, the whole list is requested. For example, visit 42
        // with count 9 and page 2 gives photos/42/9/2, but with page 0 it gives photos/42.
        if (count > 0 && page > 0) {
            urlBuilder
                    .append("/")
                    .append(count)
                    .append("/")
                    .append(page);
        }

        ServiceRequestJson helper = new ServiceRequestJson(cookieManager, credentials);
        return helper.getJson(urlBuilder.toString());
    }

    public ArrayList<Photo> getResult(ServiceResponse<String> response) {
        // The list is never null: a failed response, empty text or unparsable JSON all give an
        // empty list.
        ArrayList<Photo> photoList = new ArrayList<Photo>(10);

        if (response != null && response.getSuccess()) {
            String jsonString = response.getResult();

            if (jsonString != null && jsonString.length() > 0) {
                try {
                    JSONArray result = new JSONArray(jsonString);

                    Photo photo;
                    JSONObject photoObject;
                    int resultCount = result.length();
                    for (int resultIndex = 0; resultIndex < resultCount; resultIndex++) {
                        photoObject = result.getJSONObject(resultIndex);
                        photo = PhotoDataMapper.toEntity(photoObject);
                        photoList.add(photo);
                    }
                } catch (JSONException exception) {
                    // A parse error part-way through keeps the photos already mapped, so the list
                    // may come back partial.
                    Crashlytics.logException(exception);
                    exception.printStackTrace();
                }
            }
        }

        return photoList;
    }

    //endregion
}
