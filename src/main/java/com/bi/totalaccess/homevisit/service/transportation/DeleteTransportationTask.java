/*
 * Runs a DeleteTransportationCallable as a ServiceTask and replies once it is done. It adds
 * nothing to resultData, because the delete response is not parsed.
 */
package com.bi.totalaccess.homevisit.service.transportation;

import android.os.Message;
import android.os.Messenger;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceResponse;
import com.bi.services.ServiceTask;

public class DeleteTransportationTask<T extends ServiceResponse<String>> extends ServiceTask<T> {
    //region Constructors
    @SuppressWarnings("unchecked")
    public DeleteTransportationTask(DeleteTransportationCallable deleteTransportationCallable, Messenger replyTo, Message reply) {
        // Same raw-type cast as the other tasks, letting the callable fill the generic T slot.
        super((ServiceApiCallable<T>) (ServiceApiCallable) deleteTransportationCallable, replyTo, reply);
    }
    //endregion

    //region Overrides
    @Override
    public void done() {
        super.done();

        super.sendReply();
    }
    //endregion
}
