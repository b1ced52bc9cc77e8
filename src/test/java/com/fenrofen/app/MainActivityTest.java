package com.fenrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String ERROR_PAGE = "file:///android_asset/error_page.html";

    @Test
    public void startsOnTheErrorPageAndRetriesIt() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        WebView webView = activity.findViewById(R.id.webView);
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("error_page.html")) {
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Android.retryLoad()"));
        }

        webView.loadUrl("about:blank");
        new MainActivity.JavaScriptInterface(activity).retryLoad();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());
    }
}
