// Plain stand-in for the video SDK's local DRM proxy (not rebuilt): start takes a free local port
// and keeps it; the other calls are only recorded.
package com.bokecc.sdk.mobile.drm;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;

public class DRMServer {
    private ServerSocket socket;
    private int requestRetryCount;
    private int resets;
    private int disconnects;

    public void start() throws IOException {
        if (socket == null) {
            socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        }
    }

    public int getPort() {
        return socket == null ? 0 : socket.getLocalPort();
    }

    public void setRequestRetryCount(int count) {
        requestRetryCount = count;
    }

    public void resetLocalPlay() {
        resets++;
    }

    public void disconnectCurrentStream() {
        disconnects++;
    }
}
