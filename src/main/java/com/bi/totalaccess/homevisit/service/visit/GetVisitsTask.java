/*
 * Wraps GetVisitsCallable in a ServiceTask so that the visits for a date reach the requester as a
 * Messenger reply. When the task is done, the response is parsed and the list is stored under
 * "result" before the reply is sent.
 */
package com.bi.totalaccess.homevisit.service.visit;

import android.os.Message;
import android.os.Messenger;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceResponse;
import com.bi.services.ServiceTask;
import com.bi.totalaccess.homevisit.model.Visit;

import java.util.ArrayList;

public class GetVisitsTask<T extends ServiceResponse<String>> extends ServiceTask<T>
{
	@SuppressWarnings("unchecked")
	public GetVisitsTask(GetVisitsCallable callable, Messenger messenger, Message sourceMsg)
	{
		super((ServiceApiCallable<T>)(ServiceApiCallable)callable, messenger, sourceMsg);
	}

	@Override
	public void done()
	{
		super.done();

		GetVisitsCallable visitsCallable = (GetVisitsCallable)callable;
		if(visitsCallable != null)
		{
			ArrayList<Visit> list = visitsCallable.getResult(response);
			// getResult never returns null, so this check always passes and the key holds a list,
			// possibly empty.
			if(list != null)
				resultData.putParcelableArrayList("result", list);
		}
		super.sendReply();
	}
}
