package com.bi.totalaccess.homevisit.service.login;

import android.os.Message;
import android.os.Messenger;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceResponse;
import com.bi.services.ServiceTask;

/**
 * Wraps PostLogoutCallable; the reply carries no parsed result.
 */
public class PostLogoutTask<T extends ServiceResponse<String>> extends ServiceTask<T> {

    /**
     * Constructor
     *
     * @param task        -- HTTP call to execute
     * @param replyTo     -- caller's thread Handler receiving the response
     * @param reply       -- Message to send back to the caller with the response
     */
    public PostLogoutTask(PostLogoutCallable task, Messenger replyTo, Message reply) {
        // Raw-type cast adapts the concrete callable to generic T.
        super((ServiceApiCallable<T>) (ServiceApiCallable) task, replyTo, reply);
    }


    /**
     * Called when the logout task is complete.
     */
    @Override
    public void done() {
        // Base completion runs first so response state is set before the reply goes out.
        super.done();

        super.sendReply();
    }
}
