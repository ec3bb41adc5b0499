/*
 * Wraps the DWMediaPlayer SDK player in a uni-app component whose host view is a TextureView,
 * exposing playback control to JavaScript through @UniJSMethod calls and reporting player state
 * back as component events. On creation it initializes the SDK, starts a DRM server shared by
 * every instance through a static field, builds the player with its listeners, and only then
 * creates the TextureView. The view's surface is stored when it appears and attached to the player
 * then and again after each prepare. A source comes from online credentials (setVideoPlayInfo) or
 * from a downloaded file (playLocalVideo); both reset the player and re-read the DRM port before
 * prepareAsync. Most SDK callbacks are posted to a main-looper Handler before fireEvent, and
 * destroy clears that queue after releasing the player.
 */
package com.bokecc.android.uni_sdk;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bokecc.android.uni_sdk.activity.PipActivity;
import com.bokecc.common.utils.Tools;
import com.bokecc.sdk.mobile.drm.DRMServer;
import com.bokecc.sdk.mobile.entry.KnowledgeBean;
import com.bokecc.sdk.mobile.exception.HuodeException;
import com.bokecc.sdk.mobile.play.DWMediaPlayer;
import com.bokecc.sdk.mobile.play.DanmuInfo;
import com.bokecc.sdk.mobile.play.InitializeManager;
import com.bokecc.sdk.mobile.play.KnowledgeListener;
import com.bokecc.sdk.mobile.play.MediaMode;
import com.bokecc.sdk.mobile.play.OnDanmuListListener;
import com.bokecc.sdk.mobile.play.OnDreamWinErrorListener;
import com.bokecc.sdk.mobile.play.OnPlayModeListener;
import com.bokecc.sdk.mobile.play.OnSendDanmuListener;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;
import io.dcloud.feature.uniapp.ui.component.UniComponent;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class CCTextureView extends UniComponent<TextureView> implements TextureView.SurfaceTextureListener {

    private final String TAG = "CCTextureView";
    private TextureView textureView;

    private Context mContext;

    /**
     * Created once in initPlayer and reused for every source; each new source goes through reset
     * before it is configured and prepared again.
     */
    private DWMediaPlayer player;

    /**
     * Static, so one DRM server is shared by all instances of this component; startDRMServer
     * creates it only if it does not exist yet.
     */
    private static DRMServer drmServer;
    /**
     * Surface wrapper around the TextureView's SurfaceTexture; null until
     * onSurfaceTextureAvailable runs and again after onSurfaceTextureDestroyed, and kept so
     * onPrepared and playModelChanged can reattach it after a reset.
     */
    private Surface playSurface;

    /**
     * Chooses between the two source paths: true after playLocalVideo, false after
     * setVideoPlayInfo; onPrepared, getMediaType and openPip branch on it.
     */
    private boolean isLocal;

    private String playUrl;
    private String format;
    private String userId;
    private String apiKey;
    private String videoId;
    private String customId;
    private String verificationCode;

    /**
     * Port of the shared DRM server, re-read after every resetLocalPlay and handed to the player
     * before each prepareAsync; it stays 0 if the server never started.
     */
    private int drmServerPort;
    /**
     * Last mode reported through an OnPlayModeListener; playModelChanged does nothing while it is
     * null or differs from VIDEOAUDIO.
     */
    private MediaMode mediaMode;
    private float volume = 1.0f;
    /**
     * Bound to the main looper, so runnables posted from SDK callbacks on any thread run fireEvent
     * on the main thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Remembered only when setSpeed actually applies it, so onPrepared can put the same speed on
     * each newly prepared source.
     */
    private float currentSpeed = 1.0f;
    private boolean autoPlay = true;
    private final int REQUEST_FEEDBACK_CUTVIEW = 1001;
    private int GET_DAN_MU_INTERVAL = 60; //间隔60秒获取一次弹幕
    /**
     * Guards getScreenShot so that at most one capture thread runs at a time.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);
    /**
     * Holds the minute of the last barrage request; starting at -1 makes the first update at
     * minute 0 send a request.
     */
    private int danmuSec = -1; //小节弹幕
    private int currentMinutePos = 0; //当前的播放的分钟pos

    public CCTextureView(UniSDKInstance instance, AbsVContainer parent, AbsComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    /**
     * Host-view factory called by the uni-app framework; the order matters because
     * onSurfaceTextureAvailable calls player.setSurface, so the player must exist before the
     * TextureView and its listener are created.
     */
    @Override
    protected TextureView initComponentHostView(final Context context) {
        mContext = context;
        InitializeManager.getInstance(context).initialize();
        startDRMServer();
        initPlayer();
        fireEvent("onCCViewInit");
        textureView = new TextureView(context);
        textureView.setSurfaceTextureListener(this);
        return textureView;
    }

    /**
     * Starts the shared DRM server and records its port. Creation and the retry setting happen
     * only once per process, while start is called for every new component; any failure is printed
     * and leaves drmServerPort unchanged.
     */
    public void startDRMServer() {
        if (drmServer == null) {
            drmServer = new DRMServer();
            //连接失败重试次数
            drmServer.setRequestRetryCount(20);
        }
        try {
            drmServer.start();
            drmServerPort = drmServer.getPort();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the player and registers every listener before any source is set. Listeners that
     * report to JavaScript post to the main-thread handler, except onCompletion, which fires
     * directly.
     */
    private void initPlayer() {
        player = new DWMediaPlayer();
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {
                // Puts the remembered speed back on the freshly prepared source.
                setSpeed(currentSpeed);
                // For online playback the real URL is known only after prepare, so it is read from
                // the play info here; a local play keeps the file path built in playLocalVideo.
                if (!isLocal) {
                    playUrl = player.getPlayInfo().getPlayUrl();
                }
                // The surface may have been created before or after this prepare, so it is
                // attached here as well as in onSurfaceTextureAvailable.
                if (playSurface != null) {
                    player.setSurface(playSurface);
                }
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fireEvent("onPrepared");
                    }
                });
            }
        });
        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                fireEvent("onBufferingStart");
                            }
                        });
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                fireEvent("onBufferingEnd");
                            }
                        });
                        break;
                }
                return false;
            }
        });
        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
                // Turns the buffered percentage into buffered seconds: whole seconds of duration
                // times the percent over 100, computed in long. For example a 125,400 ms video at
                // 40 percent gives 125 * 40 / 100 = 50.
                int time = (int) ((player.getDuration() / 1000) * (long) percent / 100);
                log(TAG, "onBufferingUpdate?percent=" + percent + "&bufferDur=" + time);
                final Map<String, Object> param = new HashMap<>();
                Map<String, String> params = new HashMap<>();
                params.put("duration", "" + time);
                param.put("detail", params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fireEvent("onBufferingUpdate", param);
                    }
                });
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                Log.e(TAG, "onCompletion");
                fireEvent("onCompletion");
            }
        });

        player.setOnDreamWinErrorListener(new OnDreamWinErrorListener() {
            @Override
            public void onPlayError(HuodeException e) {
                Log.e(TAG, "setOnDreamWinErrorListener");
                final Map<String, String> params = new HashMap<>();
                params.put("errorCode", "" + e.getErrorCode());

                // Codes 102 and 103 are not reported as errors; they switch the player to
                // audio-only or video-only playback through playModelChanged. Every other code
                // reaches JavaScript as onPlayError.
                if (e.getIntErrorCode() == 102) {
                    playModelChanged(true);
                } else if (e.getIntErrorCode() == 103) {
                    playModelChanged(false);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fireEvent("onPlayError", params);
                        }
                    });
                }
            }
        });

        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
                Log.e(TAG, "setOnErrorListener");
                final Map<String, String> params = new HashMap<>();
                params.put("errorCode", "" + what);

                // Returning true after posting tells MediaPlayer the error is handled, so it does
                // not also call the completion listener.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fireEvent("onPlayError", params);
                    }
                });

                return true;
            }
        });

        // Initial mode request; the mode the SDK settles on comes back through onPlayMode, which
        // stores it in mediaMode and reports it as onPlayMode with a playmode field.
        player.setDefaultPlayMode(MediaMode.VIDEOAUDIO, new OnPlayModeListener() {
            @Override
            public void onPlayMode(final MediaMode mediaMode) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject playmode = new JSONObject();
                        playmode.put("playmode", mediaMode.getMode());
                        JSONObject detail = new JSONObject();
                        detail.put("detail", playmode);
                        CCTextureView.this.mediaMode = mediaMode;
                        fireEvent("onPlayMode", detail);
                    }
                });
            }
        });

        // Knowledge data is converted on the main thread; SDK failures for this data are ignored.
        player.setKnowledgeListener(new KnowledgeListener() {
            @Override
            public void onKnowledge(final KnowledgeBean knowledgeBean) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        parseKnowledgeListener(knowledgeBean);
                    }
                });

            }

            @Override
            public void onError(int errorCode, String errorDesc, String videoId) {
            }
        });
        player.setOnDanMuListListener(new OnDanmuListListener() {
            @Override
            public void onSuccess(final ArrayList<DanmuInfo> infos) {
                JSONObject params = new JSONObject();
                JSONArray barrageList = new JSONArray();
                // A null or empty result still fires acceptBarrageEvent, with an empty
                // barrageList.
                if (infos != null && infos.size() > 0) {
                    for (DanmuInfo danmuInfo : infos) {
                        JSONObject obj = new JSONObject();
                        obj.put("content", danmuInfo.getContent());//弹幕内容
                        obj.put("fc", danmuInfo.getFc());//字体颜色
                        obj.put("pt", danmuInfo.getPt());//弹幕内容出现的时间
                        barrageList.add(obj);
                    }
                }
                params.put("barrageList", barrageList);
                final Map<String, Object> param = new HashMap<>();
                param.put("detail", params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fireEvent("acceptBarrageEvent", param);
                    }
                });
            }

            @Override
            public void onFail(String errorMsg) {
                JSONObject params = new JSONObject();
                params.put("error", errorMsg);
                final Map<String, Object> param = new HashMap<>();
                param.put("detail", params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        fireEvent("barrageError", param);
                        // Moving danmuSec away from the current minute makes the next
                        // associationWithTimeDidChange ask again. If minute 3 fails, danmuSec
                        // drops to 2, and the next update inside minute 3 sees 3 != 2 and repeats
                        // the request.
                        danmuSec--;
                    }
                });
            }
        });
        player.setHideAnswerSheet(false);
        player.setHideAnswerSheet(false);
        player.setCustomId("HIHA2019");
    }

    /**
     * Flattens a KnowledgeBean into the JSON sent with the Knowledge event: name, timeAxisStatus,
     * pauseStatus and a category array whose entries carry name, cateId and an info array of desc,
     * startTime, endTime and id. A null bean fires nothing, and missing lists become empty arrays.
     */
    private void parseKnowledgeListener(KnowledgeBean knowledgeBean) {
        if (knowledgeBean == null) {
            return;
        }

        JSONObject element = new JSONObject();
        element.put("name", knowledgeBean.getTitle());
        element.put("timeAxisStatus", knowledgeBean.isTimeAxisStatus());
        element.put("pauseStatus", knowledgeBean.isPauseStatus());

        JSONArray category = new JSONArray();
        if (knowledgeBean.getCategory() != null && knowledgeBean.getCategory().size() > 0) {
            for (KnowledgeBean.Category c : knowledgeBean.getCategory()) {
                JSONObject object = new JSONObject();
                object.put("name", c.getName());
                object.put("cateId", c.getCateId());

                JSONArray infos = new JSONArray();
                if (c != null && c.getInfo() != null && c.getInfo().size() > 0) {
                    for (KnowledgeBean.Category.Info info : c.getInfo()) {
                        JSONObject infoObj = new JSONObject();
                        infoObj.put("desc", info.getDesc());
                        infoObj.put("startTime", info.getStartTime());
                        infoObj.put("endTime", info.getEndTime());
                        infoObj.put("id", info.getId());
                        infos.add(infoObj);
                    }
                }

                object.put("info", infos);
                category.add(object);
            }
        }
        element.put("category", category);

        JSONObject detail = new JSONObject();
        detail.put("detail", element);

        fireEvent("Knowledge", detail);
    }

    /**
     * Sets up online playback from the map's videoId, userId, apiKey, customId and
     * verificationCode, each cast to String. The player is reset and the DRM server's local-play
     * state cleared before the new credentials, port and volume are applied, and prepareAsync then
     * leads to onPrepared.
     */
    @UniJSMethod(uiThread = true)
    public void setVideoPlayInfo(Map map, UniJSCallback callback) {
        isLocal = false;
        videoId = (String) map.get("videoId");
        userId = (String) map.get("userId");
        apiKey = (String) map.get("apiKey");
        customId = (String) map.get("customId");
        verificationCode = (String) map.get("verificationCode");
        Log.e(TAG, "setVideoPlayInfo&videoId=" + videoId + "  userId = " + userId);

        if (player != null) {
            player.reset();
        }
        // Re-reads the port after resetLocalPlay so the player is handed the port the server uses
        // now.
        drmServer.resetLocalPlay();
        drmServerPort = drmServer.getPort();

        player.setDRMServerPort(drmServerPort);
        player.setVolume(volume, volume);
        player.setVideoPlayInfo(videoId, userId, apiKey, verificationCode, mUniSDKInstance.getContext());
        player.setCustomId(customId);

        player.setDefaultPlayMode(MediaMode.VIDEOAUDIO, new OnPlayModeListener() {
            @Override
            public void onPlayMode(final MediaMode mediaMode) {
                // mediaMode is stored at once on the callback thread and again in the posted
                // runnable, so playModelChanged can see the mode before the event reaches
                // JavaScript.
                CCTextureView.this.mediaMode = mediaMode;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject playmode = new JSONObject();
                        playmode.put("playmode", mediaMode.getMode());
                        JSONObject detail = new JSONObject();
                        detail.put("detail", playmode);
                        CCTextureView.this.mediaMode = mediaMode;
                        fireEvent("onPlayMode", detail);
                    }
                });
            }
        });

        player.prepareAsync();
    }

    /**
     * Plays a downloaded file whose path joins the download folder, the title and the format. For
     * example, title "lesson1" and format ".mp4" give CCDownload.path + "lesson1.mp4". The format
     * is kept for getMediaType and openPip.
     */
    @UniJSMethod(uiThread = true)
    public void playLocalVideo(Map map) {
        isLocal = true;
        String videoTitle = (String) map.get("videoTitle");
        format = (String) map.get("format");
        playUrl = CCDownload.path + videoTitle + format;
        videoId = (String) map.get("videoId");
        drmServer.resetLocalPlay();
        drmServerPort = drmServer.getPort();
        player.reset();
        try {
            player.setOfflineVideoPath(playUrl, mUniSDKInstance.getContext());
        } catch (IOException e) {
            // A missing or unreadable file leaves the player without a source: it is reported
            // instead of prepared.
            e.printStackTrace();
            Map<String, String> params = new HashMap<>();
            params.put("errorCode", "" + MediaPlayer.MEDIA_ERROR_IO);
            fireEvent("onPlayError", params);
            return;
        }

        // Errors from prepareAsync are only printed; no event reaches JavaScript in that case.
        try {
            player.setDRMServerPort(drmServerPort);
            player.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Skipping the call while already playing keeps a repeated start from reaching the player.
     */
    @UniJSMethod(uiThread = true)
    public void start() {
        Log.e(TAG, "start");
        if (player == null) return;
        if (player.isPlaying()) return;
        player.start();
    }


    @UniJSMethod(uiThread = true)
    public void pause() {
        Log.e(TAG, "pause");
        if (player == null) return;
        player.pause();
    }

    /**
     * The DRM stream is cut before the player stops; after the reset the player is idle and needs
     * a new source call before start can play again.
     */
    @UniJSMethod(uiThread = true)
    public void stop() {
        Log.e(TAG, "stop");
        drmServer.disconnectCurrentStream();
        if (player == null) return;
        player.stop();
        player.reset();
    }


    /**
     * Hands the current source and position (in milliseconds) to PipActivity through intent
     * extras, so the activity can open the same video.
     */
    @UniJSMethod(uiThread = true)
    public void openPip() {
        Intent intent = new Intent();
        intent.setClass(mContext, PipActivity.class);
        intent.putExtra("userId", userId);
        intent.putExtra("apiKey", apiKey);
        intent.putExtra("videoId", videoId);
        intent.putExtra("isLocal", isLocal);
        intent.putExtra("format", format);
        intent.putExtra("currentPosition", player.getCurrentPosition());
        mContext.startActivity(intent);
    }


    /**
     * Reports the duration in whole seconds by integer division (125,900 ms becomes 125), or -1
     * when there is no player. invokeAndKeepAlive keeps the callback usable for later calls.
     */
    @UniJSMethod(uiThread = true)
    public void getDuration(UniJSCallback callback) {
        log(TAG, "getDuration");
        if (player != null) {
            callback.invokeAndKeepAlive(player.getDuration() / 1000L);
        } else {
            callback.invokeAndKeepAlive(-1);
        }
    }

    /**
     * Same conversion as getDuration: milliseconds divided down to whole seconds, and -1 without a
     * player.
     */
    @UniJSMethod(uiThread = true)
    public void getCurrentPosition(UniJSCallback callback) {
        log(TAG, "getCurrentPosition");
        if (player != null) {
            long currentPosition = player.getCurrentPosition();
            log("###", "getCurrentPosition:" + currentPosition);
            callback.invokeAndKeepAlive(currentPosition / 1000);
        } else {
            callback.invokeAndKeepAlive(-1);
        }
    }

    /**
     * The answer goes through the callback; the return value is always false.
     */
    @UniJSMethod(uiThread = true)
    public boolean isPlaying(UniJSCallback callback) {
        log(TAG, "isPlaying");
        if (player != null) {
            boolean play = player.isPlaying();
            callback.invokeAndKeepAlive(play);
        } else {
            callback.invokeAndKeepAlive(false);
        }
        return false;
    }

    /**
     * Takes seconds and seeks in milliseconds, so 90 becomes 90000. From API 26 SEEK_CLOSEST is
     * used, which seeks to the nearest frame instead of a sync frame.
     */
    @UniJSMethod(uiThread = true)
    public void seekTo(long seconds) {
        Log.e("###", "seekTo?seconds=" + seconds);
        Log.e("###", "seekTo?current=" + player.getCurrentPosition());
        if (player != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                player.seekTo((int) (seconds * 1000), MediaPlayer.SEEK_CLOSEST);
            } else {
                player.seekTo((int) (seconds * 1000));
            }
        }
    }

    /**
     * The value is kept in the field even when there is no player; isAutoPlay, though, reads from
     * the player.
     */
    @UniJSMethod(uiThread = true)
    public void setAutoPlay(boolean autoPlay) {
        Tools.log(TAG, "setAutoPlay?autoPlay=" + autoPlay);
        this.autoPlay = autoPlay;
        if (player != null) {
            player.setAutoPlay(autoPlay);
        }
    }

    @UniJSMethod(uiThread = true)
    public boolean isAutoPlay(UniJSCallback callback) {
        log(TAG, "isAutoPlay");
        if (player != null) {
            boolean autoPlay = player.isAutoPlay();
            callback.invokeAndKeepAlive(autoPlay);
        } else {
            callback.invokeAndKeepAlive(false);
        }
        return false;
    }

    /**
     * Reads quality as an Integer from the map; a missing or non-integer value throws and is only
     * printed. The player is reset before the SDK switches definition.
     */
    @UniJSMethod(uiThread = true)
    public void setDefinition(Map definition) {
        try {
            log(TAG, "setDefinition?definition=" + definition);
            if (player == null || definition == null) return;
            int quality = (int) definition.get("quality");
            player.reset();
            player.setDefinition(getContext(), quality);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Turns the SDK's description-to-quality map into an array of {quality, desp} objects, in the
     * map's key order. An empty string is sent when there are no definitions or no player.
     */
    @UniJSMethod(uiThread = true)
    public void getDefinitions(UniJSCallback callback) {
        log(TAG, "getDefinitions");
        if (player != null) {
            Map<String, Integer> definitions = player.getDefinitions();
            if (definitions != null && definitions.size() > 0) {
                JSONArray array = new JSONArray();
                for (String key : definitions.keySet()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("quality", definitions.get(key));
                    jsonObject.put("desp", key);
                    array.add(jsonObject);
                }
                callback.invokeAndKeepAlive(array);
            } else {
                callback.invokeAndKeepAlive("");
            }
        } else {
            callback.invokeAndKeepAlive("");
        }
    }

    /**
     * PlaybackParams exists only from API 23, so below that, or without a player, the call does
     * nothing and currentSpeed keeps its old value.
     */
    @UniJSMethod(uiThread = true)
    public void setSpeed(float speed) {
        log(TAG, "setSpeed?speed=" + speed);
        if (player != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            currentSpeed = speed;
            PlaybackParams playbackParams = new PlaybackParams();
            playbackParams.setSpeed(speed);
            player.setPlaybackParams(playbackParams);
        }
    }

    /**
     * The title goes through the callback; the return value is always an empty string.
     */
    @UniJSMethod(uiThread = true)
    public String getVideoTitle(UniJSCallback callback) {
        log(TAG, "getVideoTitle");
        if (player != null) {
            callback.invokeAndKeepAlive(player.getVideoTitle());
        } else {
            callback.invokeAndKeepAlive("");
        }
        return "";
    }

    @UniJSMethod(uiThread = true)
    public String getVideoSize(UniJSCallback callback) {
        log(TAG, "getVideoSize");
        if (player != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("videoWidth", player.getVideoWidth());
            jsonObject.put("videoHeight", player.getVideoHeight());
            callback.invokeAndKeepAlive(jsonObject);
        } else {
            callback.invokeAndKeepAlive("");
        }
        return "";
    }

    /**
     * Sends 2 for audio and 1 for video. Local files count as audio only when the format is
     * exactly ".mp3", and nothing is sent if the format is empty. Online sources count as audio
     * when the player lists no definitions. The return value is always 0.
     */
    @UniJSMethod(uiThread = true)
    public int getMediaType(UniJSCallback callback) {
        log(TAG, "getMediaType");
        if (isLocal) {
            if (!TextUtils.isEmpty(format)) {
                if (format.equals(".mp3")) {
                    callback.invokeAndKeepAlive(2);
                } else {
                    callback.invokeAndKeepAlive(1);
                }
            }
        } else {
            if (player != null) {
                Map<String, Integer> definitions = player.getDefinitions();
                if (definitions == null || definitions.size() == 0) {
                    callback.invokeAndKeepAlive(2);
                } else {
                    callback.invokeAndKeepAlive(1);
                }
            } else {
                callback.invokeAndKeepAlive("");
            }
        }
        return 0;
    }

    /**
     * playUrl is the local file path or, for online playback, the URL read in onPrepared; before
     * either it is null.
     */
    @UniJSMethod(uiThread = true)
    public void getPlayUrl(UniJSCallback callback) {
        log(TAG, "getPlayUrl");
        if (callback != null) {
            callback.invokeAndKeepAlive(playUrl);
        }
    }

    /**
     * Rebuilds the online source in audio-only or video-only mode. It acts only while the current
     * mode is VIDEOAUDIO; once onPlayMode reports the new mode, later calls return early.
     */
    @UniJSMethod(uiThread = true)
    public void playModelChanged(final boolean audio) {
        log(TAG, "playModelChanged");
        if (player == null) return;
        if (mediaMode == null) return;
        if (mediaMode != MediaMode.VIDEOAUDIO) return;

        player.stop();
        player.reset();
        player.playModelChanged();

        player.setDefaultPlayMode(audio ? MediaMode.AUDIO : MediaMode.VIDEO, new OnPlayModeListener() {
            @Override
            public void onPlayMode(final MediaMode mediaMode) {
                CCTextureView.this.mediaMode = mediaMode;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject playmode = new JSONObject();
                        playmode.put("playmode", mediaMode.getMode());
                        JSONObject detail = new JSONObject();
                        detail.put("detail", playmode);
                        CCTextureView.this.mediaMode = mediaMode;
                        fireEvent("onPlayMode", detail);
                    }
                });
            }
        });

        // Only video mode needs a surface; in audio mode none is attached, and playSurface may
        // also be null if the view's surface is gone.
        if (!audio) {
            player.setSurface(playSurface);
        }

        drmServer.resetLocalPlay();
        drmServerPort = drmServer.getPort();
        player.setDRMServerPort(drmServerPort);
        // Auto play is forced on so the switched source starts as soon as it is prepared, whatever
        // setAutoPlay chose before.
        player.setAutoPlay(true);
        player.setVolume(volume, volume);
        player.setVideoPlayInfo(videoId, userId, apiKey, verificationCode, mUniSDKInstance.getContext());
        player.setCustomId(customId);
        player.prepareAsync();

    }

    /**
     * Captures the current TextureView frame on a background thread and saves it as an image the
     * gallery can find.
     */
    @UniJSMethod(uiThread = true)
    public void getScreenShot() {
        // Skips the call while a capture thread is still running. isRunning is set here, before
        // the new thread starts, and cleared when that thread ends.
        if (!isRunning.compareAndSet(false, true)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // From API 29 the capture goes through MediaStore, whose relative path and pending
                // columns older versions lack. saveBitmap names the file from the current time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    saveBitmap(textureView.getBitmap(), "vod_screenshot.png");
                } else {
                        // Older versions write a file under the HuodeDownload folder through the
                        // SDK; the path is null when external storage is not mounted, and then
                        // nothing is saved.
                        String path = getVideoScreenShotOutPath();
                    if (path != null && !TextUtils.isEmpty(path)) {
                        Bitmap bitmap = textureView.getBitmap();
                        boolean isOk = player.getVideoScreenShot(bitmap, path);
                        // The media-scan broadcast makes the new file visible to gallery apps; it
                        // is sent only when the context is an Activity.
                        if (isOk) {
                            if (mUniSDKInstance.getContext() instanceof Activity) {
                                ((Activity)mUniSDKInstance.getContext()).sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                            }
                        }
                    }
                }
                isRunning.set(false);
            }
        }).start();
    }

    /**
     * Writes the bitmap into Pictures/dh through MediaStore and returns true once it is published.
     * The row stays pending until the PNG is fully written.
     */
    public boolean saveBitmap(Bitmap bitmap, String path) {
        // The display name comes from the current time, for example Screenshot_ followed by an
        // eight-digit date, a dash and a six-digit time; the path argument is not used.
        long timestamp = System.currentTimeMillis();
        String name = String.format("Screenshot_%s.png",
                new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(timestamp)));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES
                + File.separator + "dh");
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
        // MediaStore date columns are in seconds, so the milliseconds are divided by 1000.
        values.put(MediaStore.MediaColumns.DATE_ADDED, timestamp / 1000);
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, timestamp / 1000);
        // The row is given an expiry one day ahead while pending, so an unfinished entry does not
        // stay forever; the update below clears it once the data is written.
        values.put(MediaStore.MediaColumns.DATE_EXPIRES, (timestamp + DateUtils.DAY_IN_MILLIS) / 1000);
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        ContentResolver resolver = mUniSDKInstance.getContext().getContentResolver();
        // A null Uri means the provider refused the row, and nothing was written.
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return false;
        }

        try {
            // First, write the actual data for our screenshot
            try (OutputStream out = resolver.openOutputStream(uri)) {
                // PNG is lossless, so the quality value 100 has no effect; compress returning
                // false is turned into an IOException so the row is deleted below.
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("Failed to compress");
                }
            }

            // 表示写入结束
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            values.putNull(MediaStore.MediaColumns.DATE_EXPIRES);
            resolver.update(uri, values, null, null);
            return true;
        } catch (IOException e) {
            // Deletes the half-written row so no broken image remains after a failed write.
            resolver.delete(uri, "", new String[]{});
            Log.d("Exception", e.toString());
        }
        return false;
    }


    /**
     * Builds a timestamped .jpg path in a HuodeDownload folder at the root of external storage,
     * creating the folder if needed; returns null when storage is not mounted.
     */
    public String getVideoScreenShotOutPath() {
        String path = null;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            String root = Environment.getExternalStorageDirectory().getAbsolutePath();
            File file = new File(root, "HuodeDownload");
            if (!file.exists())
                file.mkdirs();
            path = file.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        }
        return path;
    }

    /**
     * Called with the playback position in seconds; barrages are fetched one minute at a time. For
     * example sec 125 gives minute 125 / 60 = 2, and the list for minute 2 is requested once, then
     * again only after a failure or a move to another minute.
     */
    @UniJSMethod(uiThread = true)
    public void associationWithTimeDidChange(int sec) {
        Log.e(TAG, "associationWithTimeDidChange  " + sec);
        //弹幕接口是按分钟请求，这里算出当前在哪一分钟
        currentMinutePos = sec / GET_DAN_MU_INTERVAL;
        //只有切换分钟且正在播放时才去请求
        if (currentMinutePos != danmuSec && player.isPlaying()) {
            //请求弹幕信息
            player.getDanMuList(videoId, currentMinutePos);
            danmuSec = currentMinutePos;
        }
    }

    /**
     * Reads content and fc as Strings and pt as an Integer from the map; the send result comes
     * back on the main thread as sendBarrageSuccess or sendBarrageError with a message field.
     */
    @UniJSMethod(uiThread = true)
    public void sendBarrageWithBarrage(Map barrage) {
        String content = (String) barrage.get("content");
        String fc = (String) barrage.get("fc");
        int pt = (int) barrage.get("pt");
        //发送弹幕
        if (player != null) {
            player.sendDanMu(videoId, content, pt, fc, new OnSendDanmuListener() {
                @Override
                public void onSuccess() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            fireEvent("sendBarrageSuccess");
                        }
                    });
                }

                @Override
                public void onFail(final String message) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject detail = new JSONObject();
                            JSONObject msg = new JSONObject();
                            msg.put("message", message);
                            detail.put("detail", msg);
                            fireEvent("sendBarrageError", detail);
                        }
                    });
                }
            });
        }
    }

    @Override
    public void onActivityResume() {
        super.onActivityResume();
    }

    @Override
    public void onActivityPause() {
        super.onActivityPause();
    }

    @Override
    public void onActivityDestroy() {
        super.onActivityDestroy();
    }

    /**
     * Releases the player, then removes every queued runnable so no pending fireEvent runs after
     * the component is gone; the shared DRM server is left running.
     */
    @Override
    public void destroy() {
        super.destroy();
        if (player != null) {
            player.reset();
            player.release();
        }
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // The Surface is kept in a field because each reset detaches the player's output and the
        // surface must be set again after the next prepare.
        playSurface = new Surface(surface);
        player.setSurface(playSurface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        // Releases only the Surface wrapper; setting the field to null makes onPrepared and
        // playModelChanged skip attaching it until a new texture arrives.
        if (playSurface != null) {
            playSurface.release();
        }
        playSurface = null;
        // Returning true lets the TextureView release the SurfaceTexture. A new one comes through
        // onSurfaceTextureAvailable.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }


    /**
     * Writes to logcat and also fires onLog with tag and msg on the main thread, so each getter
     * that calls it also sends an event to JavaScript.
     */
    private void log(final String tag, final String msg){
        Log.i(tag, msg);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, Object> params = new HashMap<>();
                params.put("tag", tag);
                params.put("msg", msg);
                fireEvent("onLog", params);
            }
        });
    }

}
