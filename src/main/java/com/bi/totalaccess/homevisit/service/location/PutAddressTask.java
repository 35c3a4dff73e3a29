package com.bi.totalaccess.homevisit.service.location;

import android.os.Message;
import android.os.Messenger;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceResponse;
import com.bi.services.ServiceTask;

/**
 * Wraps PutAddressCallable; the reply carries only what the base task records, with no parsed
 * entity added.
 */
public class PutAddressTask<T extends ServiceResponse<String>> extends ServiceTask<T> {

    /**
     * Constructor
     *
     * @param task        -- HTTP call to execute
     * @param replyTo     -- caller's thread Handler receiving the response
     * @param reply       -- Message to send back to the caller with the response
     */
    public PutAddressTask(PutAddressCallable task, Messenger replyTo, Message reply) {
        // The raw-type cast adapts the concrete callable to the generic parameter T.
        super((ServiceApiCallable<T>) (ServiceApiCallable) task, replyTo, reply);
    }


    /**
     * Called when the PUT task is complete
     */
    @Override
    public void done() {
        // The base completion must run before replying so the response is available.
        super.done();

        super.sendReply();
    }
}
