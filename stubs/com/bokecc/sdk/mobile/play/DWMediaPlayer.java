// Small working replacement of the video SDK's player. Decoding and timing stay the phone's
// MediaPlayer; the video cloud is the local catalog (com.bokecc.sdk.mobile.Catalog): prepareAsync
// reads the video's entry there and plays the file that the asked mode and definition name.
package com.bokecc.sdk.mobile.play;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaPlayer;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bokecc.sdk.mobile.Catalog;
import com.bokecc.sdk.mobile.entry.KnowledgeBean;
import com.bokecc.sdk.mobile.exception.HuodeException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class DWMediaPlayer extends MediaPlayer {
    /** Error code of a video that the catalog does not hold, or holds nothing playable for. */
    public static final int VIDEO_NOT_FOUND = 404;

    private String videoId;
    private String offlinePath;
    private JSONObject entry;
    private int quality = -1;
    private String playUrl;
    private boolean autoPlay = true;
    private MediaMode mediaMode = MediaMode.VIDEOAUDIO;
    private OnPlayModeListener playModeListener;
    private OnDreamWinErrorListener errorListener;
    private KnowledgeListener knowledgeListener;
    private OnDanmuListListener danmuListListener;
    private int drmServerPort;
    private String customId;
    private boolean hideAnswerSheet;
    private int playModelChanges;

    public void setVideoPlayInfo(String videoId, String userId, String apiKey, String verificationCode, Context context) {
        this.videoId = videoId;
        offlinePath = null;
    }

    public void setOfflineVideoPath(String path, Context context) throws IOException {
        offlinePath = path;
        entry = null;
        playUrl = path;
        setDataSource(path);
    }

    public void setDefaultPlayMode(MediaMode mediaMode, OnPlayModeListener listener) {
        this.mediaMode = mediaMode;
        playModeListener = listener;
    }

    /**
     * When the catalog gives no playable file, this stub calls the error listener, if any, and
     * returns without preparing. android.media.MediaPlayer, which it extends, instead throws
     * IllegalStateException when prepareAsync is called before a data source is set.
     */
    @Override
    public void prepareAsync() {
        if (offlinePath != null) {
            super.prepareAsync();
            return;
        }
        entry = Catalog.entry(videoId);
        JSONArray definitions = entry == null ? null : entry.getJSONArray("definitions");
        boolean video = definitions != null && !definitions.isEmpty();
        MediaMode played = !video || mediaMode == MediaMode.AUDIO ? MediaMode.AUDIO
                : mediaMode == MediaMode.VIDEOAUDIO && entry.containsKey("audio") ? MediaMode.VIDEOAUDIO : MediaMode.VIDEO;
        String source = entry == null ? null : Catalog.source(entry, quality, played == MediaMode.AUDIO);
        if (source == null) {
            if (errorListener != null) {
                errorListener.onPlayError(new HuodeException(VIDEO_NOT_FOUND, "no playable video " + videoId + " in the catalog"));
            }
            return;
        }
        if (playModeListener != null) {
            playModeListener.onPlayMode(played);
        }
        try {
            playUrl = Catalog.file(source).getPath();
            setDataSource(playUrl);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        super.prepareAsync();
    }

    /**
     * Unlike android.media.MediaPlayer, whose prepared listener only reports, this stub also
     * starts playback when autoPlay is set (the default). It then hands the entry's knowledge
     * object to the knowledge listener.
     */
    @Override
    public void setOnPreparedListener(final OnPreparedListener listener) {
        super.setOnPreparedListener(new OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                listener.onPrepared(mp);
                if (autoPlay) {
                    start();
                }
                if (knowledgeListener != null && entry != null && entry.containsKey("knowledge")) {
                    knowledgeListener.onKnowledge(new KnowledgeBean(entry.getJSONObject("knowledge")));
                }
            }
        });
    }

    public PlayInfo getPlayInfo() {
        return new PlayInfo(playUrl);
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public boolean isAutoPlay() {
        return autoPlay;
    }

    /** Each definition's name and quality, in catalog order. */
    public Map<String, Integer> getDefinitions() {
        Map<String, Integer> map = new LinkedHashMap<>();
        JSONArray definitions = entry == null ? null : entry.getJSONArray("definitions");
        for (int i = 0; definitions != null && i < definitions.size(); i++) {
            map.put(definitions.getJSONObject(i).getString("desp"), definitions.getJSONObject(i).getIntValue("quality"));
        }
        return map;
    }

    /** Called after reset(): prepares the file of that quality. */
    public void setDefinition(Context context, int quality) {
        this.quality = quality;
        prepareAsync();
    }

    public String getVideoTitle() {
        return entry == null ? null : entry.getString("title");
    }

    /** Answers with the barrage whose second lies in the given minute of the video. */
    public void getDanMuList(String videoId, int minute) {
        JSONObject video = Catalog.entry(videoId);
        if (video == null) {
            danmuListListener.onFail("unknown video " + videoId);
            return;
        }
        ArrayList<DanmuInfo> infos = new ArrayList<>();
        JSONArray danmu = video.getJSONArray("danmu");
        for (int i = 0; danmu != null && i < danmu.size(); i++) {
            if (danmu.getJSONObject(i).getIntValue("pt") / 60 == minute) {
                infos.add(new DanmuInfo(danmu.getJSONObject(i)));
            }
        }
        danmuListListener.onSuccess(infos);
    }

    public void sendDanMu(String videoId, String content, int pt, String fc, OnSendDanmuListener listener) {
        JSONObject video = Catalog.entry(videoId);
        if (video == null) {
            listener.onFail("unknown video " + videoId);
            return;
        }
        JSONObject danmu = new JSONObject();
        danmu.put("content", content);
        danmu.put("fc", fc);
        danmu.put("pt", pt);
        if (!video.containsKey("danmu")) {
            video.put("danmu", new JSONArray());
        }
        video.getJSONArray("danmu").add(danmu);
        try {
            Catalog.save(videoId, video);
        } catch (IOException e) {
            listener.onFail(e.getMessage());
            return;
        }
        listener.onSuccess();
    }

    /** Writes the bitmap to path as PNG; true when written. */
    public boolean getVideoScreenShot(Bitmap bitmap, String path) {
        try (OutputStream out = new FileOutputStream(path)) {
            return bitmap != null && bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            return false;
        }
    }

    public void setOnDreamWinErrorListener(OnDreamWinErrorListener listener) {
        errorListener = listener;
    }

    public void setKnowledgeListener(KnowledgeListener listener) {
        knowledgeListener = listener;
    }

    public void setOnDanMuListListener(OnDanmuListListener listener) {
        danmuListListener = listener;
    }

    public void setDRMServerPort(int port) {
        drmServerPort = port;
    }

    public void setCustomId(String customId) {
        this.customId = customId;
    }

    public void setHideAnswerSheet(boolean hide) {
        hideAnswerSheet = hide;
    }

    public void playModelChanged() {
        playModelChanges++;
    }
}
