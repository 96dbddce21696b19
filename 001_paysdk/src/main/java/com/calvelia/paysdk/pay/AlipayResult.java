/*
 * Wraps the raw map that an Alipay app payment returns and keeps only its resultStatus value.
 */
package com.calvelia.paysdk.pay;

import java.util.Map;

/**
 * 支付宝APP支付结果
 */
public class AlipayResult {
    private String resultStatus;

    public AlipayResult(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
    }

    /** 结果码, 9000为支付成功 */
    public String getResultStatus() {
        return resultStatus;
    }
}
