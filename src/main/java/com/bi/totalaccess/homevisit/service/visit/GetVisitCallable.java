/*
 * Fetches one visit by its numeric id. call() sends a GET to the visit path with the id added, and
 * getResult() parses the JSON object reply into a single Visit through VisitDataMapper. The caller
 * passes the response from call() into getResult(), as GetVisitTask does.
 */
package com.bi.totalaccess.homevisit.service.visit;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceRequestJson;
import com.bi.services.ServiceResponse;
import com.bi.totalaccess.homevisit.datamapping.VisitDataMapper;
import com.bi.totalaccess.homevisit.model.Visit;
import com.crashlytics.android.Crashlytics;

import java.net.CookieManager;

import org.json.JSONException;
import org.json.JSONObject;

public class GetVisitCallable extends ServiceApiCallable<ServiceResponse<String>>
{
	private int visitId;

	public GetVisitCallable(CookieManager cookieManager, String apiUrlRoot, String credentials, int visitId)
	{
		super(cookieManager, apiUrlRoot, credentials);

		this.visitId = visitId;
	}

	@Override
	public ServiceResponse<String> call()
	{
		StringBuilder sb = super.baseUrlBuilder("visit/");
		// The int is added as decimal text; for example, visitId 42 makes the path end in
		// visit/42.
		sb.append(visitId);

		ServiceRequestJson serviceRequestJson = new ServiceRequestJson(cookieManager, credentials);
		return serviceRequestJson.getJson(sb.toString());
	}

	public Visit getResult(ServiceResponse<String> resp)
	{
		// Stays null when the response failed, the body is null or empty, or the JSON cannot be
		// parsed, so callers must check for null.
		Visit result = null;
		if(resp != null && resp.getSuccess())
		{
			String txtResult = resp.getResult();
			if(txtResult != null && txtResult.length() > 0)
			{
				try
				{
					// A JSON array or other non-object body throws here, and the method returns
					// null.
					JSONObject jObject = new JSONObject(txtResult);

					result =  VisitDataMapper.toEntity(jObject);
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
