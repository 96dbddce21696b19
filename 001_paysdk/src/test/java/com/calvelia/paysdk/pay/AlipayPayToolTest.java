/*
 * Drives PayTool.payWork for Alipay. A key=value order is expected to take app pay through
 * PayTask, while an https link is expected to start AlipayPayActivity. installAlipay makes the
 * alipays: intent resolve, which app pay needs, and PayTask.setAnswer picks the resultStatus that
 * each payment ends with. App-pay states arrive asynchronously, so the tests wait with await, or
 * with a sleep followed by idling the main looper.
 */
package com.calvelia.paysdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.alipay.sdk.app.PayTask;
import com.calvelia.paysdk.activity.AlipayPayActivity;

import java.util.List;

import org.junit.Test;

/**
 * Alipay pay and the argument checks through PayTool.payWork. The other parts run these tests too:
 * there PayTool and AlipayPayActivity are that part's own.
 */
public class AlipayPayToolTest extends PayTestSupport {
    @Test
    public void appPayCallsBackTheStateOfEachResultStatus() throws Exception {
        installAlipay();
        // Each status maps to the state at the same index, so 6002 at index 5 gives -5; a code
        // outside the known seven, such as 1234, is expected to give -7.
        String[] statuses = {"9000", "6001", "8000", "4000", "5000", "6002", "6004", "1234"};
        int[] expected = {0, -1, -2, -3, -4, -5, -6, -7};
        for (int i = 0; i < statuses.length; i++) {
            PayTask.setAnswer(statuses[i]);
            // Safe to clear here because the previous await has already seen that round's state.
            states.clear();
            PayTool.payWork(activity, PayTool.PayType.PAY_ALIPAY, "app_id=1&biz_content=order", callback);
            await(() -> !states.isEmpty());
            assertEquals(statuses[i], List.of(expected[i]), states);
        }
    }

    @Test
    public void appPayWithoutAlipayOrAnActivityCallsBackMinus7OrMinus21() throws Exception {
        PayTask.setAnswer("9000");
        // Alipay is not installed yet; the answer 9000 would give 0, so a -7 here can only come
        // from the missing app.
        PayTool.payWork(activity, PayTool.PayType.PAY_ALIPAY, "app_id=1&biz_content=order", callback);
        installAlipay();
        // Alipay is installed now, but an application context is not an Activity, so -21 is
        // expected.
        PayTool.payWork(activity.getApplicationContext(), PayTool.PayType.PAY_ALIPAY, "app_id=1&biz_content=order", callback);
        // A fixed wait instead of await, because both states must be in before the single check;
        // the asserted order assumes -7 lands first.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(-7, -21), states);
    }

    @Test
    public void h5LinkStartsAlipayPayActivityWithTheUrl() {
        PayTool.payWork(activity, PayTool.PayType.PAY_ALIPAY, "https://shop.example/pay", callback);
        // The https link skips app pay: the only effect is AlipayPayActivity started with the link
        // as its "url" extra.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AlipayPayActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("https://shop.example/pay", started.getStringExtra("url"));
    }

    @Test
    public void missingArgumentsStartAndCallBackNothing() {
        installAlipay();
        // A null activity, null type, null or empty order, or null callback: each call is expected
        // to start nothing and call back nothing, not even an error state.
        PayTool.payWork(null, PayTool.PayType.PAY_ALIPAY, "https://shop.example/pay", callback);
        PayTool.payWork(activity, null, "https://shop.example/pay", callback);
        PayTool.payWork(activity, PayTool.PayType.PAY_WX, null, callback);
        PayTool.payWork(activity, PayTool.PayType.PAY_WX, "", callback);
        PayTool.payWork(activity, PayTool.PayType.PAY_ALIPAY, "https://shop.example/pay", null);
        // Runs anything posted so far, so that a late callback would show up before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(states.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
