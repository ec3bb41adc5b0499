// Small working replacement of the video SDK's download manager. The video cloud is the local
// catalog (com.bokecc.sdk.mobile.Catalog): a download copies the video's file from it into the
// folder given to init, one download at a time in insertion order, on a background thread.
// Changes are reported on the main looper, which also starts the next download.
package com.bokecc.sdk.mobile.download;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.fastjson.JSONObject;
import com.bokecc.sdk.mobile.Catalog;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class VodDownloadManager {
    public interface OnUpdateDownload {
        void updateDownload();
    }

    public interface OnDownloadFinishListener {
        void onDownloadFinish(VodDownloadBean vodDownloadBean);
    }

    private static final int CHUNK = 64 * 1024;
    private static VodDownloadManager instance;

    private final CopyOnWriteArrayList<DownloadOperator> operators = new CopyOnWriteArrayList<>();
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String dir;
    private long lastId;
    private DownloadOperator running;
    private OnUpdateDownload onUpdateDownload;
    private OnDownloadFinishListener onDownloadFinishListener;

    public static synchronized VodDownloadManager getInstance() {
        if (instance == null) {
            instance = new VodDownloadManager();
        }
        return instance;
    }

    /**
     * This stub ignores the context, userId and apiKey and only keeps the folder, whereas the
     * video SDK's own init uses the account's user ID and API key to reach its video cloud for
     * downloads.
     */
    public void init(Context context, String userId, String apiKey, String dir) {
        this.dir = dir;
    }

    public void setOnUpdateDownload(OnUpdateDownload listener) {
        onUpdateDownload = listener;
    }

    public void setOnDownloadFinishListener(OnDownloadFinishListener listener) {
        onDownloadFinishListener = listener;
    }

    public CopyOnWriteArrayList<DownloadOperator> getDownloadOperators() {
        return operators;
    }

    public void insertDownload(DownloadConfig config) {
        operators.add(new DownloadOperator(new VodDownloadBean(++lastId, config)));
        update();
        next();
    }

    /** Stops a waiting download, or a running one after its current chunk. */
    public void pauseDownload(DownloadOperator operator) {
        VodDownloadBean bean = operator.getVodDownloadBean();
        if (bean.status == VodDownloadBean.WAIT || bean.status == VodDownloadBean.DOWNLOAD) {
            bean.status = VodDownloadBean.PAUSE;
            update();
        }
    }

    /** Queues a paused download again; it goes on from the bytes it has. */
    public void resumeDownload(DownloadOperator operator) {
        VodDownloadBean bean = operator.getVodDownloadBean();
        if (bean.status == VodDownloadBean.PAUSE) {
            bean.status = VodDownloadBean.WAIT;
            update();
            next();
        }
    }

    /** Stops the download, drops it and deletes its file unless it finished. */
    public void deleteDownloadInfo(DownloadOperator operator) {
        VodDownloadBean bean = operator.getVodDownloadBean();
        operators.remove(operator);
        if (bean.status != VodDownloadBean.FINISH) {
            bean.status = VodDownloadBean.PAUSE;
            if (operator.target != null) {
                operator.target.delete();
            }
        }
        update();
    }

    public void update() {
        if (onUpdateDownload != null) {
            onUpdateDownload.updateDownload();
        }
    }

    private void next() {
        if (running != null) {
            return;
        }
        for (final DownloadOperator operator : operators) {
            if (operator.getStatus() == VodDownloadBean.WAIT) {
                running = operator;
                operator.getVodDownloadBean().status = VodDownloadBean.DOWNLOAD;
                update();
                worker.execute(new Runnable() {
                    @Override
                    public void run() {
                        download(operator);
                    }
                });
                return;
            }
        }
    }

    private static String extension(String file) {
        return file.substring(file.lastIndexOf('.'));
    }

    private void download(final DownloadOperator operator) {
        final VodDownloadBean bean = operator.getVodDownloadBean();
        try {
            JSONObject entry = Catalog.entry(bean.getVideoId());
            String source = entry == null ? null : Catalog.source(entry, bean.getDefinition(), false);
            if (source == null) {
                throw new FileNotFoundException("no video " + bean.getVideoId() + " in the catalog");
            }
            copy(operator, source);
        } catch (IOException e) {
            bean.errorCode = VodDownloadBean.VIDEO_NOT_FOUND;
            bean.errorMsg = e.getMessage();
            bean.status = VodDownloadBean.ERROR;
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                running = null;
                if (bean.status == VodDownloadBean.FINISH && onDownloadFinishListener != null) {
                    onDownloadFinishListener.onDownloadFinish(bean);
                }
                update();
                next();
            }
        });
    }

    /** Copies the source into the folder from the bytes done, chunk by chunk, while it runs. */
    private void copy(DownloadOperator operator, String source) throws IOException {
        VodDownloadBean bean = operator.getVodDownloadBean();
        operator.target = new File(dir, bean.getFileName() + extension(source));
        try (RandomAccessFile in = new RandomAccessFile(Catalog.file(source), "r");
             FileOutputStream out = new FileOutputStream(operator.target, bean.start > 0)) {
            bean.end = in.length();
            in.seek(bean.start);
            operator.startRun();
            byte[] chunk = new byte[CHUNK];
            int read;
            while (bean.status == VodDownloadBean.DOWNLOAD && (read = in.read(chunk)) > 0) {
                out.write(chunk, 0, read);
                bean.start += read;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        update();
                    }
                });
            }
        }
        if (bean.start == bean.end) {
            bean.videoPath = operator.target.getPath();
            bean.format = extension(source);
            bean.status = VodDownloadBean.FINISH;
        }
    }
}
