// Stand-in for the video SDK's download request: the video, its verification code, the title the
// file is saved under and the definition asked for (0: the first).
package com.bokecc.sdk.mobile.download;

public class DownloadConfig {
    final String videoId;
    final String verificationCode;
    final String title;
    final int definition;
    final int downloadMode;

    public DownloadConfig(String videoId, String verificationCode, String title, int definition, int downloadMode,
                          String customId, int subtitleNum, String marqueeData, boolean isInvisibleMarquee) {
        this.videoId = videoId;
        this.verificationCode = verificationCode;
        this.title = title;
        this.definition = definition;
        this.downloadMode = downloadMode;
    }
}
