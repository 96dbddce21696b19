/*
 * Hosts a hidden WebView that loads the payment URL passed in the launching Intent's "url" extra
 * and watches each navigation until Alipay's PayTask finds order info in a URL. At that point the
 * H5 payment runs on a background thread, and its outcome is posted back to the main thread. There
 * it is reported through PayTool.ON_PAYCALLBACK and the activity finishes. onCreate must run
 * initView before initData, because initData configures and loads the webView that initView
 * creates.
 */
package com.calvelia.paysdk.activity;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.alipay.sdk.app.PayTask;
import com.alipay.sdk.util.H5PayResultModel;
import com.calvelia.paysdk.pay.PayTool;

public class AlipayPayActivity extends Activity {

    //Webview对象
    private WebView webView;
    //上一个页面传进来的参数
    private String extraUrl;
    /**
     * Created on the main thread in onCreate; the payment thread posts through it so the callback
     * and finish() run on the UI thread.
     */
    private Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must exist before any navigation can start the payment thread that posts to it.
        mHandler  = new Handler();
        initView();
        initData();
    }

    /**
     * 初始化布局
     */
    private void initView() {
        RelativeLayout rl = new RelativeLayout(this);
        rl.setLayoutParams(new ViewGroup.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT));
        rl.setBackgroundColor(Color.TRANSPARENT);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
        webView = new WebView(this);
        rl.addView(webView,params);
        // The WebView is never made visible in this class; it only follows the page's redirects
        // until a payment URL turns up.
        webView.setVisibility(View.GONE);
        setContentView(rl);
    }


    /**
     * 初始化数据
     */
    private void initData() {
        // Every failure to read the parameters reports -21 and finishes before anything is loaded.
        Bundle extras = null;
        try {
            extras = getIntent().getExtras();
        } catch (Exception e) {
            PayTool.ON_PAYCALLBACK(-21, "支付参数错误!");
            finish();
            return;
        }
        if(extras == null){
            PayTool.ON_PAYCALLBACK(-21, "支付参数错误!");
            finish();
            return;
        }
        try{
            extraUrl = extras.getString("url");
        }catch (Exception e){
            PayTool.ON_PAYCALLBACK(-21, "支付参数错误!");
            finish();
            return;
        }
        WebSettings webSetting = webView.getSettings();
        webSetting.setJavaScriptEnabled(true);// 支持JS交互
        webSetting.setJavaScriptCanOpenWindowsAutomatically(true);// 允许打开新窗口
        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient());
        webView.loadUrl(extraUrl);


    }

    /**
     * WebViewClient，主要是用来监控url和加载之类的事件
     */
    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true tells the WebView the app handled the URL, so non-web schemes are
            // neither loaded nor passed on.
            if (!url.startsWith("http") && !url.startsWith("https")) {
                return true;
            }
            PayTask alipay = new PayTask(AlipayPayActivity.this);
            //从url中截取支付信息,不是支付宝支付链接时为空
            final String orderInfo = alipay.fetchOrderInfoFromH5PayUrl(url);
            if (!TextUtils.isEmpty(orderInfo)) {
                // h5Pay blocks, so it runs off the main thread; both outcomes come back through
                // mHandler.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final H5PayResultModel result = alipay.h5Pay(orderInfo, true);
                        // If the SDK fills neither a return URL nor a result code, the attempt is
                        // reported as a cancel (-1).
                        if (!TextUtils.isEmpty(result.getReturnUrl()) || !TextUtils.isEmpty(result.getResultCode())) {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Result codes map to states: "9000" gives 0, "6001" gives -1
                                    // and so on down to "6004" giving -6; for example "6002"
                                    // yields -5 with the network-error text, and any unlisted code
                                    // yields -7.
                                    if("9000".equals(result.getResultCode())) {
                                        PayTool.ON_PAYCALLBACK(0, "订单支付成功！");
                                    } else if("6001".equals(result.getResultCode())) {
                                        PayTool.ON_PAYCALLBACK(-1, "取消支付成功。");
                                    } else if("8000".equals(result.getResultCode())) {
                                        PayTool.ON_PAYCALLBACK(-2, "正在处理中，支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态。");
                                    } else if("4000".equals(result.getResultCode())) {
                                        PayTool.ON_PAYCALLBACK(-3, "订单支付失败。");
                                    } else if("5000".equals(result.getResultCode())) {
                                        PayTool.ON_PAYCALLBACK(-4, "重复请求。");
                                    } else if("6002".equals(result.getResultCode())) {
                                        PayTool.ON_PAYCALLBACK(-5, "网络连接出错。");
                                    } else if("6004".equals(result.getResultCode())) {
                                        PayTool.ON_PAYCALLBACK(-6, "支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态。");
                                    } else {
                                        PayTool.ON_PAYCALLBACK(-7, "其它支付错误。");
                                    }
                                    // Runs after whichever branch fired, so exactly one callback
                                    // precedes closing.
                                    finish();
                                }
                            });
                        } else {
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    PayTool.ON_PAYCALLBACK(-1, "取消支付");
                                    finish();
                                }
                            });
                        }
                    }
                }).start();
            }else{
                // Loading the URL here and returning true keeps every ordinary navigation inside
                // this WebView, so later redirects also pass through this check.
                view.loadUrl(url);
            }
            return true;
        }
    }


    /**
     * WebView辅助类,例如和JS的交互,支持HTML的解析等元素
     */
    class MyWebChromeClient extends WebChromeClient {
        /**
         * Progress updates are ignored.
         */
        @Override
        public void onProgressChanged(WebView view, int newProgress) {


        }
    }

    /**
     * The key is passed to the default handling, so a back press closes the activity without any
     * PayTool callback from this class.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Child views are removed before destroy. Any Throwable from destroy is swallowed so
        // teardown cannot crash, and the reference is then dropped.
        if (webView != null) {
            webView.removeAllViews();
            try {
                webView.destroy();
            } catch (Throwable ex) {

            }
            webView = null;
        }
    }
}
