/*
 * Wraps GetVisitCallable in a ServiceTask. When the task is done, the response is parsed into one
 * Visit, which is stored under "result" in the reply data before the reply is sent through the
 * Messenger.
 */
package com.bi.totalaccess.homevisit.service.visit;

import android.os.Message;
import android.os.Messenger;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceResponse;
import com.bi.services.ServiceTask;
import com.bi.totalaccess.homevisit.model.Visit;

public class GetVisitTask<T extends ServiceResponse<String>> extends ServiceTask<T>
{
	@SuppressWarnings("unchecked")
	public GetVisitTask(GetVisitCallable callable, Messenger messenger, Message sourceMsg)
	{
		super((ServiceApiCallable<T>)(ServiceApiCallable)callable, messenger, sourceMsg);
	}

	@Override
	public void done()
	{
		super.done();

		GetVisitCallable visitCallable = (GetVisitCallable)callable;
		if(visitCallable != null)
		{
			Visit visit = visitCallable.getResult(response);
			// A null visit, from a failed or unparsable response, leaves "result" out of the reply
			// data; the reply is still sent.
			if(visit != null)
				resultData.putParcelable("result", visit);
		}
		super.sendReply();
	}
}
