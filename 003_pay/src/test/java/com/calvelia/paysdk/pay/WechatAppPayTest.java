package com.calvelia.paysdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** WeChat app pay through PayTool.payWork. 002_paysdk runs it on its own PayTool too. */
@RunWith(RobolectricTestRunner.class)
public class WechatAppPayTest {
    private final List<Integer> states = new CopyOnWriteArrayList<>();
    private final PayCallBack callback = (state, msg) -> states.add(state);
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        PayTestSupport.installWechat(activity, 1);
    }

    @Test
    public void appPayOpensWechatThenSendsTheRequest() {
        PayTool.payWork(activity, PayTool.PayType.PAY_WX, PayTestSupport.WECHAT_ORDER, callback);
        // started intents come newest first
        PayTestSupport.assertWechatOrderSent(shadowOf(activity).getNextStartedActivity());
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, opened.getAction());
        assertEquals("com.tencent.mm", opened.getComponent().getPackageName());
        assertEquals(List.of(), states);
    }

    @Test
    public void appPayWithAKeyMissingCallsBackMinus21() {
        PayTool.payWork(activity, PayTool.PayType.PAY_WX, PayTestSupport.WECHAT_ORDER.replace("\"time\"", "\"times\""), callback);
        assertEquals(List.of(-21), states);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
