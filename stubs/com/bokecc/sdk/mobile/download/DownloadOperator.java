// Stand-in for the video SDK's handle of one download: its record, progress and speed.
package com.bokecc.sdk.mobile.download;

import android.content.Context;
import android.text.format.Formatter;

import java.io.File;

public class DownloadOperator {
    private final VodDownloadBean bean;
    /** The file that this download writes, once it has run. */
    volatile File target;
    private volatile long runStartNanos;
    private volatile long runStartBytes;

    DownloadOperator(VodDownloadBean bean) {
        this.bean = bean;
    }

    void startRun() {
        runStartNanos = System.nanoTime();
        runStartBytes = bean.start;
    }

    public VodDownloadBean getVodDownloadBean() {
        return bean;
    }

    public int getStatus() {
        return bean.status;
    }

    /** Percent of the bytes done. */
    public int getDownloadProgressBarValue() {
        return bean.end > 0 ? (int) (bean.start * 100 / bean.end) : 0;
    }

    public String getDownloadProgressText(Context context) {
        return Formatter.formatFileSize(context, bean.start) + "/" + Formatter.formatFileSize(context, bean.end);
    }

    /** Bytes a second since the download last started or resumed. */
    public String getSpeed(Context context) {
        long nanos = System.nanoTime() - runStartNanos;
        long speed = bean.status != VodDownloadBean.DOWNLOAD || nanos <= 0 ? 0 : (bean.start - runStartBytes) * 1000000000L / nanos;
        return Formatter.formatFileSize(context, speed) + "/s";
    }
}
