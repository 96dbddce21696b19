package com.calvelia.paysdk.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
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

public class AlipayPayActivity extends Activity
{
	private WebView webView;
	/**
	 * Created in onCreate on the main thread, so Runnables posted from the payment thread run
	 * there.
	 */
	private Handler mHandler;
	private String extraUrl;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Must come before initData, because the WebViewClient set there posts its results through
		// this handler.
		mHandler = new Handler();
		initView();
		initData();
	}
	
	private void initView()
	{ 
		RelativeLayout relativeLayoutMain = new RelativeLayout(this);
		relativeLayoutMain.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); 
		relativeLayoutMain.setBackgroundColor(Color.TRANSPARENT);
		LinearLayout.LayoutParams webparam=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.MATCH_PARENT); 
		webView = new WebView(this); 
		relativeLayoutMain.addView(webView,webparam);
		setContentView(relativeLayoutMain);
	}
	
	/**
	 * Any failure to read the extras or the "url" string reports state -21 and finishes before the
	 * WebView is configured, so nothing loads.
	 */
	private void initData()
	{
		 Bundle extras = null;
		 try
		 {
			 extras = getIntent().getExtras();
		 }
		 catch (Exception e)
		 {
			 PayTool.ON_PAYCALLBACK(-21, "支付参数错误!");
			 finish();
			 return;
		 }
		 if (extras == null)
		 {
     		PayTool.ON_PAYCALLBACK(-21, "支付参数错误!");
     		finish();
			 return;
		 }
		 try
		 {
    		 extraUrl = extras.getString("url");
		 }
		 catch (Exception e)
		 {
	      PayTool.ON_PAYCALLBACK(-21, "支付参数错误!");
	      finish();
	      return;
		 }
		 
		 WebSettings webSettings = webView.getSettings();
		 // Lets scripts on the loaded payment page run and open windows.
		 webSettings.setJavaScriptEnabled(true);
		 webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
		 webView.setWebViewClient(new MyWebViewClient());
		 webView.setWebChromeClient(new MyWebChromeClient());
		 webView.loadUrl(extraUrl); 
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
	    return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// webView is set to null after destroy, so this block runs at most once. Anything thrown
		// by destroy is swallowed so teardown still completes.
		if (webView!=null) 
		{
			webView.removeAllViews();
			try
			{
				webView.destroy();
			}
			catch (Throwable e)
			{
		
			}
			webView = null;
		}
	}
	 
   /**
    * Returns true for every URL, so the WebView never navigates by itself. Each URL is handed to
    * the Alipay SDK, opened externally, or loaded explicitly with view.loadUrl.
    */
   private class MyWebViewClient extends WebViewClient 
   { 
       public boolean shouldOverrideUrlLoading(WebView view, String url) 
       { 
           if (!url.startsWith("http") && url.startsWith("https"))
           {
               return true;
           } 
           // Alipay H5 pay pages are handed to the native SDK
           final PayTask task = new PayTask(AlipayPayActivity.this);
           // A non-empty result means PayTask recognised an H5 payment it can complete natively.
           // Otherwise the URL is treated as ordinary navigation.
           final String orderInfo = task.fetchOrderInfoFromH5PayUrl(url);
           if (!TextUtils.isEmpty(orderInfo)) 
           {
               // h5Pay is called on a separate thread. Results are posted to mHandler so the
               // callback and finish() run on the main thread.
               Thread thread = new Thread(new Runnable() 
               {
                   @Override
                   public void run()
                   {
	 	              final H5PayResultModel result = task.h5Pay(orderInfo, true);
	 	              // If the SDK returns neither a return URL nor a result code, the attempt is
	 	              // reported as cancelled (-1).
	 	              if(!TextUtils.isEmpty(result.getReturnUrl()) || !TextUtils.isEmpty(result.getResultCode()))
	 	              {
	 	            	  mHandler.post(new Runnable()
	 	  				  {
	 	  					  @Override
	 	  					  public void run()
	 	  					  {
	 	  						  String strResult	=result.getResultCode();
	 	  						  // Maps result codes to states: "9000" gives 0, "6001" gives -1,
	 	  						  // "8000" gives -2, and so on down to "6004" giving -6. Any other
	 	  						  // code, including null with a non-empty return URL, gives -7.
	 	  						  if(TextUtils.equals(strResult,"9000"))
	 	  						  {
	 	  							  PayTool.ON_PAYCALLBACK(0, "订单支付成功！");  
	 	  						  }else
	 	  						  if(TextUtils.equals(strResult,"6001"))
	 	  						  {
	 	  							  PayTool.ON_PAYCALLBACK(-1, "取消支付成功。");
	 	  						  }else
	 	  						  if(TextUtils.equals(strResult,"8000"))
	 	  						  {
	 	  							 PayTool.ON_PAYCALLBACK(-2, "正在处理中，支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态。");
	 	  						  }else
	 	  						  if(TextUtils.equals(strResult,"4000"))
	 	  						  {
	 	  							  PayTool.ON_PAYCALLBACK(-3, "订单支付失败。");
	 	  						  }else
	 	  						  if(TextUtils.equals(strResult,"5000"))
	 	  						  {
	 	  							PayTool.ON_PAYCALLBACK(-4, "重复请求。");
	 	  				
	 	  						  }else
	 	  						  if(TextUtils.equals(strResult,"6002"))
	 	  						  {
	 	  							PayTool.ON_PAYCALLBACK(-5, "网络连接出错。");
	 	  						  }else
	 	  						  if(TextUtils.equals(strResult,"6004"))
	 	  						  {
	 	  							  PayTool.ON_PAYCALLBACK(-6, "支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的支付状态。");
	 	  						  }else 
	 	  						  {
	 	  							  PayTool.ON_PAYCALLBACK(-7, "其它支付错误。");
	 	  						  }
	 	  						  // The activity closes after every reported result, whatever the
	 	  						  // state.
	 	  						  finish();
	 	  					  }
	 	  				 });
	 	              }else
	 	              {
	 	            	  mHandler.post(new Runnable()
		  				  {
		  					  @Override
		  					  public void run()
		  					  {
		  						  PayTool.ON_PAYCALLBACK(-1, "取消支付");
		  			              finish();
		  					  }
	 	            	  });
	 	              }
                   }
               });
               thread.start(); 
           }
           else 
           {
               // Returns true whether or not an app handles the intent, so the WebView never tries
               // to load this custom scheme itself.
               if (url.startsWith("alipays://"))
               {
            	   Intent intent	=new Intent(Intent.ACTION_VIEW);
            	   intent.setData(Uri.parse(url));
            	   try
            	   {
            		   startActivity(intent);
            	   }
            	   catch (ActivityNotFoundException e)
            	   {
            		   // 未安装支付宝,留在当前页面
            	   }
            	   return true;
    		   } 
               // Needed because this method returns true and so suppresses the WebView's own
               // loading.
               view.loadUrl(url);
           }
           return true;
       }
   } 
   
   class MyWebChromeClient extends WebChromeClient
   {
		public void onProgressChanged(WebView view, int newProgress) 
		{ 
		}
   }
   
}
