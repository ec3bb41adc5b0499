// Stand-in for the video SDK's play info: the source that the player prepared.
package com.bokecc.sdk.mobile.play;

public class PlayInfo {
    private final String playUrl;

    public PlayInfo(String playUrl) {
        this.playUrl = playUrl;
    }

    public String getPlayUrl() {
        return playUrl;
    }
}
