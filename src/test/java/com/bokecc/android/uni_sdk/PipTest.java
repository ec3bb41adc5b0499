/*
 * Covers the picture-in-picture activity opened from a player component. openPip plays lesson1,
 * seeks it to 12 s and asks the component to open picture-in-picture. It then builds PipActivity
 * from the intent the page recorded, because Robolectric only records started activities and does
 * not run them. The tests check the activity's player, its query answers, its switch to audio on
 * error 102 and its pre-Android-10 screenshot. The last test checks that the broadcast receiver
 * passes the extras to its listener.
 */
package com.bokecc.android.uni_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.MediaPlayer;

import com.bokecc.android.uni_sdk.activity.PipActivity;
import com.bokecc.android.uni_sdk.broadcast.PIPCallBackBroadcast;
import com.bokecc.sdk.mobile.exception.HuodeException;
import com.bokecc.sdk.mobile.play.OnDreamWinErrorListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class PipTest extends PluginHost {
    private PipActivity openPip() {
        CCTextureView view = component();
        Map<String, Object> info = new HashMap<>();
        info.put("videoId", "lesson1");
        view.setVideoPlayInfo(info, new Value());
        // Idling lets the player prepare before the seek, and the second idle lets the seek finish
        // before picture-in-picture opens.
        idle();
        view.seekTo(12);
        idle();
        view.openPip();
        // getNextStartedActivity consumes the recorded intent, so each openPip call reads only its
        // own start.
        Intent started = shadowOf(page).getNextStartedActivity();
        PipActivity pip = Robolectric.buildActivity(PipActivity.class, started).setup().get();
        idle();
        return pip;
    }

    @Test
    public void openPipStartsTheVideoInPictureInPictureAtItsPosition() {
        PipActivity pip = openPip();
        assertTrue(pip.isInPictureInPictureMode());
        assertTrue(pip.findViewById(R.id.tv_video) != null && pip.findViewById(R.id.rl_play_video) != null);
        MediaPlayer player = ReflectionHelpers.getField(pip, "player");
        assertTrue(player.isPlaying());
        // The 12 s seek shows up as 12000 on the millisecond-based player.
        assertEquals(12000, player.getCurrentPosition());

        pip.onPictureInPictureModeChanged(false, new Configuration());
        // The PiP activity's player is the newest shadow, so it is the last one in players.
        assertEquals(ShadowMediaPlayer.State.STOPPED, players.get(players.size() - 1).getState());
    }

    @Test
    public void pipActivityAnswersItsPlayerQueries() {
        PipActivity pip = openPip();
        Value value = new Value();
        pip.getDuration(value);
        // PluginHost gives every source 60000 ms, which the activity reports as 60 seconds.
        assertEquals(60L, value.data);
        pip.isPlaying(value);
        assertEquals(true, value.data);
        pip.getDefinitions(value);
        assertEquals("[{\"desp\":\"SD\",\"quality\":10},{\"desp\":\"HD\",\"quality\":20}]", value.json());
        pip.getVideoTitle(value);
        assertEquals("Lesson 1", value.data);
    }

    @Test
    public void error102SwitchesThePipPlayerToAudio() {
        PipActivity pip = openPip();
        // The player's error listener is read by reflection so that an error can be fired without
        // any real failure.
        OnDreamWinErrorListener errors = ReflectionHelpers.getField(ReflectionHelpers.getField(pip, "player"), "errorListener");
        errors.onPlayError(new HuodeException(102, "audio only"));
        idle();
        Value url = new Value();
        pip.getPlayUrl(url);
        // After error 102 the activity plays lesson1's audio file from the catalog.
        assertEquals(new File(catalog, "l1.mp3").getPath(), url.data);
    }

    @Test
    public void pipScreenShotBeforeAndroid10SkipsTheMediaStore() throws Exception {
        PipActivity pip = openPip();
        // The activity is both the context whose resolver is checked and the owner of the
        // isRunning flag.
        assertScreenShotOnAndroid9SkipsTheMediaStore(pip, pip, pip::getScreenShot);
    }

    @Test
    public void registeredReceiverHandsTheExtrasToItsListener() {
        Map<String, Object> heard = new HashMap<>();
        // heard::putAll is the listener, so every extra of the broadcast lands in the map.
        page.registerReceiver(new PIPCallBackBroadcast(heard::putAll), new IntentFilter("pip.back"), Context.RECEIVER_NOT_EXPORTED);
        page.sendBroadcast(new Intent("pip.back").putExtra("videoId", "lesson1").putExtra("position", 12));
        idle();
        assertEquals("lesson1", heard.get("videoId"));
        // The int extra arrives as an Integer 12, not as a string.
        assertEquals(12, heard.get("position"));
    }
}
