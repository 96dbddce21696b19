/*
 * Starts a WeChat or Alipay payment and routes its outcome to one registered PayCallBack. payWork
 * validates its arguments and stores the callback in a static field. It then builds a WeChat
 * PayReq from JSON, opens AlipayPayActivity for web URLs, or runs Alipay's app payment on a worker
 * thread. Results from that thread and from AlipayPayActivity return through ON_PAYCALLBACK, which
 * reads the stored callback, so a later payWork call takes over the results of any earlier payment
 * still running.
 */
package com.calvelia.paysdk.pay;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import com.alipay.sdk.app.PayTask;
import com.calvelia.paysdk.activity.AlipayPayActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.Map;

import org.json.JSONObject;

public class PayTool {

    private PayTool() {}

    public static enum PayType{
        PAY_WX,  //微信
        PAY_ALIPAY //支付宝
    }
    /**
     * Bound to the Looper of whichever thread first initialises this class; results posted here
     * run on that thread.
     */
    private static Handler mHandler = new Handler();
     /**
      * The single shared receiver, overwritten by every accepted payWork call and null until the
      * first one.
      */
     private static PayCallBack mpayCallBack;

    /**
     * 支付回调
     */
    public static void ON_PAYCALLBACK(int state , String msg){
        // Results arriving before any callback is registered are dropped.
        if(mpayCallBack != null){
            mpayCallBack.onResult(state,msg);
        }
    }

    /**
     * 发起支付
     * @param context
     * @param payType 支付类型
     */
    public static void payWork(final Context context , PayType payType , String payContent,PayCallBack payCallBack){
        // A null or empty argument returns with no callback at all, and the previously stored
        // callback stays in place.
        if(context == null) return;
        if(payType == null) return;
        if(payContent == null || "".equals(payContent))return;
        if(payCallBack == null)return;
        // Stored before branching, so results reported later by AlipayPayActivity or the worker
        // thread reach this callback.
        mpayCallBack = payCallBack;
        switch (payType){
            case PAY_WX :
                JSONObject jsonObj = null;
                try {
                    // The keys "appid", "mch_id", "prepay_id", "nonce_str", "time" and "self_sign"
                    // are all required; a missing one throws and ends in -21 below.
                    jsonObj = new JSONObject(payContent);
                    String appId = jsonObj.getString("appid");
                    String partnerId = jsonObj.getString("mch_id");
                    String prepayId =jsonObj.getString("prepay_id");
                    String nonceStr =jsonObj.getString("nonce_str");
                    String timeStamp =jsonObj.getString("time");
                    String sign =jsonObj.getString("self_sign");
                    // This instance is used only for the version check.
                    IWXAPI wxApi = WXAPIFactory.createWXAPI(context, appId);
                    // 微信支持支付的最低API版本
                    if (wxApi.getWXAppSupportAPI() < 570425345) {
                        // An installed WeChat reporting a lower value gets -22, and no request is
                        // sent.
                        ON_PAYCALLBACK(-22, "微信版本过低");
                    } else {
                        // The second instance is created without an app id and registered with
                        // appId before sendReq.
                        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
                        api.registerApp(appId);
                        PayReq req = new PayReq();
                        req.appId = appId;
                        req.partnerId = partnerId;
                        req.prepayId = prepayId;
                        req.packageValue = "Sign=WXPay";
                        req.nonceStr = nonceStr;
                        req.timeStamp = timeStamp;
                        req.sign = sign;
                        // After sendReq nothing in this class reports the WeChat outcome; only the
                        // error paths above call back.
                        api.sendReq(req);
                    }
                } catch (Exception e) {
                    // Also catches exceptions thrown by the WeChat SDK calls, so any of them is
                    // reported as a parameter error.
                    ON_PAYCALLBACK(-21, "支付参数错误!");
                    return;
                }
                break;
            case PAY_ALIPAY:
                //h5支付链接走网页支付,否则走APP支付
                if (payContent.startsWith("http") || payContent.startsWith("https")) {
                    // The outcome arrives later from AlipayPayActivity through ON_PAYCALLBACK.
                    Intent intent = new Intent(context, AlipayPayActivity.class);
                    Bundle extras = new Bundle();
                    extras.putString("url", payContent);
                    intent.putExtras(extras);
                    context.startActivity(intent);
                } else if (!(context instanceof Activity)) {
                    //PayTask需要Activity
                    ON_PAYCALLBACK(-21, "支付参数错误!");
                } else {
                    //APP_PAY
                    //验证手机有没有安装支付宝
                    boolean isInstalled = checkAliPayInstalled(context);
                    // Installation is inferred from whether the alipays scheme resolves; see
                    // checkAliPayInstalled.
                    if (isInstalled){
                        Runnable payRunnable = new Runnable() {

                            @Override
                            public void run() {
                                // payV2 blocks, hence the worker thread; the cast relies on the
                                // instanceof check above.
                                PayTask alipay = new PayTask((Activity)context);
                                Map<String, String> result = alipay.payV2(payContent, true);
                                mHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The status string is mapped to the same codes
                                        // AlipayPayActivity uses, for example "4000" gives -3 and
                                        // an unlisted status gives -7.
                                        AlipayResult payResult = new AlipayResult(result);
                                        String resultStatus = payResult.getResultStatus();
                                        // 判断resultStatus 为9000则代表支付成功
                                        if ("9000".equals(resultStatus)) {
                                            PayTool.ON_PAYCALLBACK(0, "订单支付成功！");
                                        } else if("6001".equals(resultStatus)) {
                                            PayTool.ON_PAYCALLBACK(-1, "取消支付成功。");
                                        } else if("8000".equals(resultStatus)) {
                                            PayTool.ON_PAYCALLBACK(-2, "正在处理中，支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态。");
                                        } else if("4000".equals(resultStatus)) {
                                            PayTool.ON_PAYCALLBACK(-3, "订单支付失败。");
                                        } else if("5000".equals(resultStatus)) {
                                            PayTool.ON_PAYCALLBACK(-4, "重复请求。");
                                        } else if("6002".equals(resultStatus)) {
                                            PayTool.ON_PAYCALLBACK(-5, "网络连接出错。");
                                        } else if("6004".equals(resultStatus)) {
                                            PayTool.ON_PAYCALLBACK(-6, "支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态。");
                                        } else {
                                            PayTool.ON_PAYCALLBACK(-7, "其它支付错误。");
                                        }
                                    }
                                });
                            }
                        };
                        // 在子线程中调用
                        Thread payThread = new Thread(payRunnable);
                        payThread.start();
                    } else {
                        // Shares -7 with the catch-all "other error" state, so callers cannot tell
                        // the two apart by state alone.
                        ON_PAYCALLBACK(-7, "未安装支付宝。");
                    }
                }
                break;
            default:
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ON_PAYCALLBACK(-23, "支付类型错误!");
                    }
                });
                break;
        }
    }

    /**
     * 检测支付宝有没安装
     * @param context
     * @return
     */
    private static boolean checkAliPayInstalled(Context context) {
        // resolveActivity returns null when no installed activity handles this alipays: URI, so a
        // non-null result means some app claims the scheme.
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }


}
