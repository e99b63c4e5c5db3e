package com.pelbevo.weldeto.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver to notify of in-app billing events.
 * <p>
 * Each received broadcast is passed on to the IabBroadcastListener given to the constructor.
 */
public class IabBroadcastReceiver extends BroadcastReceiver {

    /**
     * May be null; broadcasts are then dropped.
     */
    private final IabBroadcastListener mListener;

    /**
     * Constructor
     *
     * @param listener the IabBroadcastListener to receive notifications from this class
     */
    public IabBroadcastReceiver(IabBroadcastListener listener) {
        mListener = listener;
    }

    /**
     * BroadcastReceiver.onReceive
     *
     * @see BroadcastReceiver
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's contents are ignored; the listener learns only that a billing broadcast
        // arrived.
        if (mListener != null) mListener.receivedBroadcast();
    }

    /**
     * No event details are passed, so implementers must query billing state themselves.
     */
    public interface IabBroadcastListener {
        void receivedBroadcast();
    }
}
