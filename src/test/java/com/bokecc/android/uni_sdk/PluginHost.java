/*
 * Base for the plugin's Robolectric tests. Before each test it writes a catalog of two video
 * descriptions and four media files into a temporary folder and names it in the vod.catalog
 * property. It also sets every shadow player to 60 s and 640x360, resets the download module's
 * static state and starts a page with a UniSDKInstance. That instance's event sink appends to
 * events and params in step. Subclasses build components and modules through the helpers, run the
 * main looper with idle or waitFor, then inspect events with last and count.
 */
package com.bokecc.android.uni_sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Looper;

import com.alibaba.fastjson.JSON;

import io.dcloud.feature.uniapp.UniSDKInstance;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.ui.action.AbsComponentData;
import io.dcloud.feature.uniapp.ui.component.AbsVContainer;

import com.bokecc.sdk.mobile.download.VodDownloadManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

/** Joins the plugin as the uni-app runtime does, on a catalog of two videos, and records events. */
@RunWith(RobolectricTestRunner.class)
public abstract class PluginHost {
    /**
     * Every media source reports this duration, so each video lasts 60 s.
     */
    static final int DURATION_MS = 60000;
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    /**
     * events and params are filled together, so index i of each belongs to the same fired event; a
     * params entry may be null.
     */
    final List<String> events = new ArrayList<>();
    final List<Map<String, ?>> params = new ArrayList<>();
    /**
     * Player shadows in creation order; the last one belongs to the most recently created player.
     */
    final List<ShadowMediaPlayer> players = new ArrayList<>();
    Activity page;
    UniSDKInstance instance;
    File catalog;

    @Before
    public void startPage() throws Exception {
        catalog = folder.newFolder("catalog");
        // The catalog folder is published as the vod.catalog system property before any plugin is
        // built.
        System.setProperty("vod.catalog", catalog.getPath());
        write("lesson1.json", "{\"title\":\"Lesson 1\",\"audio\":\"l1.mp3\",\"definitions\":[{\"desp\":\"SD\",\"quality\":10,\"file\":\"l1-sd.mp4\"},"
                + "{\"desp\":\"HD\",\"quality\":20,\"file\":\"l1-hd.mp4\"}],\"knowledge\":{\"title\":\"K\",\"category\":[{\"name\":\"C\",\"info\":[{\"id\":\"k1\",\"endTime\":30}]}]},"
                + "\"danmu\":[{\"content\":\"hello\",\"fc\":\"0xffffff\",\"pt\":5}]}");
        write("lesson2.json", "{\"title\":\"Lesson 2\",\"audio\":\"l2.mp3\"}");
        for (String media : new String[]{"l1-sd.mp4", "l1-hd.mp4", "l1.mp3", "l2.mp3"}) {
            // Each file is 200000 bytes plus its name length (l1-sd.mp4 is 200009, l1.mp3 is
            // 200006), so sizes differ slightly from file to file.
            Files.write(new File(catalog, media).toPath(), new byte[200000 + media.length()]);
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 640);
            ReflectionHelpers.setField(shadow, "videoHeight", 360);
            players.add(shadow);
        });
        // CCDownload.isInit and the download manager's operator list are static, so they are reset
        // to keep one test's downloads from leaking into the next.
        CCDownload.isInit = false;
        VodDownloadManager.getInstance().getDownloadOperators().clear();
        page = Robolectric.buildActivity(Activity.class).setup().get();
        instance = new UniSDKInstance(page, (type, values) -> {
            events.add(type);
            params.add(values);
        });
    }

    void write(String name, String json) throws Exception {
        Files.write(new File(catalog, name).toPath(), json.getBytes());
    }

    CCTextureView component() {
        // The component gets an empty container and empty data, and its view is created before any
        // test calls it.
        CCTextureView view = new CCTextureView(instance, new AbsVContainer(), new AbsComponentData());
        view.createView();
        return view;
    }

    CCDownload module() {
        CCDownload module = new CCDownload();
        // The instance is assigned by field, as for a module registered by the runtime.
        module.mUniSDKInstance = instance;
        return module;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, moving the clock on, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Runs up to 500 rounds of 10 ms real sleep (letting background threads progress) and 10
        // ms of looper time, about 5 s in all; a condition still false after that fails the
        // assertion.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Takes a screenshot as a phone before Android 10 would, waits for its capture and checks it left MediaStore alone. */
    static void assertScreenShotOnAndroid9SkipsTheMediaStore(Context context, Object owner, Runnable shot) throws InterruptedException {
        // SDK_INT is set to Android 9 (P) for the screenshot path.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.P);
        shot.run();
        // The owner must hold an AtomicBoolean field named isRunning; the capture counts as done
        // once it turns false.
        AtomicBoolean running = ReflectionHelpers.getField(owner, "isRunning");
        waitFor(() -> !running.get());
        assertTrue(shadowOf(context.getContentResolver()).getInsertStatements().isEmpty());
    }

    /** The JSON of the last event of that name, or null when none was fired. */
    String last(String event) {
        int i = events.lastIndexOf(event);
        // Serialises the params of the latest event of that name with fastjson.
        return i < 0 ? null : JSON.toJSONString(params.get(i));
    }

    int count(String event) {
        // Counts the events fired with exactly that name.
        return Collections.frequency(events, event);
    }

    /** A JS callback that keeps what it was given. */
    static class Value implements UniJSCallback {
        Object data;

        @Override
        public void invokeAndKeepAlive(Object data) {
            // Only the latest value is kept; each call replaces the previous one.
            this.data = data;
        }

        String json() {
            return JSON.toJSONString(data);
        }
    }
}
