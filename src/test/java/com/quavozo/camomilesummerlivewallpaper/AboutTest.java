/*
 * Robolectric checks of the About activity's web view: which URL it loads for an optional
 * "message" extra, and which links it keeps or passes to the browser.
 */
package com.quavozo.camomilesummerlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private static final String PROMOTION = "http://promotion.example/resources/promotion/";

    private About open(String message) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), About.class);
        if (message != null) {
            intent.putExtra("message", message);
        }
        return Robolectric.buildActivity(About.class, intent).setup().get();
    }

    private static WebView webView(About about) {
        return (WebView) about.findViewById(R.id.promotion_web_view);
    }

    @Test
    public void loadsThePromotionOrAMessagesWebUrl() {
        // No extra loads the promotion page. A web URL loads as given, with '+' turned into a
        // space. A non-web scheme falls back to the promotion page.
        assertEquals(PROMOTION, shadowOf(webView(open(null))).getLastLoadedUrl());
        assertEquals("https://news.example/summer",
                shadowOf(webView(open("https://news.example/summer"))).getLastLoadedUrl());
        assertEquals("http://news.example/a b", shadowOf(webView(open("http://news.example/a+b"))).getLastLoadedUrl());
        assertEquals(PROMOTION, shadowOf(webView(open("javascript:alert(1)"))).getLastLoadedUrl());
    }

    @Test
    public void otherLinksOpenInTheBrowser() {
        About about = open(null);
        WebView view = webView(about);
        // Returning false keeps the promotion page inside the view. Any other URL returns true and
        // must start an ACTION_VIEW intent that carries that URL.
        assertFalse(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, PROMOTION));

        assertTrue(shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "https://other.example/"));
        Intent browser = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://other.example/", browser.getDataString());
    }
}
