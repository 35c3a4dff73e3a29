/*
 * Runs a GetTransportationCallable as a ServiceTask. After the base done() step, it puts the
 * parsed vehicles into resultData as a parcelable list under "result" and sends the reply. The
 * list holds one entry for the single-record route and all of the visit's entries otherwise.
 */
package com.bi.totalaccess.homevisit.service.transportation;

import android.os.Message;
import android.os.Messenger;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceResponse;
import com.bi.services.ServiceTask;
import com.bi.totalaccess.homevisit.model.Transportation;

import java.util.ArrayList;

public class GetTransportationTask<T extends ServiceResponse<String>> extends ServiceTask<T> {
    //region Constructors
    @SuppressWarnings("unchecked")
    public GetTransportationTask(GetTransportationCallable getTransportationCallable, Messenger replyTo, Message reply) {
        super((ServiceApiCallable<T>) (ServiceApiCallable) getTransportationCallable, replyTo, reply);
    }
    //endregion

    //region Overrides
    @Override
    public void done() {
        super.done();

        //region Add definitive result data
        GetTransportationCallable getTransportationCallable = (GetTransportationCallable) callable;
        if (getTransportationCallable != null) {
            ArrayList<Transportation> transportation = getTransportationCallable.getResult(response);

            // getResult never returns null, so whenever callable is set the key is written,
            // possibly with an empty list after a failed request.
            if(transportation != null) {
                this.resultData.putParcelableArrayList("result", transportation);
            }
        }
        //endregion

        super.sendReply();
    }
    //endregion
}
