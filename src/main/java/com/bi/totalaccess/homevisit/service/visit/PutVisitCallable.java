/*
 * Updates one visit with a PUT to the visit path followed by its id. The JSON body carries the id,
 * start date, outcome and officer id. Four constructors fill the fields, and the shorter ones set
 * the date and outcome to null and the officer id to -1 when they are not given.
 */
package com.bi.totalaccess.homevisit.service.visit;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceRequestJson;
import com.bi.services.ServiceResponse;
import com.bi.totalaccess.homevisit.datamapping.VisitOutcomeDataMapper;
import com.bi.totalaccess.homevisit.model.VisitOutcome;
import com.crashlytics.android.Crashlytics;

import java.net.CookieManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PutVisitCallable extends ServiceApiCallable<ServiceResponse<String>>
{
	private int visitId;
	private String visitDate;
	private VisitOutcome outcome;
	private int officerId;

	/**
	 * The only constructor that sets all four values; the other three delegate here.
	 */
	public PutVisitCallable(CookieManager cookieManager, String apiUrlRoot, String credentials, int visitId, String visitDate, VisitOutcome outcome, int officerId)
	{
		super(cookieManager, apiUrlRoot, credentials);

		this.visitId = visitId;
		this.visitDate = visitDate;
		this.outcome = outcome;
		this.officerId = officerId;
	}

	public PutVisitCallable(CookieManager cookieManager, String apiUrlRoot, String credentials, int visitId, String visitDate)
	{
		this(cookieManager, apiUrlRoot, credentials, visitId, visitDate, null, -1);
	}

	public PutVisitCallable(CookieManager cookieManager, String apiUrlRoot, String credentials, int visitId)
	{
		this(cookieManager, apiUrlRoot, credentials, visitId, null, null, -1);
	}

	/**
	 * Sets only the officer id, with no date or outcome.
	 */
	public PutVisitCallable(CookieManager cookieManager, String apiUrlRoot, String credentials, int visitId, int officerId)
	{
		this(cookieManager, apiUrlRoot, credentials, visitId, null, null, officerId);
	}

	@Override
	public ServiceResponse<String> call()
	{
		JSONObject data = new JSONObject();
		try
		{
			data.put("visitId", visitId);
			// The visitDate field is sent as "visitStart"; when it is null, put removes the key,
			// so the body has no start date.
			data.put("visitStart", visitDate);
			// The outcome is passed to VisitOutcomeDataMapper.toJson even when it is null, which
			// is the case for the three shorter constructors.
			data.put("visitResult", VisitOutcomeDataMapper.toJson(outcome));
			// The default -1 is sent as a value and not left out, so the receiver gets officerId
			// -1 when no officer was given.
			data.put("officerId", officerId);
		}
		catch (JSONException ex)
		{
			Crashlytics.logException(ex);
			ex.printStackTrace();
		}

		StringBuilder sb = super.baseUrlBuilder("visit/");
		// The id is in both the path and the body; for example, visitId 7 targets visit/7 with
		// "visitId":7.
		sb.append(visitId);

		ServiceRequestJson serviceRequestJson = new ServiceRequestJson(cookieManager, credentials);
		return serviceRequestJson.putJson(sb.toString(), data);
	}
}
