// Stand-in for the video SDK's download record. Status numbers are the stand-in's own; subtitles,
// marquee and cover are what the stand-in cloud has: nothing.
package com.bokecc.sdk.mobile.download;

public class VodDownloadBean {
    public static final int WAIT = 100;
    public static final int DOWNLOAD = 200;
    public static final int PAUSE = 300;
    public static final int FINISH = 400;
    public static final int ERROR = 500;
    /** Error code of a video that the catalog does not hold. */
    public static final int VIDEO_NOT_FOUND = 404;

    private final long id;
    private final DownloadConfig config;
    volatile int status = WAIT;
    volatile long start;
    volatile long end;
    String videoPath;
    String format;
    int errorCode;
    String errorMsg;

    VodDownloadBean(long id, DownloadConfig config) {
        this.id = id;
        this.config = config;
    }

    public long getId() {
        return id;
    }

    public String getVideoId() {
        return config.videoId;
    }

    public String getFileName() {
        return config.title;
    }

    public String getVeriCode() {
        return config.verificationCode;
    }

    public int getDefinition() {
        return config.definition;
    }

    public int getDownloadMode() {
        return config.downloadMode;
    }

    public int getStatus() {
        return status;
    }

    public long getStart() {
        return start;
    }

    public long getEnd() {
        return end;
    }

    public String getVideoPath() {
        return videoPath;
    }

    public String getFormat() {
        return format;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public String getVideoCover() {
        return null;
    }

    public boolean getIsInvisibleMarquee() {
        return false;
    }

    public String getMarqueeData() {
        return null;
    }

    public int getSubtitleModel() {
        return 0;
    }

    public String getSubtitleSetInfo() {
        return null;
    }

    public String getSaveSubtitleSetPath() {
        return null;
    }

    public int getSaveSubtitleSetStatus() {
        return 0;
    }

    public String getFirstSubtitleUrl() {
        return null;
    }

    public String getFirstSubtitlePath() {
        return null;
    }

    public int getFirstSubtitleStatus() {
        return 0;
    }

    public String getSecondSubtitleUrl() {
        return null;
    }

    public String getSecondSubtitlePath() {
        return null;
    }

    public int getSecondSubtitleStatus() {
        return 0;
    }

    public int getSubtitleNum() {
        return 0;
    }
}
