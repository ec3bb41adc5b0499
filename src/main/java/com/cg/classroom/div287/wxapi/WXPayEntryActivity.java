/*
 * Empty subclass: every behaviour it has comes unchanged from AbsWXPayCallbackActivity.
 */
package com.cg.classroom.div287.wxapi;

import io.dcloud.feature.payment.weixin.AbsWXPayCallbackActivity;

public class WXPayEntryActivity extends AbsWXPayCallbackActivity {}
