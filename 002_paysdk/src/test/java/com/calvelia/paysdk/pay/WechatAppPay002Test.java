package com.calvelia.paysdk.pay;

/** 003_pay's WeChat app pay tests, run on this part's PayTool. */
public class WechatAppPay002Test extends WechatAppPayTest {
}
