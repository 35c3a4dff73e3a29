package com.bi.services;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.crashlytics.android.Crashlytics;

import java.util.concurrent.FutureTask;

/**
 * Runs a ServiceApiCallable and replies to the caller's Messenger. The reply data always carries
 * "success" and "responseCode"; subclasses add "result" in done() before calling sendReply().
 */
public class ServiceTask<T extends ServiceResponse<?>> extends FutureTask<T> {

    protected final ServiceApiCallable<T> callable;
    protected final Messenger replyTo;
    protected final Message reply;
    /**
     * Created once: done() fills in the outcome and subclasses add "result" before replying.
     */
    protected final Bundle resultData = new Bundle();
    protected T response;

    public ServiceTask(ServiceApiCallable<T> callable, Messenger replyTo, Message reply) {
        // FutureTask runs the callable once and calls done() after it completes, throws or is
        // cancelled.
        super(callable);
        this.callable = callable;
        this.replyTo = replyTo;
        this.reply = reply;
    }

    /**
     * Takes the call's response (left null if the call threw) and records its outcome.
     */
    @Override
    protected void done() {
        try {
            // This does not block, because done() runs only after completion. A cancelled task
            // throws CancellationException, which is caught here.
            response = get();
        } catch (Exception ex) {
            Crashlytics.logException(ex);
            ex.printStackTrace();
        }
        resultData.putBoolean("success", response != null && response.getSuccess());
        // -1 is the same code used when no response was received.
        resultData.putInt("responseCode", response != null ? response.getResponseCode() : -1);
    }

    protected void sendReply() {
        reply.setData(resultData);
        // Without a Messenger the reply is dropped. send throws RemoteException when the receiving
        // side is gone.
        if (replyTo != null) {
            try {
                replyTo.send(reply);
            } catch (RemoteException ex) {
                Crashlytics.logException(ex);
                ex.printStackTrace();
            }
        }
    }
}
