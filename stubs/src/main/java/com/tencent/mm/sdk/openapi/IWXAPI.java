/*
 * Stand-in for the WeChat SDK's API (a billing service that can't be had here): see WXAPIFactory.
 */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.modelpay.PayReq;

/**
 * Declares only four methods, unlike the WeChat SDK's IWXAPI.
 */
public interface IWXAPI {
    boolean registerApp(String appId);

    int getWXAppSupportAPI();

    boolean openWXApp();

    boolean sendReq(PayReq req);
}
