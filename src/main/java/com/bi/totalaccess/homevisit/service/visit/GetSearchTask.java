/*
 * Wraps GetSearchCallable in a ServiceTask so that the search result reaches the requester as a
 * Messenger reply. When the task is done, the response is parsed into visits and stored under
 * "result" in the reply data, and then the reply is sent.
 */
package com.bi.totalaccess.homevisit.service.visit;

import android.os.Message;
import android.os.Messenger;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceResponse;
import com.bi.services.ServiceTask;
import com.bi.totalaccess.homevisit.model.Visit;

import java.util.ArrayList;

public class GetSearchTask<T extends ServiceResponse<String>> extends ServiceTask<T>
{
	@SuppressWarnings("unchecked")
	public GetSearchTask(GetSearchCallable callable, Messenger messenger, Message sourceMsg)
	{
		// The double cast through the raw ServiceApiCallable type lets a callable typed for
		// ServiceResponse<String> be passed as ServiceApiCallable<T>.
		super((ServiceApiCallable<T>)(ServiceApiCallable)callable, messenger, sourceMsg);
	}

	@Override
	public void done()
	{
		super.done();

		GetSearchCallable visitsCallable = (GetSearchCallable)callable;
		if(visitsCallable != null)
		{
			ArrayList<Visit> list = visitsCallable.getResult(response);
			if(list != null)
				resultData.putParcelableArrayList("result", list);
		}
		// The reply goes out after the list is stored. getResult never returns null, so "result"
		// is set whenever the callable is present, even if it is an empty list.
		super.sendReply();
	}
}
