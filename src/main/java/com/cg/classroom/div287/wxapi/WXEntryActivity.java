/*
 * Adds no code of its own; all its behaviour is inherited from AbsWXCallbackActivity.
 */
package com.cg.classroom.div287.wxapi;

import io.dcloud.share.mm.AbsWXCallbackActivity;

public class WXEntryActivity extends AbsWXCallbackActivity {
}
