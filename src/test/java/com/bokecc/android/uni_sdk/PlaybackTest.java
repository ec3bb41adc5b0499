/*
 * Drives the player component against PluginHost's catalog: lesson1 has two video definitions, an
 * audio file, knowledge points and one danmu, lesson2 has only audio, and "missing" has no catalog
 * entry. Each test sets play info or a local file, idles the main looper so preparing and its
 * events complete, then checks recorded events through last and count. Query answers are checked
 * through ask, which serialises what a Value callback received. Times passed to the view are in
 * seconds, while the shadow player counts in milliseconds. Barrage is fetched by the minute of
 * play time.
 */
package com.bokecc.android.uni_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Looper;

import com.bokecc.sdk.mobile.exception.HuodeException;
import com.bokecc.sdk.mobile.play.OnDreamWinErrorListener;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

public class PlaybackTest extends PluginHost {
    /**
     * Pairs alternate key and value: map("quality", 20) gives {quality=20}. Keys must be strings,
     * and an odd count throws at the last key.
     */
    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    /**
     * Passes user and key with the video id and idles, so the view is prepared (and autoplaying,
     * if set) when returned.
     */
    private CCTextureView play(String videoId) {
        CCTextureView view = component();
        view.setVideoPlayInfo(map("videoId", videoId, "userId", "u", "apiKey", "k"), new Value());
        idle();
        return view;
    }

    /** Asks a query that answers through its JS callback, as JSON. */
    private static String ask(Consumer<UniJSCallback> query) {
        Value value = new Value();
        query.accept(value);
        return value.json();
    }

    @Test
    public void onlinePlayReportsModePreparesAutoplaysAndGivesKnowledge() {
        CCTextureView view = play("lesson1");
        // lesson1 has both video and audio and reports play mode 0. In the knowledge event its
        // missing startTime becomes 0 and its title is given as name.
        assertEquals("{\"detail\":{\"playmode\":0}}", last("onPlayMode"));
        assertTrue(events.contains("onPrepared"));
        assertEquals("true", ask(view::isPlaying));
        assertEquals("{\"detail\":{\"pauseStatus\":false,\"name\":\"K\",\"category\":[{\"name\":\"C\",\"info\":"
                + "[{\"startTime\":0,\"endTime\":30,\"id\":\"k1\"}]}],\"timeAxisStatus\":false}}", last("Knowledge"));
    }

    @Test
    public void unknownVideoGivesPlayError() {
        play("missing");
        // An unknown video reports 404 as a string error code and never prepares.
        assertEquals("{\"errorCode\":\"404\"}", last("onPlayError"));
        assertFalse(events.contains("onPrepared"));
    }

    @Test
    public void playLocalVideoPlaysTheFileInTheDownloadFolder() throws Exception {
        // The download path is static, so it is pointed at this test's temporary folder before the
        // file is written.
        CCDownload.path = folder.newFolder("HuodeDownload").getPath() + "/";
        Files.write(new File(CCDownload.path, "Lesson 2.mp3").toPath(), new byte[10]);
        CCTextureView view = component();
        view.playLocalVideo(map("videoTitle", "Lesson 2", "format", ".mp3", "videoId", "lesson2"));
        idle();
        assertTrue(events.contains("onPrepared"));
        assertEquals("\"" + CCDownload.path + "Lesson 2.mp3\"", ask(view::getPlayUrl));
        // A local .mp3 reports media type 2, while lesson1's video reports 1.
        assertEquals("2", ask(view::getMediaType));

        // The shadow throws FileNotFoundException when this path is set as a data source, and the
        // view reports it as MEDIA_ERROR_IO.
        ShadowMediaPlayer.addException(DataSource.toDataSource(CCDownload.path + "Gone.mp4"), new FileNotFoundException());
        view.playLocalVideo(map("videoTitle", "Gone", "format", ".mp4", "videoId", "lesson1"));
        idle();
        assertEquals("{\"errorCode\":\"" + MediaPlayer.MEDIA_ERROR_IO + "\"}", last("onPlayError"));
    }

    @Test
    public void transportControlsWorkInSecondsOnTheMillisecondPlayer() {
        CCTextureView view = play("lesson1");
        // 60000 ms divided by 1000 gives 60.
        assertEquals("60", ask(view::getDuration));
        view.pause();
        assertEquals("false", ask(view::isPlaying));
        view.seekTo(30);
        idle();
        assertEquals("30", ask(view::getCurrentPosition));
        view.start();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        // Starting at 30000 ms plus 1500 ms gives 31500 ms, read as 31, so the fraction is dropped
        // rather than rounded.
        assertEquals("31", ask(view::getCurrentPosition));
        view.stop();
        assertEquals("false", ask(view::isPlaying));
    }

    @Test
    public void queriesAnswerFromThePreparedVideo() {
        CCTextureView view = play("lesson1");
        assertEquals("\"Lesson 1\"", ask(view::getVideoTitle));
        assertEquals("{\"videoWidth\":640,\"videoHeight\":360}", ask(view::getVideoSize));
        assertEquals("1", ask(view::getMediaType));
        assertEquals("[{\"desp\":\"SD\",\"quality\":10},{\"desp\":\"HD\",\"quality\":20}]", ask(view::getDefinitions));
        assertEquals("\"" + new File(catalog, "l1-sd.mp4").getPath() + "\"", ask(view::getPlayUrl));
    }

    @Test
    public void audioOnlyVideoHasNoDefinitionsAndNarrowsNoFurther() {
        CCTextureView view = play("lesson2");
        assertEquals("{\"detail\":{\"playmode\":1}}", last("onPlayMode"));
        // An audio-only video answers an empty string rather than an empty list.
        assertEquals("\"\"", ask(view::getDefinitions));
        assertEquals("2", ask(view::getMediaType));
        view.playModelChanged(false);
        idle();
        // A second narrowing on audio-only lesson2 fires no further onPlayMode.
        assertEquals(1, count("onPlayMode"));
    }

    @Test
    public void definitionSpeedAndAutoPlayCarryOverToTheNextPrepare() {
        CCTextureView view = play("lesson1");
        view.setSpeed(1.5f);
        view.setAutoPlay(false);
        assertEquals("false", ask(view::isAutoPlay));
        // Changing the definition prepares again with the HD file. Speed 1.5 is sent on both
        // prepares, and autoplay off leaves the player paused.
        view.setDefinition(map("quality", 20));
        idle();
        assertEquals("\"" + new File(catalog, "l1-hd.mp4").getPath() + "\"", ask(view::getPlayUrl));
        assertEquals(2, count("onPrepared"));
        // Some events carry null params, hence the null check before reading msg.
        assertEquals(2, params.stream().filter(p -> p != null && "setSpeed?speed=1.5".equals(p.get("msg"))).count());
        assertEquals("false", ask(view::isPlaying));
    }

    @Test
    public void modeNarrowsOnceFromVideoAudioAndOnErrors102And103() {
        CCTextureView view = play("lesson1");
        // Switching lesson1 to audio gives mode 1 and the l1.mp3 URL; a later switch back does not
        // narrow again, so the count stays at 2.
        view.playModelChanged(true);
        idle();
        assertEquals("{\"detail\":{\"playmode\":1}}", last("onPlayMode"));
        assertEquals("\"" + new File(catalog, "l1.mp3").getPath() + "\"", ask(view::getPlayUrl));
        view.playModelChanged(false);
        idle();
        assertEquals(2, count("onPlayMode"));

        CCTextureView other = play("lesson1");
        // The error listener is taken by reflection. Code 103 narrows to mode 2, while another
        // code such as 500 is passed on as onPlayError.
        OnDreamWinErrorListener errors = ReflectionHelpers.getField(ReflectionHelpers.getField(other, "player"), "errorListener");
        errors.onPlayError(new HuodeException(103, "video only"));
        idle();
        assertEquals("{\"detail\":{\"playmode\":2}}", last("onPlayMode"));
        errors.onPlayError(new HuodeException(500, "other"));
        idle();
        assertEquals("{\"errorCode\":\"500\"}", last("onPlayError"));
    }

    @Test
    public void barrageIsFetchedOncePerMinuteWhilePlayingAndAgainAfterAFailure() throws Exception {
        CCTextureView view = play("lesson1");
        // Times 5 and 59 fall in minute 0, so only one fetch happens; its list holds lesson1's
        // single danmu at pt 5.
        view.associationWithTimeDidChange(5);
        view.associationWithTimeDidChange(59);
        idle();
        assertEquals(1, count("acceptBarrageEvent"));
        assertEquals("{\"detail\":{\"barrageList\":[{\"pt\":5,\"fc\":\"0xffffff\",\"content\":\"hello\"}]}}", last("acceptBarrageEvent"));
        // Renaming the catalog file makes the minute-1 fetch at 60 fail with a barrageError naming
        // the video.
        new File(catalog, "lesson1.json").renameTo(new File(catalog, "gone.json"));
        view.associationWithTimeDidChange(60);
        idle();
        assertTrue(last("barrageError").contains("lesson1"));
        new File(catalog, "gone.json").renameTo(new File(catalog, "lesson1.json"));
        // After the failure, 61 in the same minute is fetched again and comes back empty, since
        // the only danmu is in minute 0.
        view.associationWithTimeDidChange(61);
        idle();
        assertEquals("{\"detail\":{\"barrageList\":[]}}", last("acceptBarrageEvent"));
        view.pause();
        // While paused, minute 2 at 120 brings no fetch, so the count stays at 2.
        view.associationWithTimeDidChange(120);
        idle();
        assertEquals(2, count("acceptBarrageEvent"));
    }

    @Test
    public void sentBarrageComesBackInItsMinute() {
        CCTextureView view = play("lesson1");
        // Sent at pt 65, the barrage belongs to minute 1 and is returned by the fetch at 65.
        view.sendBarrageWithBarrage(map("content", "hi", "fc", "0xff0000", "pt", 65));
        view.associationWithTimeDidChange(65);
        idle();
        assertTrue(events.contains("sendBarrageSuccess"));
        assertEquals("{\"detail\":{\"barrageList\":[{\"pt\":65,\"fc\":\"0xff0000\",\"content\":\"hi\"}]}}", last("acceptBarrageEvent"));

        CCTextureView other = play("missing");
        // Sending for an unknown video fires sendBarrageError naming it.
        other.sendBarrageWithBarrage(map("content", "hi", "fc", "0xff0000", "pt", 1));
        idle();
        assertTrue(last("sendBarrageError").contains("missing"));
    }

    @Test
    public void bufferingIsReportedInSecondsAndCompletionAtTheEnd() {
        CCTextureView view = play("lesson1");
        MediaPlayer player = ReflectionHelpers.getField(view, "player");
        // The listener the view set is read from MediaPlayer's own field by reflection.
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        buffering.onBufferingUpdate(player, 50);
        idle();
        // 50 percent of the 60 s duration is reported as the string "30".
        assertEquals("{\"detail\":{\"duration\":\"30\"}}", last("onBufferingUpdate"));
        // Advancing past the full duration plays to the end and fires onCompletion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DURATION_MS + 1000));
        assertTrue(events.contains("onCompletion"));
    }

    @Test
    public void saveBitmapPublishesAPngInPicturesDh() {
        CCTextureView view = component();
        // The image is inserted under Pictures/dh as image/png, then an update sets is_pending to
        // 0 and leaves date_expires null.
        view.saveBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), "vod_screenshot.png");
        ShadowContentResolver resolver = shadowOf(page.getContentResolver());
        assertEquals("Pictures/dh", resolver.getInsertStatements().get(0).getContentValues().getAsString("relative_path"));
        assertEquals("image/png", resolver.getInsertStatements().get(0).getContentValues().getAsString("mime_type"));
        assertEquals(Integer.valueOf(0), resolver.getUpdateStatements().get(0).getContentValues().getAsInteger("is_pending"));
        assertNull(resolver.getUpdateStatements().get(0).getContentValues().getAsLong("date_expires"));
    }

    @Test
    public void screenShotBeforeAndroid10SkipsTheMediaStore() throws Exception {
        CCTextureView view = component();
        // The page is the context whose resolver is checked, and the view owns the isRunning flag.
        assertScreenShotOnAndroid9SkipsTheMediaStore(page, view, view::getScreenShot);
    }
}
