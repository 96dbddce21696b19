/*
 * Inheriting AlipayPayActivityTest brings its setUp, follow and tests, which JUnit runs again here
 * on this part's activity.
 */
package com.calvelia.paysdk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;

/** 001_paysdk's activity tests, run on this part's AlipayPayActivity, and what only it does. */
public class AlipayPayActivity002Test extends AlipayPayActivityTest {
    @Test
    public void alipaysLinkGoesOutAsAViewIntentOrStaysOnThePageWithoutAlipay() {
        // Robolectric does not check by default that a started intent resolves, so the VIEW intent
        // is recorded with no Alipay installed.
        follow("alipays://platformapi/startApp?appId=20000067");
        Intent sent = shadowOf(payActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, sent.getAction());
        assertEquals("alipays://platformapi/startApp?appId=20000067", sent.getDataString());

        // With checking on and nothing handling alipays:, startActivity throws; the activity is
        // expected to catch it and leave the page as it was.
        shadowOf(payActivity.getApplication()).checkActivities(true);
        follow("alipays://platformapi/startApp?appId=20000067");
        assertNull(shadowOf(payActivity).getNextStartedActivity());
        assertEquals("https://shop.example/pay", shadowOf(webView).getLastLoadedUrl());
    }
}
