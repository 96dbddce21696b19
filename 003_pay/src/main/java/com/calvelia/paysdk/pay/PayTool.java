/*
 * Starts a WeChat or Alipay payment from a payload the caller already holds, and funnels every
 * outcome into one static callback. payWork stores the callback, then picks a path from the pay
 * type and the payload's shape. Results come back through ON_PAYCALLBACK, which may run on the
 * payWork thread, on mHandler's thread or on the CheckTradeNo worker. The callback, handler and
 * progress dialog are static, so a second payWork replaces the first one's callback and dialog.
 */
package com.calvelia.paysdk.pay;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.calvelia.paysdk.activity.AlipayPayActivity;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;

public class PayTool {
    private PayTool() {
    }

    /** 支付方式 */
    public enum PayType {
        PAY_WX, PAY_ALIPAY
    }

    /** 支付结果回调 */
    private static PayCallBack mpayCallBack;
    /**
     * A no-argument Handler binds to the looper of the thread that first loads PayTool, and posted
     * results run there.
     */
    private static Handler mHandler = new Handler();
    private static ProgressDialog progressDialog = null;

    /**
     * 回调支付结果 0 支付成功 -31 微信支付结果查询未成功 -21 支付参数错误 -23 不支持的支付方式 -1 取消支付成功。6001
     * -2 正在处理中，支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的 支付状态。8000 -3 订单支付失败。4000 -4 重复请求。5000 -5
     * 网络连接出错。6002 -6 支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态。6004 -7 其它支付错误。
     */
    public static void ON_PAYCALLBACK(int state, String msg) {
        // With no callback registered, the result is dropped and any open dialog is left showing.
        if (mpayCallBack != null) {
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            mpayCallBack.onResult(state, msg);
        }
    }

    /**
     * @param context
     *            上下文对象
     * @param payType
     *            支付类型PayType.PAY_WX或PayType.PAY_ALIPAY
     * @param payContent
     *            支付字符串,已经从后台获取
     * @param payCallBack
     *            支付结果回调
     */
    public static void payWork(final Context context, final PayTool.PayType payType, final String payContent, final PayCallBack payCallBack) {
        // 参数检查
        if (null == context || null == payType || null == payContent || "".equals(payContent) || null == payCallBack) {
            // Invalid arguments return silently, and no callback fires because none has been
            // stored yet.
            return;
        }

        // Stored before parsing, so a malformed payload can still reach the caller as -21.
        mpayCallBack = payCallBack;
        switch (payType) {
            case PAY_WX: {
                // 微信支付认证
                JSONObject jsonObj = null;
                try {
                    jsonObj = new JSONObject(payContent);
                    // The WeChat payload takes two forms: one with "url" and "orderno" opens a
                    // link inside WeChat, and any other form must carry the full PayReq fields.
                    if (!jsonObj.isNull("url")) {
                        String strParam = jsonObj.getString("url");
                        String order = jsonObj.getString("orderno");
                        //进行编码防止特殊字符传参失败
                        try {
                            // If encoding fails, the raw url is used unchanged.
                            strParam = URLEncoder.encode(strParam,"utf8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        String strUrl = "intent://dl/businessWebview/link/?appid=YOUR_WECHAT_APP_ID&url=" + strParam+"#Intent;package=com.tencent.mm;scheme=weixin;i.translate_link_scene=1;end";
                        final Intent intent = Intent.parseUri(strUrl, Intent.URI_INTENT_SCHEME);
                        intent.addCategory("android.intent.category.BROWSABLE");
                        // With the component cleared, the parsed intent resolves only through its
                        // package and scheme, not through any component named in the URI.
                        intent.setComponent(null);
                        // If WeChat is not installed, this throws ActivityNotFoundException, which
                        // the outer catch turns into -21.
                        context.startActivity(intent);
                        //检查支付结果，等待5次，每次间隔500ms
                        final Thread thread = new Thread(new CheckTradeNo(context,order));
                        thread.start();
                        //显示阻塞对话框，进行提示，等待回调进行结果返回
                        progressDialog = new ProgressDialog(context);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setMessage("正在查询结果...");
                        progressDialog.setIndeterminate(false);
                        // Back can close the dialog, but this does not stop the checker thread,
                        // which still delivers its result.
                        progressDialog.setCancelable(true);
                        progressDialog.setCanceledOnTouchOutside(false);
                        progressDialog.show();
                        // Leaves the switch so the PayReq form below is skipped.
                        break;
                    }
                    // A missing key makes getString throw JSONException, which is reported as -21.
                    String appid = jsonObj.getString("appid");
                    String mch_id = jsonObj.getString("mch_id");
                    String prepayId = jsonObj.getString("prepay_id");
                    String nonce_str = jsonObj.getString("nonce_str");
                    String self_sign = jsonObj.getString("self_sign");
                    String time = jsonObj.getString("time");
                    IWXAPI api = WXAPIFactory.createWXAPI(context, null);
                    api.registerApp(appid);
                    //打开微信界面
                    api.openWXApp();
                    PayReq request = new PayReq();
                    request.appId = appid; // 微信支付账号
                    request.partnerId = mch_id; // 商户号/微信支付应用号,和就是商户号，微信平台配置页面上就能看到
                    request.prepayId = prepayId; // 预支付交易会话ID 下单返回的orderNo
                    // Fixed package value; the six other fields come from the payload.
                    request.packageValue = "Sign=WXPay";
                    request.nonceStr = nonce_str; // 随机字符串
                    request.timeStamp = time; // 时间戳，跟下单返回的一致
                    request.sign = self_sign; // 签名
                    //传入PayReq对象发送到微信终端,启动微信支付
                    api.sendReq(request);
                    Log.i("wyx", "start wxpay");
                } catch (Exception e) {
                    ON_PAYCALLBACK(-21, "支付参数错误!");
                }
                break;
            }
            case PAY_ALIPAY: // 支付宝支付
            {
                // A payload that looks like a link goes to AlipayPayActivity under the "url" key,
                // and this method fires no callback for it.
                if (payContent.startsWith("http") || payContent.startsWith("https")) {
                    //链接支付，交给网页处理
                    Intent intent = new Intent(context, AlipayPayActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("url", payContent);
                    intent.putExtras(bundle);
                    context.startActivity(intent);
                } else if (!(context instanceof Activity)) {
                    // PayTask需要Activity
                    ON_PAYCALLBACK(-21, "支付参数错误!");
                } else if (checkAliPayInstalled(context)) {
                    // checkAliPayInstalled封装的检查支付宝是否安装的方法

                    //SDK
                    Runnable payRunnable = new Runnable() {

                        @Override
                        public void run() {
                            // PayTask needs an Activity, which is why the instanceof check runs
                            // before the install check.
                            PayTask alipay = new PayTask((Activity) context);
                            // payV2 blocks until the payment finishes, so it runs on its own
                            // thread; true asks the SDK to show its loading view.
                            Map<String, String> result = alipay.payV2(payContent, true);
                            // The result is posted back through mHandler, so the callback runs on
                            // the handler's thread rather than this worker.
                            mHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    AlipayResult payResult = new AlipayResult(result);
                                    String resultStatus = payResult.getResultStatus();
                                    // 以下是根据返回码进行不同操作
                                    if (TextUtils.equals(resultStatus, "9000")) {
                                        ON_PAYCALLBACK(0, "订单支付成功！");

                                    } else if (TextUtils.equals(resultStatus, "6001")) {
                                        ON_PAYCALLBACK(-1, "取消支付成功。");
                                    } else if (TextUtils.equals(resultStatus, "8000")) {
                                        ON_PAYCALLBACK(-2, "正在处理中，支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的\t支付状态。");
                                    } else if (TextUtils.equals(resultStatus, "4000")) {
                                        ON_PAYCALLBACK(-3, "订单支付失败。");
                                    } else if (TextUtils.equals(resultStatus, "5000")) {
                                        ON_PAYCALLBACK(-4, "重复请求。");
                                    } else if (TextUtils.equals(resultStatus, "6002")) {
                                        ON_PAYCALLBACK(-5, "网络连接出错。");
                                    } else if (TextUtils.equals(resultStatus, "6004")) {
                                        ON_PAYCALLBACK(-6, "支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态。");
                                    } else {
                                        ON_PAYCALLBACK(-7, "其它支付错误。");
                                    }
                                }
                            });
                        }
                    };
                    Thread payThread = new Thread(payRunnable);
                    payThread.start();
                } else {
                    // Not being installed shares code -7 with unknown errors and can be told apart
                    // only by the message.
                    ON_PAYCALLBACK(-7, "未安装支付宝。");
                }
                break;
            }
            default: {
                // Reported through the handler instead of directly, so this callback also runs
                // after payWork returns.
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        ON_PAYCALLBACK(-23, "支付类型错误!");
                    }
                });
                break;
            }
        }
        return;
    }
    /** 检查支付宝是否安装 */
    private static boolean checkAliPayInstalled(Context context) {
        Uri uri = Uri.parse("alipays://platformapi/startApp");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // resolveActivity returns null when no installed app handles the alipays scheme.
        ComponentName componentName = intent.resolveActivity(context.getPackageManager());
        return componentName != null;
    }

}
