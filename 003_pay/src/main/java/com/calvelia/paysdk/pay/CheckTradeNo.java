/*
 * Checks in the background whether a WeChat payment order went through. run first waits until
 * Utils.isBackground reports the app is no longer in the background, then queries the order
 * endpoint through isOk. It reports through PayTool.ON_PAYCALLBACK: 0 when the order is confirmed,
 * -31 otherwise.
 */
package com.calvelia.paysdk.pay;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckTradeNo  implements Runnable{
	private Context mContext = null;
	private String Trade = "";
	//订单查询地址,后接订单号
	public static String queryUrl = "https://pay.example/orderquery/android?order=";
	public CheckTradeNo(Context context,String strTrade)
	{
		mContext = context;
		Trade = strTrade;
	}
	@Override
	public void run() {
		//每两秒检查一次，直到应用回到前台
		do {
			try {
				Thread.sleep(2000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		while(Utils.isBackground(mContext));
		// At most five queries 500 ms apart, so roughly 2.5 s plus request time pass before -31 is
		// sent; the sleep also follows the fifth failed query.
		for (int i=0;i<5;i++) {
			if (isOk()) {
				PayTool.ON_PAYCALLBACK(0,"");
				return;
			}
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		PayTool.ON_PAYCALLBACK(-31,"");
	}
	/**
	 * 判断微信支付是否成功
	 * */
	private boolean isOk() {
		// Only an HTTP 200 reply whose JSON "status" equals "1" gives true; a non-200 code,
		// network error, bad JSON or absent status key all give false, never an exception.
		try {
			// 拼接url地址
			URL url = new URL(queryUrl+Trade);

			HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
			int responseCode = httpURLConnection.getResponseCode();
			if (HttpURLConnection.HTTP_OK == responseCode) {
				InputStream is = httpURLConnection.getInputStream();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte []buffer = new byte[1024];
				int len = 0;
				while (-1 != (len = is.read(buffer))) {
					baos.write(buffer, 0 , len);
					baos.flush();
				}

				String resultContent =  baos.toString("utf-8");

				try {
					JSONObject jsonObject = new JSONObject(resultContent);
					String status = jsonObject.getString("status");
					if ("1".equals(status)) {
						return true;
					}
					else {
						return false;
					}
				} catch (JSONException e) {// JSON解析错误
					e.printStackTrace();
				}
				return false;
			} else {
				return false;
			}
		} catch (IOException e) { // 网络链接错误
			e.printStackTrace();
		}
		return false;
	}
}
