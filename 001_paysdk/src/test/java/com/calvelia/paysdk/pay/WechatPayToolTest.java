package com.calvelia.paysdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** WeChat app pay of this part, which checks WeChat's version first. */
@RunWith(RobolectricTestRunner.class)
public class WechatPayToolTest {
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final PayCallBack callback = (state, msg) -> states.add(state);
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void appPaySendsTheRequestToWechat() {
        PayTestSupport.installWechat(activity, 570425345);
        PayTool.payWork(activity, PayTool.PayType.PAY_WX, PayTestSupport.WECHAT_ORDER, callback);
        PayTestSupport.assertWechatOrderSent(shadowOf(activity).getNextStartedActivity());
        assertTrue(states.isEmpty());
    }

    @Test
    public void appPayWithoutWechatOrWithAnOlderOneCallsBackMinus22() {
        PayTool.payWork(activity, PayTool.PayType.PAY_WX, PayTestSupport.WECHAT_ORDER, callback);
        PayTestSupport.installWechat(activity, 570425344);
        PayTool.payWork(activity, PayTool.PayType.PAY_WX, PayTestSupport.WECHAT_ORDER, callback);
        assertEquals(List.of(-22, -22), states);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void appPayWithAKeyMissingCallsBackMinus21() {
        PayTestSupport.installWechat(activity, 570425345);
        PayTool.payWork(activity, PayTool.PayType.PAY_WX, PayTestSupport.WECHAT_ORDER.replace("\"time\"", "\"times\""), callback);
        assertEquals(List.of(-21), states);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
