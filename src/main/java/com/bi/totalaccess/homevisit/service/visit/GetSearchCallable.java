/*
 * Runs a keyword search against the service. call() sends a GET to the search path with the
 * keyword added, and getResult() turns the JSON array reply into a list of Visit objects through
 * VisitDataMapper. The two steps are separate, so a caller such as GetSearchTask runs call() first
 * and then passes the response it got back into getResult().
 */
package com.bi.totalaccess.homevisit.service.visit;

import android.net.Uri;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceRequestJson;
import com.bi.services.ServiceResponse;
import com.bi.totalaccess.homevisit.datamapping.VisitDataMapper;
import com.bi.totalaccess.homevisit.model.Visit;
import com.crashlytics.android.Crashlytics;

import java.net.CookieManager;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetSearchCallable extends ServiceApiCallable<ServiceResponse<String>>
{
	private String keyword;

	public GetSearchCallable(CookieManager cookieManager, String apiUrlRoot, String credentials, String keyword)
	{
		super(cookieManager, apiUrlRoot, credentials);

		this.keyword = keyword;
	}

	@Override
	public ServiceResponse<String> call()
	{
		StringBuilder sb = super.baseUrlBuilder("search/");
		// The keyword is encoded, so all of it stays the last path segment of the search URL.
		sb.append(Uri.encode(keyword));

		ServiceRequestJson serviceRequestJson = new ServiceRequestJson(cookieManager, credentials);
		return serviceRequestJson.getJson(sb.toString());
	}

	public ArrayList<Visit> getResult(ServiceResponse<String> resp)
	{
		// The list is created before any checks, so every path returns a non-null list; a failed
		// response or a null or empty body gives an empty list.
		ArrayList<Visit> result = new ArrayList<Visit>(20);
		if(resp != null && resp.getSuccess())
		{
			String txtResult = resp.getResult();
			if(txtResult != null && txtResult.length() > 0)
			{
				try
				{
					// A body that is not a JSON array, or an element that is not an object, throws
					// a JSONException; the catch keeps the visits already added, so the list can
					// be partial.
					JSONArray jObject = new JSONArray(txtResult);

					int count = jObject.length();
					for (int index = 0;index < count;index++ )
					{
						JSONObject jsonObject = jObject.getJSONObject(index);
						Visit visit = VisitDataMapper.toEntity(jsonObject);
						result.add(visit);
					}
				}
				catch (JSONException ex)
				{
					// The error is logged and printed but not rethrown, so the caller only sees a
					// shorter or empty list.
					Crashlytics.logException(ex);
					ex.printStackTrace();
				}
			}
		}

		return result;
	}
}
