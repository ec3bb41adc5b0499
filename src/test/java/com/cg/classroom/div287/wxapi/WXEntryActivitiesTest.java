/*
 * Launches each of the two wxapi entry activities by class name under Robolectric and checks what
 * it gives back. The shared helper requires that the manifest declares the activity as exported.
 * It also requires that the activity has already finished once set up, and that its result echoes
 * a command-type extra of 1. The two tests then differ only in result code and the pay activity's
 * paid flag.
 */
package com.cg.classroom.div287.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WXEntryActivitiesTest {
    private Activity startByName(String name) throws Exception {
        Intent intent = new Intent().setClassName("com.cg.classroom.div287", name).putExtra("_wxapi_command_type", 1);
        // resolveActivity returns null when no manifest entry matches, so an undeclared activity
        // fails here with a NullPointerException before any assertion.
        ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo;
        assertTrue(info.exported);
        // setup() runs create, start, postCreate, resume and visible, so the activity must call
        // finish within that lifecycle for the next assertion to hold.
        Activity activity = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent).setup().get();
        assertTrue(activity.isFinishing());
        // The default 0 differs from the 1 that was sent, so a result without the extra fails.
        assertEquals(1, shadowOf(activity).getResultIntent().getIntExtra("_wxapi_command_type", 0));
        return activity;
    }

    @Test
    public void entryActivityGivesBackWhatItReceived() throws Exception {
        Activity activity = startByName("com.cg.classroom.div287.wxapi.WXEntryActivity");
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    @Test
    public void payEntryActivityAnswersNotPaid() throws Exception {
        Activity activity = startByName("com.cg.classroom.div287.wxapi.WXPayEntryActivity");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        // The default is true, so only an explicit false in the result passes.
        assertFalse(shadowOf(activity).getResultIntent().getBooleanExtra("paid", true));
    }
}
