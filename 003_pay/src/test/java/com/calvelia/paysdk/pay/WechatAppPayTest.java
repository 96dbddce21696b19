/*
 * Tests 003_pay's WeChat app pay. With WeChat installed at any version, payWork is expected to
 * open WeChat through its launcher and then send WECHAT_ORDER's request, with no state called
 * back. An order missing a key is expected to give -21 before anything starts.
 */
package com.calvelia.paysdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import java.util.List;

import org.junit.Test;

/** WeChat app pay through PayTool.payWork. 002_paysdk runs it on its own PayTool too. */
public class WechatAppPayTest extends PayTestSupport {
    @Test
    public void appPayOpensWechatThenSendsTheRequest() {
        // Version 1 is expected to be enough here, unlike 001's version check.
        installWechat(1);
        PayTool.payWork(activity, PayTool.PayType.PAY_WX, WECHAT_ORDER, callback);
        // started intents come newest first
        assertWechatOrderSent(shadowOf(activity).getNextStartedActivity());
        // Taken second, so this is the earlier start: openWXApp's launcher intent, sent before the
        // request.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, opened.getAction());
        assertEquals("com.tencent.mm", opened.getComponent().getPackageName());
        assertEquals(List.of(), states);
    }

    @Test
    public void appPayWithAKeyMissingCallsBackMinus21() {
        installWechat(1);
        PayTool.payWork(activity, PayTool.PayType.PAY_WX, WECHAT_ORDER.replace("\"time\"", "\"times\""), callback);
        assertEquals(List.of(-21), states);
        // Not even the launcher is started, so the keys are checked before WeChat is opened.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
