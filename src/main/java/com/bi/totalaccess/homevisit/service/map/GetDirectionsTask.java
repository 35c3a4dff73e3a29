/*
 * Runs a GetDirectionsCallable through ServiceTask and, after the base done() step, stores the
 * directions JSON in resultData under "result" before replying to the given Messenger.
 */
package com.bi.totalaccess.homevisit.service.map;

import android.os.Message;
import android.os.Messenger;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceResponse;
import com.bi.services.ServiceTask;

public class GetDirectionsTask<T extends ServiceResponse<String>> extends ServiceTask<T> {

    //region Constructors

    @SuppressWarnings("unchecked")
    public GetDirectionsTask(GetDirectionsCallable getDirectionsCallable, Messenger replyTo, Message reply) {
        // The double cast through the raw type lets a callable typed for ServiceResponse<String>
        // fill the generic T slot.
        super((ServiceApiCallable<T>) (ServiceApiCallable) getDirectionsCallable, replyTo, reply);
    }

    //endregion

    //region Overrides

    @Override
    public void done() {
        super.done();

        GetDirectionsCallable getDirectionsCallable = (GetDirectionsCallable) callable;
        if (getDirectionsCallable != null) {
            String directions = getDirectionsCallable.getResult(response);

            // When the request failed, no "result" key is set, but the reply is still sent.
            if(directions != null) {
                this.resultData.putString("result", directions);
            }
        }

        super.sendReply();
    }

    //endregion
}
