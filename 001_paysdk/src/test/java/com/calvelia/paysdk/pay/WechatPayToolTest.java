/*
 * Tests 001_paysdk's WeChat app pay with WECHAT_ORDER; installWechat sets the version that
 * WXAPIFactory reports, and that version decides whether the request is sent.
 */
package com.calvelia.paysdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.List;

import org.junit.Test;

/** WeChat app pay of this part, which checks WeChat's version first. */
public class WechatPayToolTest extends PayTestSupport {
    @Test
    public void appPaySendsTheRequestToWechat() {
        // The version the other test lowers by one to get -22.
        installWechat(570425345);
        PayTool.payWork(activity, PayTool.PayType.PAY_WX, WECHAT_ORDER, callback);
        assertWechatOrderSent(shadowOf(activity).getNextStartedActivity());
        assertTrue(states.isEmpty());
    }

    @Test
    public void appPayWithoutWechatOrWithAnOlderOneCallsBackMinus22() {
        // Before any install the supported API is 0; the second call has a version one below the
        // passing one, and both are expected to give -22.
        PayTool.payWork(activity, PayTool.PayType.PAY_WX, WECHAT_ORDER, callback);
        installWechat(570425344);
        PayTool.payWork(activity, PayTool.PayType.PAY_WX, WECHAT_ORDER, callback);
        assertEquals(List.of(-22, -22), states);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void appPayWithAKeyMissingCallsBackMinus21() {
        installWechat(570425345);
        // Renaming time to times leaves a required key absent: -21 is expected, and no request is
        // started.
        PayTool.payWork(activity, PayTool.PayType.PAY_WX, WECHAT_ORDER.replace("\"time\"", "\"times\""), callback);
        assertEquals(List.of(-21), states);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
