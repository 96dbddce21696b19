package com.calvelia.paysdk.pay;

/** 001_paysdk's Alipay tests, run on this part's PayTool and AlipayPayActivity. */
public class AlipayPayTool002Test extends AlipayPayToolTest {
}
