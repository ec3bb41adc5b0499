/*
 * Checks a CCTextureView built by the inherited component() helper: it wraps a TextureView and
 * fires onCCViewInit first; calling isAutoPlay yields an onLog event whose JSON carries the method
 * as msg and CCTextureView as tag; and destroy releases the player before that onLog can arrive.
 */
package com.bokecc.android.uni_sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.TextureView;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

public class UniRuntimeTest extends PluginHost {
    @Test
    public void createdComponentFiresInitWithATextureView() {
        CCTextureView view = component();
        assertTrue(view.getHostView() instanceof TextureView);
        assertEquals("onCCViewInit", events.get(0));
    }

    @Test
    public void logMirrorsEachMessageAsOnLog() {
        component().isAutoPlay(new Value());
        idle();
        assertEquals("{\"msg\":\"isAutoPlay\",\"tag\":\"CCTextureView\"}", last("onLog"));
    }

    @Test
    public void destroyReleasesThePlayerAndDropsPendingPosts() {
        CCTextureView view = component();
        view.isAutoPlay(new Value());
        view.destroy();
        // destroy runs before idle(), so the onLog queued by isAutoPlay has to be dropped for the
        // check below to pass; END is the state that MediaPlayer.release() leaves the first
        // recorded player in.
        idle();
        assertFalse(events.contains("onLog"));
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
    }
}
