// Stand-in for the video SDK's logging helper: it writes to android.util.Log.
package com.bokecc.common.utils;

import android.util.Log;

public class Tools {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }
}
