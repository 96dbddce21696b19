/*
 * Tests 002_paysdk's WeChat H5 pay. An order JSON with url, orderno and wxid is expected to open a
 * weixin: link in WeChat and show a confirm dialog. setUp points CheckTradeNo at a local
 * OrderQueryServer, pays, and checks the intent and the dialog, so each test starts from the open
 * dialog. Confirming is expected to query orderno and call back 0 once it is paid. Cancelling
 * gives -1 with no query.
 */
package com.calvelia.paysdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.calvelia.paysdk.stubs.OrderQueryServer;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** WeChat H5 pay with the "支付确认" dialog: the order is asked for once the user says it is paid. */
public class WechatH5PayTest extends PayTestSupport {
    private OrderQueryServer server;
    private AlertDialog confirm;

    @Before
    public void setUp() throws Exception {
        server = new OrderQueryServer();
        // A static field, so it must be set before payWork for the query to reach this server.
        CheckTradeNo.queryUrl = server.queryUrl();
        PayTool.payWork(activity, PayTool.PayType.PAY_WX,
                "{\"url\":\"https://wx.example/pay?id=3\",\"orderno\":\"B3\",\"wxid\":\"wx9\"}", callback);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("weixin", sent.getScheme());
        assertEquals("com.tencent.mm", sent.getPackage());
        // The raw query carries wxid as appid and the pay link percent-encoded as url; checking
        // the encoded form makes the escaping part of the test.
        assertEquals("appid=wx9&url=https%3A%2F%2Fwx.example%2Fpay%3Fid%3D3", sent.getData().getEncodedQuery());
        confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("支付确认", shadowOf(confirm).getTitle());
        assertTrue(confirm.isShowing());
    }

    @After
    public void tearDown() {
        // Frees the server's port; setUp makes a new server for every test.
        server.stop();
    }

    @Test
    public void paidConfirmedChecksTheOrderAndCallsBack0() throws Exception {
        // Marked before the click, so the first query already answers status 1.
        server.markPaid("B3");
        assertEquals("已经支付完成", confirm.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the click, a ProgressDialog is expected to be the latest dialog while the query
        // runs.
        ProgressDialog progress = (ProgressDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(progress.isShowing());
        await(() -> !states.isEmpty());
        assertEquals(List.of(0), states);
    }

    @Test
    public void cancelCallsBackMinus1() {
        assertEquals("取消支付", confirm.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(-1), states);
        // Cancelling must not reach the server at all.
        assertEquals(0, server.queries());
    }
}
