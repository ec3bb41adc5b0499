/*
 * Receives a broadcast, copies every extra from its intent into a map, and hands that map to the
 * listener supplied at construction.
 */
package com.bokecc.android.uni_sdk.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class PIPCallBackBroadcast extends BroadcastReceiver {


    /**
     * Must be non-null, because onReceive calls it without a check.
     */
    private PIPCallBackBroadcastListener mEventCallBackBroadcastListener;

    public PIPCallBackBroadcast(PIPCallBackBroadcastListener eventCallBackBroadcastListener) {
        mEventCallBackBroadcastListener = eventCallBackBroadcastListener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no extras, the listener is still called, with an empty map.
        Map<String, Object> data = new HashMap<>();
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                data.put(key, extras.get(key));
            }
        }
        mEventCallBackBroadcastListener.openUNi(data);
    }


}
