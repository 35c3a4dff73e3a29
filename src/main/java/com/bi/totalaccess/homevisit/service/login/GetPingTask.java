package com.bi.totalaccess.homevisit.service.login;

import android.os.Message;
import android.os.Messenger;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceResponse;
import com.bi.services.ServiceTask;

/**
 * Wraps GetPingCallable; adds no result data beyond what the base task sets.
 */
public class GetPingTask<T extends ServiceResponse<String>> extends ServiceTask<T> {

	/**
	 * Constructor
	 *
	 * @param task        -- HTTP call to execute
	 * @param replyTo     -- caller's thread Handler receiving the response
	 * @param reply       -- Message to send back to the caller with the response
	 */
	public GetPingTask(GetPingCallable task, Messenger replyTo, Message reply) {
		// Cast through the raw type to fit ServiceTask's generic parameter.
		super((ServiceApiCallable<T>) (ServiceApiCallable) task, replyTo, reply);
	}


	/**
	 * Called when the ping task is complete.
	 */
	@Override
	public void done() {
		// Completes base handling first so the reply reflects the finished call.
		super.done();

		super.sendReply();
	}
}
