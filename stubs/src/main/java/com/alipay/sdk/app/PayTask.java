/*
 * Stand-in for the Alipay SDK's PayTask (a billing service that can't be had here).
 * It pays nothing: every payment ends with the answer a test sets, "6001" (not paid) until then.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import com.alipay.sdk.util.H5PayResultModel;

import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static volatile String answer = "6001";

    public PayTask(Activity activity) {
    }

    /** Sets the result status that every later payment ends with. */
    public static void setAnswer(String resultStatus) {
        answer = resultStatus;
    }

    /**
     * Ignores orderInfo and showLoading and fills only resultStatus, from setAnswer; the Alipay
     * SDK's payV2 runs the payment and also returns result and memo.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", answer);
        return result;
    }

    /** The order in a link to Alipay's cashier (its query), "" for any other URL. */
    public String fetchOrderInfoFromH5PayUrl(String url) {
        try {
            URI uri = new URI(url);
            if ("https".equals(uri.getScheme()) && uri.getHost() != null
                    && uri.getHost().endsWith("alipay.com") && uri.getRawQuery() != null) {
                return uri.getRawQuery();
            }
        } catch (Exception e) {
            // not a URL
        }
        return "";
    }

    public H5PayResultModel h5Pay(String orderInfo, boolean showLoading) {
        String returnUrl = "";
        for (String param : orderInfo.split("&")) {
            if (param.startsWith("return_url=")) {
                returnUrl = URLDecoder.decode(param.substring("return_url=".length()), StandardCharsets.UTF_8);
            }
        }
        return new H5PayResultModel(answer, returnUrl);
    }
}
