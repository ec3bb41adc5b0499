package com.bokecc.android.uni_sdk.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receiver that stores a listener given at construction.
 */
public class PIPCallBackBroadcast extends BroadcastReceiver {


    private PIPCallBackBroadcastListener mEventCallBackBroadcastListener;

    public PIPCallBackBroadcast(PIPCallBackBroadcastListener eventCallBackBroadcastListener) {
        mEventCallBackBroadcastListener = eventCallBackBroadcastListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

    }


}
