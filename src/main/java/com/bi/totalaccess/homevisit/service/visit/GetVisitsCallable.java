/*
 * Lists the visits for one date. call() sends a GET to the visits path with the date string added,
 * and getResult() turns the JSON array reply into a list of Visit objects through VisitDataMapper.
 * A caller runs call() first and then passes its response into getResult(), as GetVisitsTask does.
 */
package com.bi.totalaccess.homevisit.service.visit;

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

public class GetVisitsCallable extends ServiceApiCallable<ServiceResponse<String>>
{
	private String visitDate;

	public GetVisitsCallable(CookieManager cookieManager, String apiUrlRoot, String credentials, String visitDate)
	{
		super(cookieManager, apiUrlRoot, credentials);

		this.visitDate = visitDate;
	}

	@Override
	public ServiceResponse<String> call()
	{
		StringBuilder sb = super.baseUrlBuilder("visits/");
		// The date is added without encoding, unlike the search keyword, so it must already be
		// valid in a path; a null date would add the text "null".
		sb.append(visitDate);

		ServiceRequestJson serviceRequestJson = new ServiceRequestJson(cookieManager, credentials);
		return serviceRequestJson.getJson(sb.toString());
	}

	public ArrayList<Visit> getResult(ServiceResponse<String> resp)
	{
		// Created before any checks, so a failed response or a null or empty body gives an empty,
		// non-null list.
		ArrayList<Visit> result = new ArrayList<Visit>(20);
		if(resp != null && resp.getSuccess())
		{
			String txtResult = resp.getResult();
			if(txtResult != null && txtResult.length() > 0)
			{
				try
				{
					// A body that is not an array, or an element that is not an object, throws;
					// the catch keeps the visits already added, so the list can be partial.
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
					Crashlytics.logException(ex);
					ex.printStackTrace();
				}
			}
		}

		return result;
	}
}
