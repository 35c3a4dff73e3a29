package com.bi.totalaccess.homevisit.service.login;

import android.os.Message;
import android.os.Messenger;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceResponse;
import com.bi.services.ServiceTask;
import com.bi.totalaccess.homevisit.model.Session;

/**
 * Wraps PostLoginCallable and, once done, puts the parsed Session under "result".
 */
public class PostLoginTask<T extends ServiceResponse<String>> extends ServiceTask<T> {

    /**
     * Constructor
     *
     * @param task        -- HTTP call to execute
     * @param replyTo     -- caller's thread Handler receiving the response
     * @param reply       -- Message to send back to the caller with the response
     */
    public PostLoginTask(PostLoginCallable task, Messenger replyTo, Message reply) {
        // Raw-type double cast lets the concrete callable fit ServiceTask<T>.
        super((ServiceApiCallable<T>) (ServiceApiCallable) task, replyTo, reply);
    }


    /**
     * Called when the login task is complete.
     */
    @Override
    public void done() {
        super.done();

        // extract the result from the service response
        PostLoginCallable loginTask = (PostLoginCallable) callable;

        // prepare results to the caller (if any)
        if (loginTask != null) {
            Session session = loginTask.getResult(response);
            // On failure no "result" is set, so the caller must check for its absence.
            if (session != null) {
                resultData.putParcelable("result", session);
            }
        }

        // The reply is sent whether or not a session was parsed.
        super.sendReply();
    }

}
