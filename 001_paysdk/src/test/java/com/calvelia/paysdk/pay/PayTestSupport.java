/*
 * Abstract Robolectric base for the pay tests of every part. Each test gets a fresh Activity and a
 * callback that records each state, in order, into states. Helpers fake installed apps through the
 * shadow package manager and must run before payWork so that app pay sees them. await polls a
 * condition while running the main looper, so that results posted from worker threads reach the
 * callback.
 */
package com.calvelia.paysdk.pay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * What the tests of the three parts share: an activity that pays, the states called back,
 * the apps a payment needs, a WeChat order, and waiting for a result.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PayTestSupport {
    /** A WeChat app pay order. */
    protected static final String WECHAT_ORDER = "{\"appid\":\"wx1\",\"mch_id\":\"m2\",\"prepay_id\":\"p3\","
            + "\"nonce_str\":\"n4\",\"self_sign\":\"s5\",\"time\":\"t6\"}";

    /**
     * CopyOnWriteArrayList, so adds from a worker thread are seen by the test thread without
     * locking.
     */
    protected final List<Integer> states = new CopyOnWriteArrayList<>();
    /**
     * The message is dropped; tests check only the sequence of states.
     */
    protected final PayCallBack callback = (state, msg) -> states.add(state);
    protected Activity activity;

    @Before
    public void setUpActivity() {
        // Built through setup(), so the activity is created and resumed before payWork uses it.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    protected void installAlipay() {
        ResolveInfo alipay = new ResolveInfo();
        alipay.activityInfo = new ActivityInfo();
        alipay.activityInfo.packageName = "com.example.alipay";
        alipay.activityInfo.name = "com.example.alipay.PayActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), alipay);
    }

    /** Installs WeChat, with a launcher activity, at the given version. */
    protected void installWechat(int versionCode) {
        PackageInfo wechat = new PackageInfo();
        wechat.packageName = "com.tencent.mm";
        wechat.versionCode = versionCode;
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        // getPackageInfo now finds WeChat, and WXAPIFactory reports this versionCode as the
        // supported API: 570425345 passes 001's check, and one less fails it.
        packageManager.installPackage(wechat);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = "com.tencent.mm";
        launcher.activityInfo.name = "com.tencent.mm.Launcher";
        // The launcher entry lets getLaunchIntentForPackage return an intent, without which
        // WXAPIFactory's openWXApp returns false and starts nothing.
        packageManager.addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.tencent.mm"), launcher);
    }

    /** Checks that the intent takes WECHAT_ORDER's request to WeChat. */
    protected static void assertWechatOrderSent(Intent sent) {
        // These are the package and extras that WXAPIFactory's sendReq puts on the intent:
        // registeredAppId from createWXAPI or registerApp, and the rest from the PayReq.
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals("wx1", sent.getStringExtra("registeredAppId"));
        assertEquals("wx1", sent.getStringExtra("appId"));
        assertEquals("m2", sent.getStringExtra("partnerId"));
        assertEquals("p3", sent.getStringExtra("prepayId"));
        // A fixed value, since WECHAT_ORDER has no such key.
        assertEquals("Sign=WXPay", sent.getStringExtra("packageValue"));
        assertEquals("n4", sent.getStringExtra("nonceStr"));
        // The order's time key arrives as timeStamp and self_sign as sign, which shows how the
        // JSON keys were mapped onto PayReq.
        assertEquals("t6", sent.getStringExtra("timeStamp"));
        assertEquals("s5", sent.getStringExtra("sign"));
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    protected static void await(BooleanSupplier condition) throws InterruptedException {
        // The deadline is checked only between polls, so a condition that already holds after the
        // first idle passes at once.
        long end = System.currentTimeMillis() + 10000;
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // Sleeps to let worker threads post their results, then idles to run them on the main
            // looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
