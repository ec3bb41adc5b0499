/*
 * Callback that receives the extras map from PIPCallBackBroadcast on each broadcast.
 */
package com.bokecc.android.uni_sdk.broadcast;

import java.util.Map;

public interface PIPCallBackBroadcastListener {

    void openUNi(Map data);
}
