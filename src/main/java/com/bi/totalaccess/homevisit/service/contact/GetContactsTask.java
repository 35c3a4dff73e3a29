package com.bi.totalaccess.homevisit.service.contact;

import android.os.Message;
import android.os.Messenger;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceResponse;
import com.bi.services.ServiceTask;
import com.bi.totalaccess.homevisit.model.ClientContact;

import java.util.ArrayList;

/**
 * Wraps GetContactsCallable and, once done, puts the parsed contacts under "result" before
 * replying.
 */
public class GetContactsTask<T extends ServiceResponse<String>> extends ServiceTask<T> {

    /**
     * Constructor
     *
     * @param task        -- HTTP call to execute
     * @param replyTo     -- caller's thread Handler receiving the response
     * @param reply       -- Message to send back to the caller with the response
     */
    public GetContactsTask(GetContactsCallable task, Messenger replyTo, Message reply) {
        // The double cast through the raw type lets a ServiceApiCallable of
        // ServiceResponse<String> pass as one of T.
        super((ServiceApiCallable<T>) (ServiceApiCallable) task, replyTo, reply);
    }


    /**
     * Called when the session task is complete
     */
    @Override
    public void done() {
        super.done();

        // Safe only because the constructor accepts nothing but a GetContactsCallable.
        GetContactsCallable contactTask = (GetContactsCallable) callable;

        // extract the entities from the service response
        if (contactTask != null) {
            // Parsing follows super.done(), which must have filled in response first.
            ArrayList<ClientContact> contacts = contactTask.getResult(response);

            // prepare results to the caller (if any)
            if (contacts != null) {
                resultData.putParcelableArrayList("result", contacts);
            }
        }

        // The reply goes out even when no contacts were added, so the caller always hears back.
        super.sendReply();
    }
}
