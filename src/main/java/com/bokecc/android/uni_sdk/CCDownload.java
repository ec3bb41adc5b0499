/*
 * Bridges a uni-app front end to the VOD download manager singleton. init prepares a HuodeDownload
 * folder on external storage once per process, initializes the manager with it, and registers
 * callbacks that send progress snapshots and finished-download details to JavaScript as global
 * events. The other JavaScript-callable methods queue downloads, or pause, resume and delete them
 * by matching the requested video ids against the manager's live operator list. One more method
 * removes a finished download's files from disk. The static path and isInit are shared by every
 * module instance, and file deletion depends on init having set path first.
 */
package com.bokecc.android.uni_sdk;

import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bokecc.sdk.mobile.download.DownloadConfig;
import com.bokecc.sdk.mobile.download.DownloadOperator;
import com.bokecc.sdk.mobile.download.VodDownloadBean;
import com.bokecc.sdk.mobile.download.VodDownloadManager;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniDestroyableModule;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CCDownload extends UniDestroyableModule {
    /**
     * Download folder ending in a separator. It is set once by init and read when finished files
     * are deleted; being static, every module instance shares it.
     */
    public static String path = "";
    /**
     * Process-wide guard so folder creation and manager initialization happen on the first init
     * call only.
     */
    public static boolean isInit = false;

    /**
     * Options must carry userId and apiKey strings, which are read on the first call only. Every
     * call, later ones included, replaces the manager's two listeners with ones bound to this
     * module's instance.
     */
    @UniJSMethod(uiThread = true)
    public void init(Map options) {
        if (!isInit) {
            // From Android 10 on, this uses the app-specific Downloads folder; earlier versions
            // use the shared external storage root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                path = mUniSDKInstance.getContext().getApplicationContext().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath();
            } else {
                path = Environment.getExternalStorageDirectory().getPath();
            }
            File file = new File(path + "/HuodeDownload");
            if (!file.exists()) {
                // mkdir creates only the final folder level, so the parent chosen above must
                // already exist.
                file.mkdir();
            }
            // File.toString yields its path, so path becomes the folder plus a trailing slash, as
            // in <root>/HuodeDownload/.
            path = file + "/";
            VodDownloadManager.getInstance().init(mUniSDKInstance.getContext().getApplicationContext(), (String) options.get("userId"), (String) options.get("apiKey"), path);
            isInit = true;
        }

        // Fires onUpdate with a fresh snapshot of every operator on each manager update. When the
        // list is null or empty it still fires, with an empty array, so the page can clear its
        // list.
        VodDownloadManager.getInstance().setOnUpdateDownload(new VodDownloadManager.OnUpdateDownload() {

            @Override
            public void updateDownload() {
                JSONArray array = new JSONArray();
                CopyOnWriteArrayList<DownloadOperator> cc_download_operators = VodDownloadManager.getInstance().getDownloadOperators();
                if (cc_download_operators != null && cc_download_operators.size() > 0) {
                    // The copy-on-write list lets this loop run while downloads are added or
                    // removed without a concurrent modification error.
                    for (DownloadOperator downloadOperator : cc_download_operators) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("fileName", downloadOperator.getVodDownloadBean().getFileName());
                        jsonObject.put("status", downloadOperator.getStatus());
                        jsonObject.put("videoCover", downloadOperator.getVodDownloadBean().getVideoCover());
                        jsonObject.put("speed", downloadOperator.getSpeed(mUniSDKInstance.getContext()));
                        jsonObject.put("progressText", downloadOperator.getDownloadProgressText(mUniSDKInstance.getContext()));
                        jsonObject.put("downloadProgressBarValue", downloadOperator.getDownloadProgressBarValue());
                        jsonObject.put("videoId", downloadOperator.getVodDownloadBean().getVideoId());

                        array.add(jsonObject);
                    }
                }
                Map<String, Object> map = new HashMap<>();
                map.put("data", array);
                mUniSDKInstance.fireGlobalEventCallback("onUpdate", map);
            }
        });
        // Copies the finished bean's fields, subtitle and marquee details included, into one
        // object and sends it as the data of the onDownloadFinish event.
        VodDownloadManager.getInstance().setOnDownloadFinishListener(new VodDownloadManager.OnDownloadFinishListener() {
            @Override
            public void onDownloadFinish(VodDownloadBean vodDownloadBean) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("isInvisibleMarquee", vodDownloadBean.getIsInvisibleMarquee());
                jsonObject.put("errorMsg", vodDownloadBean.getErrorMsg());
                jsonObject.put("errorCode", vodDownloadBean.getErrorCode());
                jsonObject.put("marqueeData", vodDownloadBean.getMarqueeData());
                jsonObject.put("subtitleModel", vodDownloadBean.getSubtitleModel());
                jsonObject.put("subtitleSetInfo", vodDownloadBean.getSubtitleSetInfo());
                jsonObject.put("saveSubtitleSetPath", vodDownloadBean.getSaveSubtitleSetPath());
                jsonObject.put("saveSubtitleSetStatus", vodDownloadBean.getSaveSubtitleSetStatus());
                jsonObject.put("secondSubtitleUrl", vodDownloadBean.getSecondSubtitleUrl());
                jsonObject.put("secondSubtitlePath", vodDownloadBean.getSecondSubtitlePath());
                jsonObject.put("secondSubtitleStatus", vodDownloadBean.getSecondSubtitleStatus());
                jsonObject.put("firstSubtitleUrl", vodDownloadBean.getFirstSubtitleUrl());
                jsonObject.put("firstSubtitlePath", vodDownloadBean.getFirstSubtitlePath());
                jsonObject.put("firstSubtitleStatus", vodDownloadBean.getFirstSubtitleStatus());
                jsonObject.put("subtitleNum", vodDownloadBean.getSubtitleNum());
                jsonObject.put("videoPath", vodDownloadBean.getVideoPath());
                jsonObject.put("definition", vodDownloadBean.getDefinition());
                jsonObject.put("status", vodDownloadBean.getStatus());
                jsonObject.put("end", vodDownloadBean.getEnd());
                jsonObject.put("start", vodDownloadBean.getStart());
                jsonObject.put("videoCover", vodDownloadBean.getVideoCover());
                jsonObject.put("downloadMode", vodDownloadBean.getDownloadMode());
                jsonObject.put("veriCode", vodDownloadBean.getVeriCode());
                jsonObject.put("format", vodDownloadBean.getFormat());
                jsonObject.put("fileName", vodDownloadBean.getFileName());
                jsonObject.put("videoId", vodDownloadBean.getVideoId());
                jsonObject.put("id", vodDownloadBean.getId());

                Map<String, Object> map = new HashMap<>();
                map.put("data", jsonObject);
                mUniSDKInstance.fireGlobalEventCallback("onDownloadFinish", map);
            }
        });
    }

    /**
     * The array must be non-null, and each element must be a JSON object with downloadTitle,
     * videoId and verificationCode; a non-object element throws ClassCastException. Every element
     * is queued as its own download.
     */
    @UniJSMethod(uiThread = true)
    public void startWithDownload(JSONArray downloadBeanArray) {
        for (int i = 0; i < downloadBeanArray.size(); i++) {
            JSONObject jsonObject = (JSONObject) downloadBeanArray.get(i);

            String downloadTitle = jsonObject.getString("downloadTitle");
            String videoId = jsonObject.getString("videoId");
            String verificationCode = jsonObject.getString("verificationCode");

            // The verification code is masked in the log.
            Log.e("###", "startWithDownload " + " downloadTitle = " + downloadTitle + "  videoId = " + videoId + "   verificationCode = " + "***");
            // Only the id, code and title vary here; the remaining constructor arguments are fixed
            // at zeros, empty strings and false for every entry.
            DownloadConfig downloadConfig = new DownloadConfig(videoId, verificationCode, downloadTitle, 0, 0, "", 0, "", false);
            VodDownloadManager.getInstance().insertDownload(downloadConfig);
        }
    }


    /**
     * Pauses each operator whose video id is in the request. Elements are objects with a videoId
     * key, and the map acts as a set, so duplicate ids collapse. For example, ids [a, a, c]
     * against operators a, b, c pause a and c once each and leave b alone.
     */
    @UniJSMethod(uiThread = true)
    public void setDownloadPause(JSONArray videoIds) {
        Log.e("###", "setDownloadPause   ");
        if (videoIds == null || videoIds.size() <= 0) {
            return;
        }
        Map<String, Boolean> map = new HashMap<>();
        for (int i = 0; i < videoIds.size(); i++) {
            JSONObject jsonObject = (JSONObject) videoIds.get(i);
            String videoId = jsonObject.getString("videoId");

            Log.e("###", "setDownloadPause  videoId =  " + videoId);
            map.put(videoId, true);
        }
        if (map.size() <= 0) {
            return;
        }
        CopyOnWriteArrayList<DownloadOperator> cc_vod_download_operators = VodDownloadManager.getInstance().getDownloadOperators();
        for (DownloadOperator downloadOperator : cc_vod_download_operators) {
            // Operators without a bean have no video id to match, so they are skipped.
            if (downloadOperator.getVodDownloadBean() == null) {
                continue;
            }
            Log.e("###", "setDownloadPause  downloadOperator videoId =  " + downloadOperator.getVodDownloadBean().getVideoId());
            Boolean requested = map.get(downloadOperator.getVodDownloadBean().getVideoId());
            Log.e("###", "setDownloadPause  requested =  " + requested);
            // Boolean.TRUE.equals treats an id missing from the map (a null lookup) as not
            // requested, without unboxing a null.
            if (Boolean.TRUE.equals(requested)) {
                VodDownloadManager.getInstance().pauseDownload(downloadOperator);
            }
        }
    }


    /**
     * Uses the same id matching as setDownloadPause, but resumes each matched operator.
     */
    @UniJSMethod(uiThread = true)
    public void setDownloadResume(JSONArray videoIds) {
        if (videoIds == null || videoIds.size() <= 0) {
            return;
        }
        Map<String, Boolean> map = new HashMap<>();
        for (int i = 0; i < videoIds.size(); i++) {
            JSONObject jsonObject = (JSONObject) videoIds.get(i);
            String videoId = jsonObject.getString("videoId");
            map.put(videoId, true);
        }
        if (map.size() <= 0) {
            return;
        }
        CopyOnWriteArrayList<DownloadOperator> cc_vod_download_operators = VodDownloadManager.getInstance().getDownloadOperators();
        for (DownloadOperator downloadOperator : cc_vod_download_operators) {
            if (downloadOperator.getVodDownloadBean() == null) {
                continue;
            }
            Boolean requested = map.get(downloadOperator.getVodDownloadBean().getVideoId());
            if (Boolean.TRUE.equals(requested)) {
                VodDownloadManager.getInstance().resumeDownload(downloadOperator);
            }
        }
    }
    /**
     * Uses the same id matching as setDownloadPause, but removes each matched operator's download
     * record through deleteDownloadInfo.
     */
    @UniJSMethod(uiThread = true)
    public void setDownloadDelete(JSONArray videoIds) {
        if (videoIds == null || videoIds.size() <= 0) {
            return;
        }
        Map<String, Boolean> map = new HashMap<>();
        for (int i = 0; i < videoIds.size(); i++) {
            JSONObject jsonObject = (JSONObject) videoIds.get(i);
            String videoId = jsonObject.getString("videoId");
            map.put(videoId, true);
        }
        if (map.size() <= 0) {
            return;
        }
        CopyOnWriteArrayList<DownloadOperator> cc_vod_download_operators = VodDownloadManager.getInstance().getDownloadOperators();
        for (DownloadOperator downloadOperator : cc_vod_download_operators) {
            if (downloadOperator.getVodDownloadBean() == null) {
                continue;
            }
            Boolean requested = map.get(downloadOperator.getVodDownloadBean().getVideoId());
            if (Boolean.TRUE.equals(requested)) {
                VodDownloadManager.getInstance().deleteDownloadInfo(downloadOperator);
            }
        }
    }

    /**
     * Removes a finished download's files from the download folder. The object needs a title,
     * while format and logoPath are optional. Each file is deleted only if it exists and resolves
     * inside path. Afterwards onDeleteDownloadFinished fires with the given object, whether or not
     * anything was deleted.
     */
    @UniJSMethod(uiThread = true)
    public void setDownloadFinishedDelete(JSONObject vodDownloadBeanMap) {
        if(vodDownloadBeanMap==null){
            return;
        }
        String title = vodDownloadBeanMap.getString("title");
        // Without a title no file names can be formed, so nothing is deleted and no event fires.
        if(TextUtils.isEmpty(title)){
            return;
        }
        String format = vodDownloadBeanMap.getString("format");
        String logoPath = vodDownloadBeanMap.getString("logoPath");
        if(!TextUtils.isEmpty(format)){
            // Title and format are joined with no separator, so title lesson1 and format .mp4 give
            // lesson1.mp4 under path.
            File videoFile = new File(path,title+format);
            if(isInsideDownloadDir(videoFile) && videoFile.exists()){
                videoFile.delete();
            }
        }

        // Subtitle files use fixed suffixes on the title and are tried even when format is absent.
        File subtitleFile = new File(path,title+"subtitle.srt");
        if(isInsideDownloadDir(subtitleFile) && subtitleFile.exists()){
            subtitleFile.delete();
        }
        File subtitleFile1 = new File(path,title+"subtitle2.srt");
        if(isInsideDownloadDir(subtitleFile1) && subtitleFile1.exists()){
            subtitleFile1.delete();
        }
        File subtitleFile2 = new File(path,title+"subtitleSet.json");
        if(isInsideDownloadDir(subtitleFile2) && subtitleFile2.exists()){
            subtitleFile2.delete();
        }
        if(!TextUtils.isEmpty(logoPath)){
            // logoPath is taken as a full path, not one relative to path, so only the inside check
            // keeps this deletion within the download folder.
            File logoFile = new File(logoPath);
            if(isInsideDownloadDir(logoFile) && logoFile.exists()){
                logoFile.delete();
            }
        }
        Map<String, Object> map = new HashMap<>();
        map.put("data", vodDownloadBeanMap);
        mUniSDKInstance.fireGlobalEventCallback("onDeleteDownloadFinished", map);
    }

    /**
     * Compares canonical paths, which resolves .. segments and symbolic links. The trailing
     * separator on the prefix keeps a sibling such as <root>/HuodeDownloadOld/x from matching
     * <root>/HuodeDownload. A title of ../a resolves to <root>/a and is rejected. Any IOException
     * during resolution counts as outside.
     */
    private static boolean isInsideDownloadDir(File file) {
        try {
            String base = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return file.getCanonicalPath().startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Passes straight through to the manager's update method.
     */
    @UniJSMethod(uiThread = true)
    public void update() {
        VodDownloadManager.getInstance().update();
    }

    /**
     * Releases nothing, so the listeners set in init stay registered on the manager singleton.
     */
    @Override
    public void destroy() {

    }
}
