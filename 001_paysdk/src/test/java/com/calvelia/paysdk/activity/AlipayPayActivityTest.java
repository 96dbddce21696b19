/*
 * Robolectric tests of AlipayPayActivity when payWork gets a plain https link. setUp pays through
 * payWork and takes the intent that the paying activity started. It builds AlipayPayActivity from
 * that intent and then digs its WebView out of the content view. Links are followed by calling the
 * WebView client directly. A cashier link ends with the state that PayTask.setAnswer chose, and
 * any other link loads in the page. The fields and follow are protected so that subclasses reuse
 * setUp unchanged.
 */
package com.calvelia.paysdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.webkit.WebView;

import com.alipay.sdk.app.PayTask;
import com.calvelia.paysdk.pay.PayTestSupport;
import com.calvelia.paysdk.pay.PayTool;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Alipay H5 pay in AlipayPayActivity, started by PayTool.payWork. 002_paysdk runs it on its own activity too. */
public class AlipayPayActivityTest extends PayTestSupport {
    /**
     * Its host ends in alipay.com and it has a query, so PayTask.fetchOrderInfoFromH5PayUrl
     * returns that query as the order; other https links give "".
     */
    protected static final String CASHIER = "https://mapi.alipay.com/gateway.do?out_trade_no=7";
    protected AlipayPayActivity payActivity;
    protected WebView webView;

    @Before
    public void setUp() {
        PayTool.payWork(activity, PayTool.PayType.PAY_ALIPAY, "https://shop.example/pay", callback);
        payActivity = Robolectric.buildActivity(AlipayPayActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get();
        ViewGroup content = payActivity.findViewById(android.R.id.content);
        // Assumes the layout is content view, then one ViewGroup, then the WebView as its first
        // child; a changed layout breaks these casts.
        webView = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    /** A link followed in the page. */
    protected void follow(String url) {
        // Only the activity's URL handling runs, with no real page load, and the boolean it
        // returns is ignored.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    @Test
    public void loadsTheGivenUrl() {
        assertEquals("https://shop.example/pay", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void cashierLinkCallsBackTheH5PayResultAndFinishes() throws Exception {
        PayTask.setAnswer("9000");
        follow(CASHIER + "&return_url=https%3A%2F%2Fshop.example%2Fdone");
        // h5Pay may finish off the main thread, so await keeps idling the main looper until the
        // callback has added a state.
        await(() -> !states.isEmpty());
        assertEquals(List.of(0), states);
        assertTrue(payActivity.isFinishing());
    }

    @Test
    public void cashierLinkWithoutReturnUrlCallsBackTheResultCode() throws Exception {
        PayTask.setAnswer("9000");
        // With no return_url, h5Pay gives an empty return URL; the activity is still expected to
        // report 0 for 9000.
        follow(CASHIER);
        await(() -> !states.isEmpty());
        assertEquals(List.of(0), states);
        assertTrue(payActivity.isFinishing());
    }

    @Test
    public void otherLinkLoadsInTheWebView() {
        follow("https://shop.example/next");
        assertEquals("https://shop.example/next", shadowOf(webView).getLastLoadedUrl());
        assertTrue(states.isEmpty());
    }

    @Test
    public void noExtrasCallsBackMinus21AndFinishes() {
        // Built without extras, so there is no url. setUp's activity added no state, so -21 is the
        // only one, and it arrives with no await.
        AlipayPayActivity bare = Robolectric.buildActivity(AlipayPayActivity.class).setup().get();
        assertEquals(List.of(-21), states);
        assertTrue(bare.isFinishing());
    }
}
