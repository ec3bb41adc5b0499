// Stand-in for the video SDK's play mode: what the player plays, video with audio, audio or video.
package com.bokecc.sdk.mobile.play;

public enum MediaMode {
    VIDEOAUDIO(0), AUDIO(1), VIDEO(2);

    private final int mode;

    MediaMode(int mode) {
        this.mode = mode;
    }

    public int getMode() {
        return mode;
    }
}
