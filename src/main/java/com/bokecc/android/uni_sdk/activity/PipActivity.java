/*
 * Plays one video inside a picture-in-picture window and answers playback queries from script
 * callers. onCreate reads identifiers from the launching intent, requests picture-in-picture,
 * starts a shared local DRM server, builds a player with its listeners, points the player at the
 * server's port and prepares it asynchronously; the TextureView's surface reaches the player
 * whenever it becomes available. Player listeners post their follow-up work to a main-looper
 * handler, and fields such as currentPosition, currentSpeed, playSurface and mediaMode are shared
 * between lifecycle callbacks, listeners and the public control methods. Query methods answer
 * through keep-alive callbacks, with times in seconds. Screenshots are written on a background
 * thread that an atomic flag limits to one at a time.
 */
package com.bokecc.android.uni_sdk.activity;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;
import android.util.Rational;
import android.view.Surface;
import android.view.TextureView;
import android.view.Window;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bokecc.android.uni_sdk.R;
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

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Implements the TextureView listener itself, so the activity learns directly when the rendering
 * surface appears or goes away and can hand it to the player or drop it.
 */
public class PipActivity extends Activity implements TextureView.SurfaceTextureListener {
    private final String TAG = PipActivity.class.getSimpleName();
    private DWMediaPlayer player;
    private TextureView textureView;
    private String videoId;
    private String verificationCode;
    private String apiKey;
    private String customId;
    private String format;
    private String userId;
    private String playUrl; // 视频地址
    private int drmServerPort;
    private Surface playSurface;
    /**
     * Start position from the intent, or -1 when the extra is absent; onPrepared passes it
     * unchanged to the player's seekTo, so it is read as milliseconds.
     */
    private int currentPosition;
    /**
     * Null until a play-mode listener registered in setVideoPlayInfo or playModelChanged reports a
     * mode; playModelChanged does nothing while it is null.
     */
    private MediaMode mediaMode;


    /**
     * Applied to both the left and right channel each time play info is set up again.
     */
    private float volume = 1.0f;
    /**
     * When true, onPrepared leaves playUrl untouched and getMediaType decides from the format
     * extra instead of the player's definitions.
     */
    private boolean isLocal;

    /**
     * Bound to the main looper, so runnables posted from player callbacks run on the UI thread;
     * onDestroy empties its queue.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Applied again in every onPrepared, so a speed chosen earlier survives a re-prepare after
     * setDefinition or playModelChanged.
     */
    private float currentSpeed = 1.0f;
    private boolean autoPlay = true;

    private final int REQUEST_FEEDBACK_CUTVIEW = 1001;

    /**
     * Seconds per danmu bucket: a playback time of 125 seconds divided by 60 gives bucket 2.
     */
    private int GET_DAN_MU_INTERVAL = 60;

    /**
     * Set while a screenshot thread runs, so overlapping getScreenShot calls return early instead
     * of starting a second capture.
     */
    private AtomicBoolean isRunning = new AtomicBoolean(false);

    /**
     * Starts at -1, so the first call to associationWithTimeDidChange, even at minute 0, differs
     * from it and triggers a request.
     */
    private int danmuSec = -1; // 最近一次请求弹幕时所在的分钟

    /**
     * Static, so one server object is shared by every instance of this activity in the process;
     * startDRMServer creates it once and starts it on each onCreate.
     */
    private static DRMServer drmServer;

    private int currentMinutePos;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters: requestWindowFeature must precede setContentView, and the DRM
        // server and player must both exist before setVideoPlayInfo dereferences them.
        super.onCreate(savedInstanceState);
        openPip();
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.activity_pip);
        Intent intent = getIntent();
        videoId = intent.getStringExtra("videoId");
        userId = intent.getStringExtra("userId");
        apiKey = intent.getStringExtra("apiKey");
        // A missing extra yields -1, which onPrepared still passes to seekTo.
        currentPosition = intent.getIntExtra("currentPosition", -1);
        isLocal = intent.getBooleanExtra("isLocal", false);
        format = intent.getStringExtra("format");

        // Initializes the SDK singleton with this activity before the DRM server and player are
        // created.
        InitializeManager.getInstance(this).initialize();
        startDRMServer();
        initPlayer();
        setVideoPlayInfo();
        // The view is wired last; if its surface arrives after onPrepared,
        // onSurfaceTextureAvailable attaches it instead.
        initView();
    }

    private void initView() {
        textureView = findViewById(R.id.tv_video);
        textureView.setSurfaceTextureListener(this);
    }

    /**
     * Picture-in-picture parameters exist only from API 26, so on older devices the activity opens
     * normally without entering that mode.
     */
    private void openPip() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            PictureInPictureParams.Builder builder = new PictureInPictureParams.Builder();
            // calFloat(2, 16, 9) gives 1.78, inside the accepted range, so the 16:9 ratio is set.
            double aspectRatio = calFloat(2, 16, 9);
            if (aspectRatio > 0.42 && aspectRatio < 2.39) {
                // 宽高比保留两位小数，须在允许范围内才设置
                builder.setAspectRatio(new Rational(16, 9));
            }
            enterPictureInPictureMode(builder.build());
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        if (isInPictureInPictureMode) {
            Log.i("TAG", "进入了画中画模式: ");
        } else {
            Log.i("TAG", "退出了画中画模式: ");
            player.stop();
        }
    }

    /**
     * Divides through BigDecimal built from decimal strings and rounds half up to the given scale:
     * 16 / 9 = 1.7777… becomes 1.78. A zero divisor makes BigDecimal throw ArithmeticException.
     */
    public static float calFloat(int decimals, int dividend, int divisor){
        return new BigDecimal(String.valueOf(dividend)).divide(new BigDecimal(String.valueOf(divisor)), decimals, BigDecimal.ROUND_HALF_UP).floatValue();
    }

    /**
     * start drm simple Server
     */
    public void startDRMServer() {
        // The server and its retry count of 20 are set up only on first use; every later call just
        // starts the existing instance again.
        if (null == drmServer) {
            drmServer = new DRMServer();
            drmServer.setRequestRetryCount(20);
        }

        // If start throws, only the stack trace is printed and drmServerPort keeps its earlier
        // value.
        try {
            drmServer.start();// start
            drmServerPort = drmServer.getPort();// port
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * init player
     */
    private void initPlayer() {
        // A fresh player per initPlayer call; every listener below is attached to this instance.
        player = new DWMediaPlayer();

        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                // Reapplies the stored speed, since the preceding reset or re-prepare clears the
                // playback parameters set on the old state.
                setSpeed(currentSpeed);
                if (!isLocal) {
                    // For online playback the URL only becomes known once the play info is
                    // resolved, so getPlayUrl reports null before this point.
                    playUrl = player.getPlayInfo().getPlayUrl();//get play address
                }

                // The surface may not exist yet; in that case onSurfaceTextureAvailable attaches
                // it later.
                if (null != playSurface) {
                    player.setSurface(playSurface);//set displaying video image
                }

                // currentPosition is assigned only in onCreate, so each prepare, including those
                // after setDefinition or playModelChanged, seeks to the position from the intent.
                player.seekTo(currentPosition);//skip to current position

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });

        player.setOnInfoListener(new MediaPlayer.OnInfoListener() {
            @Override
            public boolean onInfo(MediaPlayer mp, int what, int extra) {
                // Only buffering start and end are distinguished; any other info code falls
                // through to the false return.
                if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                    // 缓冲开始
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                    // 缓冲结束
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
                // Returning false tells MediaPlayer this info event was not consumed.
                return false;
            }
        });

        player.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
            @Override
            public void onBufferingUpdate(MediaPlayer mp, final int percent) {

                // Duration in milliseconds becomes whole seconds, and the buffered share follows
                // from percent: a 600000 ms video at 25 percent gives total 600 and bufferDur 150.
                long total = player.getDuration() / 1000;
                int bufferDur = (int) (total * percent / 100);
                log(TAG, "onBufferingUpdate?percent=" + percent + "&bufferDur=" + bufferDur);
                Map<String, Object> param = new HashMap<>();
                Map<String, Object> detailParams = new HashMap<>();
                detailParams.put("duration", bufferDur + "");

                param.put("detail", detailParams);


                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
            }
        });

        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {
                Log.e(TAG, "onCompletion");
            }
        });
        // DRM-layer errors: code 102 switches to audio-only playback, 103 switches back to video,
        // and any other code is only posted to the handler.
        player.setOnDreamWinErrorListener(new OnDreamWinErrorListener() {

            @Override
            public void onPlayError(HuodeException exception) {
                Log.e(TAG, "setOnDreamWinErrorListener");
                Map<String, Object> detailParams = new HashMap<>();
                detailParams.put("errorCode", "" + exception.getErrorCode());

                int playErrCode = exception.getIntErrorCode();
                // playModelChanged acts only while the recorded mode is VIDEOAUDIO, so these
                // switches take effect only from the combined mode.
                if (playErrCode == 102) { // close the video mode,but play audio mode
                    playModelChanged(true);
                } else if (playErrCode == 103) { // reopen video mode,and play it
                    playModelChanged(false);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }
            }
        });

        // Returning true marks the error as handled, which per MediaPlayer's contract keeps the
        // completion listener from being called for it.
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.e(TAG, "setOnErrorListener");

                Map<String, Object> detailParams = new HashMap<>();
                detailParams.put("errorCode", "" + what);

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                    }
                });
                return true;
            }
        });

        // Registers the combined mode now; setVideoPlayInfo registers it again with a listener
        // that also records mediaMode, which this one does not do.
        player.setDefaultPlayMode(MediaMode.VIDEOAUDIO, new OnPlayModeListener() {
            @Override
            public void onPlayMode(final MediaMode mediaMode) {

                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("playmode", mediaMode.getMode());
                        JSONObject detail = new JSONObject();
                        detail.put("detail", jsonObject);
                    }
                });
            }
        });

        // 知识点响应
        player.setKnowledgeListener(new KnowledgeListener() {
            @Override
            public void onKnowledge(final KnowledgeBean bean) {
                // Knowledge data is converted on the main thread through parseKnowledgeListener.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        parseKnowledgeListener(bean);
                    }
                });
            }

            @Override
            public void onError(int errorCode, String errorDesc, String videoId) {
            }
        });

        player.setOnDanMuListListener(new OnDanmuListListener() {

            @Override
            public void onSuccess(ArrayList<DanmuInfo> danmuList) {
                // Each danmu entry becomes an object with content, fc and pt under barrageList; a
                // null or empty list still yields an empty array.
                JSONObject jsonObject = new JSONObject();
                JSONArray jsonArray = new JSONArray();
                if(danmuList != null && danmuList.size()>0){
                    for(DanmuInfo d : danmuList){
                        JSONObject object = new JSONObject();
                        object.put("content", d.getContent());
                        object.put("fc",d.getFc());
                        object.put("pt", d.getPt());
                        jsonArray.add(object);
                    }
                }
                jsonObject.put("barrageList",jsonArray);
                Map<String, Object> param = new HashMap<>();

                param.put("detail", jsonObject);
                handler.post(new Runnable() {
                    @Override
                    public void run() {

                    }
                });

            }

            @Override
            public void onFail(String errorMsg) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("error",errorMsg);
                Map<String, Object> param = new HashMap<>();
                param.put("detail", jsonObject);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Lowering the stored minute makes it differ from the current one, so the
                        // next associationWithTimeDidChange call in the same minute retries: a
                        // failure at minute 3 leaves danmuSec at 2, and a call at 190 seconds
                        // gives minute 3 and requests again.
                        danmuSec = danmuSec - 1;
                    }
                });
            }
        });

        player.setHideAnswerSheet(false);
        player.setHideAnswerSheet(false);

        // setVideoPlayInfo runs after this in onCreate and sets the custom id again from the
        // customId field, which it sets to an empty string.
        player.setCustomId("HIHA2019");

    }

    /**
     * Flattens a knowledge bean into JSON: title and two status flags at the top, then a category
     * array whose entries each hold an info array of desc, startTime, endTime and id. A null bean
     * returns at once, and null or empty category or info lists give empty arrays.
     */
    private void parseKnowledgeListener(KnowledgeBean bean) {
        if (bean == null) {
            return;
        }
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("name", bean.getTitle());
        jsonObject.put("timeAxisStatus", bean.isTimeAxisStatus());
        jsonObject.put("pauseStatus", bean.isPauseStatus());

        JSONArray categoryArray = new JSONArray();
        if (bean.getCategory() != null && bean.getCategory().size() > 0) {
            for (KnowledgeBean.Category category : bean.getCategory()) {
                JSONObject categoryJson = new JSONObject();
                categoryJson.put("name", category.getName());
                categoryJson.put("cateId", category.getCateId());

                JSONArray infoArray = new JSONArray();
                if (category != null && category.getInfo() != null && category.getInfo().size() > 0) {
                    for (KnowledgeBean.Category.Info info : category.getInfo()) {
                        JSONObject infoJson = new JSONObject();
                        infoJson.put("desc", info.getDesc());
                        infoJson.put("startTime", info.getStartTime());
                        infoJson.put("endTime", info.getEndTime());
                        infoJson.put("id", info.getId());

                        infoArray.add(infoJson);
                    }
                }
                categoryJson.put("info", infoArray);

                categoryArray.add(categoryJson);

            }
        }
        jsonObject.put("category", categoryArray);

        JSONObject detail = new JSONObject();
        detail.put("detail", jsonObject);
    }

    public void setVideoPlayInfo() {
        // Forces auto-play on, whatever setAutoPlay stored earlier.
        player.setAutoPlay(true);
        customId = "";
        Log.e(TAG, "setVideoPlayInfo&videoId=" + videoId + "  userId = " + userId);
        if (null != player) {
            // Reset returns the player to its idle state so it can be configured again.
            player.reset();
        }
        // Requires startDRMServer to have created the server; the port is read again after
        // resetting local play and handed to the player before the play info is set.
        drmServer.resetLocalPlay();
        drmServerPort = drmServer.getPort();
        player.setDRMServerPort(drmServerPort);
        player.setVolume(volume, volume);
        // The verification code here is passed as an empty string, while playModelChanged passes
        // the verificationCode field.
        player.setVideoPlayInfo(videoId, userId, apiKey, "", this);
        player.setCustomId(customId);
        player.setDefaultPlayMode(MediaMode.VIDEOAUDIO, new OnPlayModeListener() {
            @Override
            public void onPlayMode(final MediaMode mediaMode) {
                // Kept for playModelChanged, which switches only from VIDEOAUDIO.
                PipActivity.this.mediaMode = mediaMode;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("playmode", mediaMode.getMode());
                        JSONObject detail = new JSONObject();
                        detail.put("detail", jsonObject);

                    }
                });
            }
        });
        // Returns immediately; the onPrepared listener finishes the setup once the player is
        // ready.
        player.prepareAsync();
    }

    public void start() {
        Log.e(TAG, "start");
        if (player == null) {
            return;
        }
        // Calling start while already playing is skipped.
        if (!player.isPlaying()) {
            player.start();
        }
    }

    public void pause() {
        Log.e(TAG, "pause");
        if (null != player) {
            player.pause();
        }
    }

    public void stop() {
        Log.e(TAG, "stop");

        // The DRM stream is dropped before the player stops; after the reset the player stays idle
        // until setVideoPlayInfo or playModelChanged configures it again.
        drmServer.disconnectCurrentStream();
        if (null != player) {
            player.stop();
            player.reset();
        }
    }

    public void getDuration(UniJSCallback callback) {
        log(TAG, "getDuration");
        if (player != null) {
            // Milliseconds become whole seconds by integer division: 125900 ms gives 125. Without
            // a player the callback gets -1.
            long duration = player.getDuration() / 1000;
            callback.invokeAndKeepAlive(duration);
        } else {
            callback.invokeAndKeepAlive(-1);
        }
    }

    public void getCurrentPosition(UniJSCallback callback) {
        log(TAG, "getCurrentPosition");
        if (player != null) {
            long position = player.getCurrentPosition();
            log("###", "getCurrentPosition:" + position);
            // Reports seconds truncated the same way, or -1 when no player exists.
            callback.invokeAndKeepAlive(position / 1000);
        } else {
            callback.invokeAndKeepAlive(-1);
        }
    }


    /**
     * The answer goes through the callback; the returned boolean is false in every case.
     */
    public boolean isPlaying(UniJSCallback callback) {
        log(TAG, "isPlaying");
        boolean b = false;
        if (player != null) {
            b = player.isPlaying();
        }
        callback.invokeAndKeepAlive(b);
        return false;
    }


    /**
     * Converts seconds to milliseconds, so 90 seconds seeks to 90000; the product must fit an int,
     * which holds up to 2147483 seconds.
     */
    public void seekTo(long seconds) {
        Log.e("###", "seekTo?seconds=" + seconds);
        Log.e("###", "seekTo?current=" + player.getCurrentPosition());
        if (player != null) {
            // From API 26 SEEK_CLOSEST lands on the nearest frame instead of a sync frame; older
            // devices use the default seek.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                player.seekTo((int) (seconds * 1000), MediaPlayer.SEEK_CLOSEST);
            } else {
                player.seekTo((int) (seconds * 1000));
            }
        }
    }


    /**
     * Stores the flag and applies it to the player, but setVideoPlayInfo and playModelChanged set
     * the player's auto-play back to true.
     */
    public void setAutoPlay(boolean isAutoPlay) {
        Tools.log(TAG, "setAutoPlay?autoPlay=" + isAutoPlay);
        this.autoPlay = isAutoPlay;
        if (player != null) {
            player.setAutoPlay(autoPlay);
        }
    }

    public boolean isAutoPlay(UniJSCallback callback) {
        log(TAG, "isAutoPlay");
        boolean b = false;
        if (player != null) {
            b = player.isAutoPlay();
        }
        callback.invokeAndKeepAlive(b);
        return false;
    }


    public void setDefinition(Map definition) {
        try {
            log(TAG, "setDefinition?definition=" + definition);
            if (player != null && definition != null) {
                // The map must hold an Integer under quality; another type throws
                // ClassCastException, which the catch below swallows.
                Integer quality = (Integer) definition.get("quality");
                player.reset();
                player.setDefinition(this, quality);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns one object per definition with the numeric quality and its description key, in the
     * map's key order; an empty string means no player or no definitions.
     */
    public void getDefinitions(UniJSCallback callback) {
        log(TAG, "getDefinitions");
        if (player != null) {
            Map<String, Integer> definitions = player.getDefinitions();
            if (definitions == null || definitions.size() <= 0) {
                callback.invokeAndKeepAlive("");
                return;
            }
            JSONArray jsonArray = new JSONArray();
            Set<String> keys = definitions.keySet();
            for (String key : keys) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("quality", definitions.get(key));
                jsonObject.put("desp", key);
                jsonArray.add(jsonObject);
            }
            callback.invokeAndKeepAlive(jsonArray);
            return;
        }
        callback.invokeAndKeepAlive("");
    }


    public void setSpeed(float speed) {
        log(TAG, "setSpeed?speed=" + speed);
        // PlaybackParams exists only from API 23; on older devices neither the player nor
        // currentSpeed changes.
        if (player != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            this.currentSpeed = speed;
            PlaybackParams myPlaybackParams = new PlaybackParams();
            myPlaybackParams.setSpeed(speed);
            player.setPlaybackParams(myPlaybackParams);
        }
    }

    /**
     * The title travels through the callback; the returned string is empty in every case.
     */
    public String getVideoTitle(UniJSCallback callback) {
        log(TAG, "getVideoTitle");
        if (player != null) {
            String videoTitle = player.getVideoTitle();
            callback.invokeAndKeepAlive(videoTitle);
        } else {
            callback.invokeAndKeepAlive("");
        }
        return "";
    }


    /**
     * Width and height come from the player in pixels; without a player the callback gets an empty
     * string.
     */
    public String getVideoSize(UniJSCallback callback) {
        log(TAG, "getVideoSize");
        if (player != null) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("videoWidth", player.getVideoWidth());
            jsonObject.put("videoHeight", player.getVideoHeight());
            callback.invokeAndKeepAlive(jsonObject);
            return "";

        }
        callback.invokeAndKeepAlive("");
        return "";

    }


    /**
     * Codes are 1 for video and 2 for audio. Local files count as audio only when format is
     * exactly .mp3, and an empty format sends no callback at all. Online media with no definitions
     * counts as audio, otherwise as video.
     */
    public int getMediaType(UniJSCallback callback) {
        log(TAG, "getMediaType");
        Integer audio = 2;
        Integer video = 1;
        if (isLocal) {
            if (!TextUtils.isEmpty(format)) {
                if (format.equals(".mp3")) {
                    callback.invokeAndKeepAlive(audio);
                } else {
                    callback.invokeAndKeepAlive(video);
                }
            }
        } else {
            if (player != null) {
                Map<String, Integer> definitions = player.getDefinitions();
                if (definitions == null || definitions.size() == 0) {
                    callback.invokeAndKeepAlive(audio);
                    return 0;
                }
                callback.invokeAndKeepAlive(video);
                return 0;
            }
            callback.invokeAndKeepAlive("");
            return 0;
        }
        return 0;
    }


    /**
     * Null until onPrepared of an online video fills it; local playback never sets it.
     */
    public void getPlayUrl(UniJSCallback callback) {
        log(TAG, "getPlayUrl");
        if (null != callback) {
            callback.invokeAndKeepAlive(playUrl);
        }
    }



    /**
     * Switches between audio-only and video playback by rebuilding the player state: stop, reset,
     * tell the player the mode is changing, register the new default mode, then repeat the DRM and
     * play-info setup and prepare again.
     */
    public void playModelChanged(boolean isPlayAudio) {
        log(TAG, "playModelChanged");
        if (null == player) {
            return;
        }
        // Both guards together allow a switch only from the combined VIDEOAUDIO mode; after a
        // switch the recorded mode becomes AUDIO or VIDEO, so further calls return early.
        if (null == mediaMode) {
            return;
        }
        if (mediaMode != MediaMode.VIDEOAUDIO) {
            return;
        }
        player.stop();
        player.reset();
        player.playModelChanged();
        if (isPlayAudio) {
            player.setDefaultPlayMode(MediaMode.AUDIO, new OnPlayModeListener() {
                @Override
                public void onPlayMode(final MediaMode mediaMode) {
                    // Records the new mode so later calls see that a switch already happened.
                    PipActivity.this.mediaMode = mediaMode;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("playmode", mediaMode.getMode());
                            JSONObject detail = new JSONObject();
                            detail.put("detail", jsonObject);
                        }
                    });
                }
            });
        } else {
            player.setDefaultPlayMode(MediaMode.VIDEO, new OnPlayModeListener() {
                @Override
                public void onPlayMode(final MediaMode mediaMode) {
                    PipActivity.this.mediaMode = mediaMode;
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("playmode", mediaMode.getMode());
                            JSONObject detail = new JSONObject();
                            detail.put("detail", jsonObject);
                        }
                    });
                }
            });
            // Only the video branch reattaches the surface; it may still be null if the view has
            // not supplied one yet.
            player.setSurface(playSurface);
        }
        drmServer.resetLocalPlay();
        drmServerPort = drmServer.getPort();
        player.setDRMServerPort(drmServerPort);

        player.setAutoPlay(true);
        player.setVolume(volume, volume);
        player.setVideoPlayInfo(videoId, userId, apiKey, verificationCode, this);
        player.setCustomId(customId);
        player.prepareAsync();

    }




    /**
     * Captures the current frame off the main thread: from API 29 through MediaStore, before that
     * through the player into a file that is then announced to the media scanner.
     */
    public void getScreenShot() {
        // Returns while a capture thread is still running; the flag is set before that thread
        // starts and cleared when it ends.
        if (!isRunning.compareAndSet(false, true)) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                // MediaStore's relative path and pending columns exist from API 29.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // 获取屏幕
                    Bitmap bitmap = textureView.getBitmap();
                    // saveBitmap builds its own timestamped display name.
                    saveBitmap(bitmap, "vod_screenshot.png");
                } else {
                    String path = getVideoScreenShotOutPath();
                    // A null path means external storage is not mounted, so nothing is captured.
                    if (null != path && !TextUtils.isEmpty(path)) {
                        Bitmap bm = textureView.getBitmap();
                        if (player.getVideoScreenShot(bm, path)) { // 截图
                            // 通知媒体库扫描新文件
                            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                            Uri uri = Uri.fromFile(new File(path));
                            intent.setData(uri);
                            // The broadcast asks the media scanner to index the new file so it
                            // shows up in galleries.
                            sendBroadcast(intent);
                        }
                    }
                }
                // Clearing the flag lets the next getScreenShot call start a new capture.
                isRunning.set(false);
            }
        }).start();
    }

    /**
     * Saves a PNG through MediaStore: inserts a pending row under Pictures/dh named Screenshot_
     * followed by the time formatted as yyyyMMdd-HHmmss, writes the bitmap into it, then publishes
     * it. It returns false when the insert gives no URI or writing fails, and true once the row is
     * published.
     */
    public boolean saveBitmap(Bitmap bm, String fileName) {
        long time = System.currentTimeMillis();
        final String displayName = String.format("Screenshot_%s.png", new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date(time)));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + File.separator + "dh");//保存的位置
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);//设置文件名
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");//设置文件类型,注意此处要image  / ,对应 Environment.DIRECTORY_PICTURES
        values.put(MediaStore.MediaColumns.DATE_ADDED, time / 1000);//设置文件时间
        values.put(MediaStore.MediaColumns.DATE_MODIFIED, time / 1000);
        // The pending row expires one day after insertion, so an entry that is never completed
        // does not stay behind.
        values.put(MediaStore.MediaColumns.DATE_EXPIRES, (time + DateUtils.DAY_IN_MILLIS) / 1000);
        // While pending, the item is hidden from other apps until the bytes are written.
        values.put(MediaStore.MediaColumns.IS_PENDING, 1);
        ContentResolver resolver = getContentResolver();
        Uri insertUri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        if (insertUri != null) {
            try (OutputStream fos = resolver.openOutputStream(insertUri)) {
                // PNG is lossless, so the quality of 100 has no effect on the output.
                if (!bm.compress(Bitmap.CompressFormat.PNG, 100, fos))
                    throw new IOException("Failed to compress");
            } catch (IOException e) {
                // A failed write deletes the inserted row so no empty image entry remains.
                resolver.delete(insertUri, "", new String[]{});//删除图片
                Log.d("Exception", e.toString());
                return false;
            }
            // Clearing pending and the expiry publishes the image and keeps it from being removed
            // after a day.
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            values.putNull(MediaStore.MediaColumns.DATE_EXPIRES);
            resolver.update(insertUri, values, null, null);//更新文件状态
            return true;
        }
        return false;
    }

    /**
     * 视频截图暂存路径
     * Returns the file path for local cached.
     *
     * @return 返回本地缓存文件路径
     */
    public String getVideoScreenShotOutPath() {
        // Builds a path of the form external-storage/HuodeDownload/<current millis>.jpg, creating
        // the folder when missing; it returns null when storage is not mounted.
        String path = null;
        String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            File sdCardDir = Environment.getExternalStorageDirectory();
            String sdPath = sdCardDir.getAbsolutePath();
            File file = new File(sdPath, "HuodeDownload");
            if (!file.exists()) {
                file.mkdirs();
            }
            path = file.getAbsolutePath() + File.separator + System.currentTimeMillis() + ".jpg";
        }
        return path;
    }

    /**
     * 获取DWmediaplayer和弹幕进度的同步
     * @param time 秒
     */
    @UniJSMethod(uiThread = true)
    public void associationWithTimeDidChange(int time) {
        // Requires a player, since isPlaying is called on it without a null check.
        Log.e(TAG, "associationWithTimeDidChange  " + time);
        // 所在分钟变化时请求该分钟的弹幕
        currentMinutePos = time / GET_DAN_MU_INTERVAL;

        // Requests only while playing and only when the minute changes: times 60 to 119 give
        // minute 1, so after the request at 60 the later calls in that range do nothing.
        if(currentMinutePos != danmuSec && player.isPlaying()) {
            player.getDanMuList(videoId, currentMinutePos);
            danmuSec = currentMinutePos;
        }
    }

    @UniJSMethod(uiThread = true)
    public void sendBarrageWithBarrage(Map options) { // 发送弹幕
        // options must hold content and fc as strings and pt as an Integer; a missing pt throws
        // NullPointerException on unboxing and another number type throws ClassCastException, both
        // before the player check.
        String content = (String) options.get("content");
        String fc = (String) options.get("fc");
        int pt = (int) options.get("pt");
        if (null != player) {
            player.sendDanMu(videoId, content, pt, fc, new OnSendDanmuListener() {
                @Override
                public void onSuccess() {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                        }
                    });
                }

                @Override
                public void onFail(final String message) {

                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            JSONObject jsonObject = new JSONObject();
                            JSONObject detail = new JSONObject();
                            detail.put("message", message);

                            jsonObject.put("detail", detail);
                        }
                    });
                }
            });
        }
    }


    @Override
    protected void onDestroy() {
        // The static DRM server is left running; only the player is reset and released.
        super.onDestroy();

        if (null != player) {
            player.reset();
            player.release();
        }
        // Removing all callbacks keeps runnables queued by player listeners from running after
        // destruction.
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        // Wraps the new SurfaceTexture and hands it to the player at once; onPrepared also uses it
        // if preparation finishes later.
        playSurface = new Surface(surface);
        player.setSurface(playSurface);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (playSurface != null) {
            // Releases the Surface wrapper created in onSurfaceTextureAvailable.
            playSurface.release();
        }
        playSurface = null;
        // Returning true lets the TextureView release the SurfaceTexture. The surface is cleared
        // so a later onPrepared does not attach it again.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Writes the message to Logcat at info level, then posts a runnable that builds a
     * tag-and-message map on the main thread.
     */
    private void log(String tag, final String msg) {
        Log.i(tag, msg);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Map<String, String> param = new HashMap<>();
                param.put("tag", tag);
                param.put("msg", msg);
            }
        });
    }

}
