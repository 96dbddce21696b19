/*
 * Starts a WeChat or Alipay payment from one static entry point and delivers the result to a
 * single registered PayCallBack. payWork stores the callback in static state and then dispatches
 * on PayType. WeChat content is JSON that either opens a web link inside WeChat with a confirm
 * dialog, or sends a native PayReq. Alipay content is either a URL shown in AlipayPayActivity or
 * an order string paid through PayTask on a worker thread. Every reported outcome, including those
 * from AlipayPayActivity, goes through ON_PAYCALLBACK, which also dismisses any progress dialog.
 * Because the callback and dialog are static, only one payment is tracked at a time.
 */
package com.calvelia.paysdk.pay;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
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

public class PayTool
{	
	/**
	 * Binds to the looper of the thread that first loads PayTool, so posted results run on that
	 * thread.
	 */
	private static Handler 			  mHandler=new Handler();
	
	public static enum PayType
	{
		PAY_WX,
		PAY_ALIPAY,
	}
	
	private static ProgressDialog	  progressDialog=null;
	/**
	 * Overwritten on each valid payWork call, so a new payment replaces any earlier pending
	 * callback.
	 */
	private static PayCallBack  		  mpayCallBack=null;
	
	/**
	 * Does nothing when no callback is registered, not even dismissing the dialog. mpayCallBack is
	 * never cleared here, so repeated calls reach the same callback.
	 */
	public static void ON_PAYCALLBACK(int state,String desc)
	{
		if(mpayCallBack!=null)
		{
			if(progressDialog!=null)
			{
				progressDialog.dismiss();
				progressDialog=null;
			}
			mpayCallBack.onResult(state, desc);
		}
	}
	
	private PayTool(){}; 
	public static void payWork(final Context context,PayType payType, String payContent,PayCallBack payCallBack)
	{
		// Invalid arguments return without calling any callback.
		if(context==null||payType==null||payContent==null||"".equals(payContent)||payCallBack==null)
		{
			return;
		}
		mpayCallBack=payCallBack;
		switch(payType)
		{
		case PAY_WX:
		    JSONObject jsonObj=null;
			try
			{
				jsonObj=new JSONObject(payContent);
				// A non-null "url" field selects the web-link path. Otherwise the JSON must carry
				// the native WeChat pay fields.
				if(!jsonObj.isNull("url"))
				{
					String payUrl = jsonObj.getString("url");
					String   	   orderno =  jsonObj.getString("orderno");
					String encodeUrl=payUrl;
					try {
						// Percent-encodes the URL so it can sit inside the url= query parameter.
						// If encoding fails, the raw URL is used.
						encodeUrl=URLEncoder.encode(payUrl,"utf8");
					}
					catch (UnsupportedEncodingException e) 
					{
						e.printStackTrace();
					}
					
					String wxid = jsonObj.getString("wxid");
					// Fills wxid and the encoded URL into an intent: URI for package
					// com.tencent.mm. setComponent(null) below drops any component the parsed URI
					// named.
					String strUrl="intent://dl/businessWebview/link/?appid=%s&url=%s#Intent;package=com.tencent.mm;scheme=weixin;i.translate_link_scene=1;end";
					strUrl=String.format(strUrl, wxid,encodeUrl);
					Intent intent=Intent.parseUri(strUrl,Intent.URI_INTENT_SCHEME);
					intent.addCategory("android.intent.category.BROWSABLE");
					intent.setComponent(null);
					context.startActivity(intent);
					// No result comes back on this path, so the dialog asks the user to confirm
					// before the order number is checked.
					ShowDlg(context,orderno);
			  }else
			  {
					String appid  = jsonObj.getString("appid");
					String mch_id = jsonObj.getString("mch_id");
				    String prepay_id = jsonObj.getString("prepay_id");
				    String nonce_str = jsonObj.getString("nonce_str");
					String self_sign = jsonObj.getString("self_sign");
					String time 	 = jsonObj.getString("time");
					
					// Every field is read with getString, so a missing key throws and the catch
					// below reports -21.
					IWXAPI api = WXAPIFactory.createWXAPI(context, null);
					api.registerApp(appid);
					api.openWXApp();
					
					PayReq request = new PayReq();
					request.appId=appid;
					request.partnerId=mch_id;
					request.prepayId=prepay_id;
					request.packageValue="Sign=WXPay";
					request.nonceStr=nonce_str;
					request.timeStamp=time;
					request.sign=self_sign;
					// This branch reports no result through ON_PAYCALLBACK itself.
					api.sendReq(request);
					Log.i("paysdk", "start wxpay");
			 }
		   }
		    catch(Exception e)
		    {
		    	 ON_PAYCALLBACK(-21, "支付参数错误!");
		    	 return;
		    }
			break;
		case PAY_ALIPAY:
			
			  // URL content opens AlipayPayActivity, which reports its own result. Any other
			  // content is treated as an order string for payV2.
			  if(payContent.startsWith("http")||payContent.startsWith("https"))
			  {
				   Intent intent=new Intent(context,AlipayPayActivity.class);
				   Bundle bundle=new Bundle();
				   bundle.putString("url", payContent);
				   intent.putExtras(bundle);
				   context.startActivity(intent);
			   } else
			   {
				  // The worker casts context to Activity for PayTask, so any other context fails
				  // here with -21.
				  if(!(context instanceof Activity))
				  {
					  PayTool.ON_PAYCALLBACK(-21, "支付参数错误!");
					  return;
				  }
				  if(!checkAliPayInstalled(context))
				  {
					  PayTool.ON_PAYCALLBACK(-7, "未安装支付宝。");
					  return;
				  }	  
				  Runnable payRunnable = new Runnable() 
				  {
					  @Override
					  public void run() 
					  {
						  PayTask alipay = new PayTask((Activity) context);
				          // payV2 runs on payThread. The result map is posted to mHandler for
				          // mapping.
				          final Map<String,String> result = alipay.payV2(payContent, true); 
				          mHandler.post(new Runnable()
				          {
							 @Override
							 public void run() 
							 {
								 AlipayResult	 payResult=new	AlipayResult(result);
					        	 String strResult	=payResult.getResultStatus();
				  
					        	 // Same mapping as AlipayPayActivity: for example, "4000" gives
					        	 // -3, and an unmatched or missing status gives -7.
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
					        		   PayTool.ON_PAYCALLBACK(-2, "正在处理中，支付结果未知（有可能已经支付成功），请查询商户订单列表中订单的\t支付状态。");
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
							 }
			             });
				     }
			   };  
		       Thread payThread = new Thread(payRunnable);
		       payThread.start();	
			}
			break;
		// Reports -23 through mHandler, so the callback runs after payWork returns.
		default:
			mHandler.post(new Runnable()
			 {
				@Override
				public void run() 
				{
					PayTool.ON_PAYCALLBACK(-23, "支付类型错误!");
				}
			 }); 
		}
		return;
	}

	private static boolean checkAliPayInstalled(Context context) {
	    Uri uri = Uri.parse("alipays://platformapi/startApp");
	    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	    ComponentName componentName = intent.resolveActivity(context.getPackageManager());
	    return componentName != null;
	}
	
	/**
	 * Not cancellable, so the user must choose: confirming starts the order check, and cancelling
	 * reports -1.
	 */
	private static void ShowDlg(final Context context,final String order)
	{
		new AlertDialog.Builder(context)
	    .setTitle("支付确认")
	    .setMessage("请在微信内部完成支付,如果已经完成,请点击已经支付完成按钮!")
	    .setPositiveButton("已经支付完成", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            startCheck(context,order);
	        }
	    })
	    .setNegativeButton("取消支付", new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	PayTool.ON_PAYCALLBACK(-1, "用户取消支付");
	        }
	    }).setCancelable(false).show();  
	}
	
	/**
	 * Starts CheckTradeNo with the order, then keeps the spinner in the static progressDialog so
	 * that ON_PAYCALLBACK can dismiss it.
	 */
	private static void startCheck(Context context,String order)
	{
        Thread t = new Thread(new CheckTradeNo(context,order)); 
        t.start();
        progressDialog=new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage("正在查询结果...");
        progressDialog.setIndeterminate(false);
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.show();
	}
}
