package com.fenrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebViewClient;

import org.junit.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public class MainActivityTest extends AppTestBase {
    private static final String ERROR_PAGE = "file:///android_asset/error_page.html";

    @Test
    public void startsOnTheErrorPageAndRetriesIt() throws Exception {
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("error_page.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Android.retryLoad()"));
        }

        webView.loadUrl("about:blank");
        new MainActivity.JavaScriptInterface(activity).retryLoad();
        idle();
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aPageLoadShowsTheOverlayThenArmsTheLongPress() {
        View overlay = activity.findViewById(R.id.loading_indicator);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "https://example.org/", null);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        client.onPageFinished(webView, "https://example.org/");
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("Android.onImageLongPress"));
    }
}
