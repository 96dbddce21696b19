/*
 * Receives a payment's outcome: state 0 on success, negative codes otherwise, plus a message.
 */
package com.calvelia.paysdk.pay;

/**
 * 支付回调
 */
public interface PayCallBack {
    void onResult(int state , String msg);
}
