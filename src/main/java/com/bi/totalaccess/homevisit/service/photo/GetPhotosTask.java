/*
 * Wraps a GetPhotosCallable in a ServiceTask. When the task completes, it stores the parsed photos
 * as a parcelable list under "result" in resultData, then sends the reply.
 */
package com.bi.totalaccess.homevisit.service.photo;

import android.os.Message;
import android.os.Messenger;

import com.bi.services.ServiceApiCallable;
import com.bi.services.ServiceResponse;
import com.bi.services.ServiceTask;
import com.bi.totalaccess.homevisit.model.Photo;

import java.util.ArrayList;

public class GetPhotosTask<T extends ServiceResponse<String>> extends ServiceTask<T> {

    //region Constructors

    @SuppressWarnings("unchecked")
    public GetPhotosTask(GetPhotosCallable getPhotosCallable, Messenger replyTo, Message reply) {
        super((ServiceApiCallable<T>) (ServiceApiCallable) getPhotosCallable, replyTo, reply);
    }

    //endregion

    //region Overrides

    @Override
    public void done() {
        super.done();

        GetPhotosCallable getPhotosCallable = (GetPhotosCallable) callable;
        if (getPhotosCallable != null) {
            // getResult never returns null, so whenever callable is set the "result" key is
            // written, possibly with an empty list after a failed request.
            ArrayList<Photo> photos = getPhotosCallable.getResult(response);

            if(photos != null) {
                this.resultData.putParcelableArrayList("result", photos);
            }
        }

        super.sendReply();
    }

    //endregion
}
