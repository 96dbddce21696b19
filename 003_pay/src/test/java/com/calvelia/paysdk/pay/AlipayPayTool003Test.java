package com.calvelia.paysdk.pay;

/** 001_paysdk's Alipay tests, run on this part's PayTool (which starts 001_paysdk's AlipayPayActivity). */
public class AlipayPayTool003Test extends AlipayPayToolTest {
}
