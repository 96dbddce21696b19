/*
 * Tests 003_pay's WeChat H5 pay against a local OrderQueryServer. setImportance replaces the
 * shadow ActivityManager's process list, which Utils.isBackground reads. While the app is not in
 * the foreground, no query is expected; once it is, CheckTradeNo queries and calls back. An order
 * never marked paid is expected to end with -31 after exactly five queries.
 */
package com.calvelia.paysdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.calvelia.paysdk.stubs.OrderQueryServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** WeChat H5 pay: the pay link opens in WeChat and CheckTradeNo asks the order-query server for the result. */
public class WechatH5PayTest extends PayTestSupport {
    private OrderQueryServer server;

    @Before
    public void setUp() throws Exception {
        server = new OrderQueryServer();
        CheckTradeNo.queryUrl = server.queryUrl();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private void setImportance(int importance) {
        // Named as the package so isBackground matches it; isBackground reads only the name and
        // importance, not the pid or package list.
        RunningAppProcessInfo process = new RunningAppProcessInfo(activity.getPackageName(), 1, null);
        process.importance = importance;
        shadowOf(activity.getSystemService(ActivityManager.class)).setProcesses(List.of(process));
    }

    @Test
    public void paidOrderIsAskedForOnceTheAppIsBackAndCallsBack0() throws Exception {
        // Cached importance makes isBackground true, so no query should start yet.
        setImportance(RunningAppProcessInfo.IMPORTANCE_CACHED);
        server.markPaid("A1");
        PayTool.payWork(activity, PayTool.PayType.PAY_WX, "{\"url\":\"https://wx.example/pay?id=1\",\"orderno\":\"A1\"}", callback);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("weixin", sent.getScheme());
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("https://wx.example/pay?id=1", sent.getData().getQueryParameter("url"));
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());

        // Three seconds with no query and no state show that checking waits for the foreground.
        Thread.sleep(3000);
        assertEquals(0, server.queries());
        assertTrue(states.isEmpty());

        // In the foreground, isBackground turns false, queries begin, and A1, already marked paid,
        // gives 0.
        setImportance(RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        await(() -> !states.isEmpty());
        assertEquals(List.of(0), states);
        // Runs the work still posted, such as closing the progress dialog, before its state is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());
    }

    @Test
    public void orderNeverPaidCallsBackMinus31AfterFiveQueries() throws Exception {
        // No setImportance call, so the shadow's own process list decides; queries are expected to
        // start straight away, each answered status 0.
        PayTool.payWork(activity, PayTool.PayType.PAY_WX, "{\"url\":\"https://wx.example/pay?id=2\",\"orderno\":\"A2\"}", callback);
        await(() -> !states.isEmpty());
        assertEquals(List.of(-31), states);
        assertEquals(5, server.queries());
    }
}
