/*
 * Exercises the download module against PluginHost's local catalog. Each test initialises a
 * module, starts downloads from a list of video entries and runs the main looper until
 * onDownloadFinish events appear. It then checks the recorded events, the files under
 * CCDownload.path and the operator list that update reports. The helpers read PluginHost's
 * parallel events and params lists: finished looks up a video's finish data and operators parses
 * the latest onUpdate.
 */
package com.bokecc.android.uni_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.bokecc.sdk.mobile.download.DownloadOperator;
import com.bokecc.sdk.mobile.download.VodDownloadBean;
import com.bokecc.sdk.mobile.download.VodDownloadManager;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

public class DownloadTest extends PluginHost {
    /**
     * Every test's module is initialised with userId "u" and apiKey "k"; the parsed JSON is copied
     * into a HashMap before being passed to init.
     */
    private CCDownload init() {
        CCDownload module = module();
        module.init(new HashMap<>(JSON.parseObject("{\"userId\":\"u\",\"apiKey\":\"k\"}")));
        return module;
    }

    /**
     * Each entry's downloadTitle is "T " plus the id, so lesson1 is saved as "T lesson1" plus its
     * format. Ids are pasted into the JSON text unescaped, so they must not contain quotes.
     */
    private static JSONArray videos(String... ids) {
        JSONArray array = new JSONArray();
        for (String id : ids) {
            array.add(JSON.parseObject("{\"videoId\":\"" + id + "\",\"downloadTitle\":\"T " + id + "\",\"verificationCode\":\"c\"}"));
        }
        return array;
    }

    /**
     * events and params share indexes, so the params at the index of a matching event name belong
     * to that event; returns the first finish for the video, or null.
     */
    private JSONObject finished(String videoId) {
        for (int i = 0; i < events.size(); i++) {
            if (events.get(i).equals("onDownloadFinish") && videoId.equals(((JSONObject) params.get(i).get("data")).getString("videoId"))) {
                return (JSONObject) params.get(i).get("data");
            }
        }
        return null;
    }

    /**
     * Needs at least one onUpdate to have fired; it returns the data array of the latest one.
     */
    private JSONArray operators() {
        return (JSONArray) JSON.parseObject(last("onUpdate")).get("data");
    }

    @Test
    public void initMakesTheDownloadFolderAndUpdateReportsNoOperators() {
        init().update();
        // init sets the static download path, under a Download/HuodeDownload folder, and creates
        // the folder.
        assertTrue(CCDownload.path.endsWith("/Download/HuodeDownload/"));
        assertTrue(new File(CCDownload.path).isDirectory());
        assertEquals("{\"data\":[]}", last("onUpdate"));
    }

    @Test
    public void twoDownloadsReportProgressAndFinishWithTheirFiles() throws Exception {
        CCDownload module = init();
        module.startWithDownload(videos("lesson1", "lesson2"));
        waitFor(() -> finished("lesson2") != null);
        JSONObject first = finished("lesson1");
        // A first index below the last index shows two separate finish events.
        assertTrue(events.indexOf("onDownloadFinish") < events.lastIndexOf("onDownloadFinish"));
        assertEquals(CCDownload.path + "T lesson1.mp4", first.getString("videoPath"));
        assertEquals(".mp4", first.getString("format"));
        assertEquals(VodDownloadBean.FINISH, first.getIntValue("status"));
        // The saved file matches the SD file in length; SD is lesson1's first definition in the
        // catalog.
        assertEquals(new File(catalog, "l1-sd.mp4").length(), new File(CCDownload.path + "T lesson1" + first.getString("format")).length());
        // lesson2 has only audio in the catalog, so it is saved as .mp3.
        assertEquals(".mp3", finished("lesson2").getString("format"));
        assertTrue(params.stream().anyMatch(p -> String.valueOf(p).contains("\"status\":" + VodDownloadBean.DOWNLOAD)));
        module.update();
        assertEquals(100, operators().getJSONObject(0).getIntValue("downloadProgressBarValue"));
        // Catalog files are 200000 bytes plus their name length (for example 200009 for
        // l1-sd.mp4), which shows as 200 kB.
        assertEquals("200 kB/200 kB", operators().getJSONObject(0).getString("progressText"));
    }

    @Test
    public void pausedDownloadWaitsUntilResumedAndDeletedOneIsDropped() throws Exception {
        CCDownload module = init();
        module.startWithDownload(videos("lesson1", "lesson2"));
        // The pause is sent before the looper runs, so lesson2 has not finished and its file is
        // still absent.
        module.setDownloadPause(videos("lesson2"));
        waitFor(() -> finished("lesson1") != null);
        module.update();
        assertEquals(VodDownloadBean.PAUSE, operators().getJSONObject(1).getIntValue("status"));
        assertFalse(new File(CCDownload.path + "T lesson2.mp3").exists());
        module.setDownloadResume(videos("lesson2"));
        waitFor(() -> finished("lesson2") != null);

        // operators() reads the latest onUpdate, so this assertion depends on the delete firing a
        // fresh one.
        module.setDownloadDelete(videos("lesson1"));
        assertEquals(1, operators().size());
        assertEquals("lesson2", operators().getJSONObject(0).getString("videoId"));

        // Puts an operator with a null bean first in the shared list; the test passes only if the
        // pause that follows does not throw on it.
        VodDownloadManager.getInstance().getDownloadOperators().add(0,
                ReflectionHelpers.callConstructor(DownloadOperator.class, ClassParameter.from(VodDownloadBean.class, null)));
        module.setDownloadPause(videos("lesson2"));
    }

    @Test
    public void unknownVideoEndsInErrorAndTheOthersStillFinish() throws Exception {
        CCDownload module = init();
        module.startWithDownload(videos("missing", "lesson2"));
        waitFor(() -> finished("lesson2") != null);
        module.update();
        // The unknown video is the first operator and ends in ERROR without a finish event, while
        // lesson2 still finishes.
        assertEquals(VodDownloadBean.ERROR, operators().getJSONObject(0).getIntValue("status"));
        assertEquals(null, finished("missing"));
    }

    @Test
    public void finishedDeleteRemovesTheFilesOfATitleInsideTheFolderOnly() throws Exception {
        CCDownload module = init();
        // keep.mp4 sits beside the download folder, which is where the title "../keep" would lead.
        File outside = new File(new File(CCDownload.path).getParentFile(), "keep.mp4");
        // a.mp4 and asubtitle.srt both begin with the title "a", and both are expected to go.
        for (File file : new File[]{new File(CCDownload.path, "a.mp4"), new File(CCDownload.path, "asubtitle.srt"), outside}) {
            Files.write(file.toPath(), new byte[1]);
        }
        module.setDownloadFinishedDelete(JSON.parseObject("{\"title\":\"a\",\"format\":\".mp4\"}"));
        assertFalse(new File(CCDownload.path, "a.mp4").exists());
        assertFalse(new File(CCDownload.path, "asubtitle.srt").exists());
        assertEquals("{\"data\":{\"format\":\".mp4\",\"title\":\"a\"}}", last("onDeleteDownloadFinished"));

        // The outside file must survive, so deletion is expected to stay inside CCDownload.path.
        module.setDownloadFinishedDelete(JSON.parseObject("{\"title\":\"../keep\",\"format\":\".mp4\"}"));
        assertTrue(outside.exists());
        module.setDownloadFinishedDelete(JSON.parseObject("{\"title\":\"\",\"format\":\".mp4\"}"));
        // Three calls yield only two onDeleteDownloadFinished events, so not every call reports
        // one.
        assertEquals(2, count("onDeleteDownloadFinished"));
    }

    @Test
    public void downloadedFilePlaysLocally() throws Exception {
        init().startWithDownload(videos("lesson1"));
        waitFor(() -> finished("lesson1") != null);
        // Playing back by title and format must resolve to the same path that the finish event
        // reported as videoPath.
        CCTextureView view = component();
        HashMap<String, Object> local = new HashMap<>();
        local.put("videoTitle", "T lesson1");
        local.put("format", finished("lesson1").getString("format"));
        view.playLocalVideo(local);
        idle();
        assertTrue(events.contains("onPrepared"));
        Value url = new Value();
        view.getPlayUrl(url);
        assertEquals(finished("lesson1").getString("videoPath"), url.data);
    }
}
