// Stand-in for the uni-app runtime's page instance: it holds the page's context and hands every
// event of its plugins to the listener that the host sets.
package io.dcloud.feature.uniapp;

import android.content.Context;

import java.util.Map;

public class UniSDKInstance {
    public interface EventListener {
        void onEvent(String type, Map<String, ?> params);
    }

    private final Context context;
    private final EventListener listener;

    public UniSDKInstance(Context context, EventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public Context getContext() {
        return context;
    }

    public void fireGlobalEventCallback(String eventName, Map<String, ?> params) {
        listener.onEvent(eventName, params);
    }
}
