package com.bi.services;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * A Handler that holds its parent (activity or service) weakly, so a static subclass does not
 * leak it. Messages are passed on only while the parent is still alive.
 */
public abstract class InternalHandler<P> extends Handler {

    /**
     * Held weakly so that a queued or delayed message does not keep a finished activity or a
     * stopped service in memory.
     */
    private final WeakReference<P> parent;

    public InternalHandler(P parent) {
        // With the main looper, messages are handled on the UI thread.
        this(parent, Looper.getMainLooper());
    }

    public InternalHandler(P parent, Looper looper) {
        super(looper);
        this.parent = new WeakReference<P>(parent);
    }

    @Override
    public void handleMessage(Message message) {
        P p = parent.get();
        // After the parent has been collected, messages are dropped without notice.
        if (p != null) {
            handleMessage(message, p);
        }
    }

    public abstract void handleMessage(Message message, P parent);
}
