/*
 * Schedules a visit by sending a POST to the schedule path with a JSON body that holds the
 * reference id, visit date and visit id. There is no getResult, and PostVisitsTask sends the reply
 * without parsing anything.
 */
package com.bi.totalaccess.homevisit.service.visit;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceRequestJson;
import com.bi.services.ServiceResponse;
import com.crashlytics.android.Crashlytics;

import java.net.CookieManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PostVisitsCallable extends ServiceApiCallable<ServiceResponse<String>>
{
	private int referenceId;
	private String visitDate;
	private int visitId;

	public PostVisitsCallable(CookieManager cookieManager, String apiUrlRoot, String credentials, int referenceId, String visitDate, int visitId)
	{
		super(cookieManager, apiUrlRoot, credentials);

		this.referenceId = referenceId;
		this.visitDate = visitDate;
		this.visitId = visitId;
	}

	@Override
	public ServiceResponse<String> call()
	{
		JSONObject data = new JSONObject();
		try
		{
			data.put("referenceId", referenceId);
			// A null visitDate makes JSONObject.put remove the key, so the body then has no
			// visitDate.
			data.put("visitDate", visitDate);
			data.put("visitId", visitId);
		}
		catch (JSONException ex)
		{
			// The exception is logged, and the request is still posted with the keys put before
			// the failure.
			Crashlytics.logException(ex);
			ex.printStackTrace();
		}

		// The path has no trailing slash or id; the ids travel only in the body.
		StringBuilder sb = super.baseUrlBuilder("schedule");

		ServiceRequestJson serviceRequestJson = new ServiceRequestJson(cookieManager, credentials);
		return serviceRequestJson.postJson(sb.toString(), data);
	}
}
