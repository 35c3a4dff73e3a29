/*
 * Wraps PostVisitsCallable in a ServiceTask and, once the task is done, sends the reply without
 * adding any parsed result.
 */
package com.bi.totalaccess.homevisit.service.visit;

import android.os.Message;
import android.os.Messenger;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceResponse;
import com.bi.services.ServiceTask;

public class PostVisitsTask<T extends ServiceResponse<String>> extends ServiceTask<T>
{
	@SuppressWarnings("unchecked")
	public PostVisitsTask(PostVisitsCallable callable, Messenger messenger, Message sourceMsg)
	{
		super((ServiceApiCallable<T>)(ServiceApiCallable)callable, messenger, sourceMsg);
	}

	@Override
	public void done()
	{
		super.done();

		super.sendReply();
	}
}
