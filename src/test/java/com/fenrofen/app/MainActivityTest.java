/*
 * Tests MainActivity's WebView wiring under Robolectric. It covers the start and error pages, the
 * loading overlay, pull-to-refresh, link routing by scheme, blob escaping, load and SSL errors and
 * JavaScript dialogs. It also covers web permission requests, full-screen video, the back button
 * and lifecycle forwarding to the WebView. Each test reaches the WebView's clients and listeners
 * through its shadow, calls their callbacks directly, then checks what the activity did.
 */
package com.fenrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.appcompat.app.AlertDialog;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJsPromptResult;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MainActivityTest extends AppTestBase {
    /**
     * The local asset page the app shows when a page cannot load.
     */
    private static final String ERROR_PAGE = "file:///android_asset/error_page.html";

    @Test
    public void startsOnTheErrorPageAndRetriesIt() throws Exception {
        // Under Robolectric the first load ends on the error page.
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());
        try (InputStream page = activity.getAssets().open("error_page.html")) {
            // The page's retry control must call the bridge's retryLoad.
            assertTrue(new String(page.readAllBytes(), StandardCharsets.UTF_8).contains("Android.retryLoad()"));
        }

        webView.loadUrl("about:blank");
        // retryLoad, called here as the page would call it, leads back to the error page in this
        // setup.
        new MainActivity.JavaScriptInterface(activity).retryLoad();
        idle();
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void aPageLoadShowsTheOverlayThenArmsTheLongPress() {
        View overlay = activity.findViewById(R.id.loading_indicator);
        SwipeRefreshLayout spinner = activity.findViewById(R.id.swipeRefreshLayout);
        WebViewClient client = shadowOf(webView).getWebViewClient();
        client.onPageStarted(webView, "https://example.org/", null);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // A page start shows the overlay and the refresh spinner.
        assertTrue(spinner.isRefreshing());
        client.onPageFinished(webView, "https://example.org/");
        assertEquals(View.GONE, overlay.getVisibility());
        assertFalse(spinner.isRefreshing());
        // The finished page gets a script that reports long-pressed images to
        // Android.onImageLongPress.
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("Android.onImageLongPress"));
    }

    @Test
    public void pullToRefreshReloads() throws Exception {
        // The listener field has no public getter, so it is read by reflection; this ties the test
        // to the library's private field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        SwipeRefreshLayout spinner = activity.findViewById(R.id.swipeRefreshLayout);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(spinner)).onRefresh();
        assertEquals(1, shadowOf(webView).getReloadInvocations());
    }

    @Test
    public void linksAreRoutedByScheme() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Web pages stay in the WebView and start no activity.
        assertFalse(client.shouldOverrideUrlLoading(webView, "https://example.org/"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Other schemes such as tel: open an ACTION_VIEW intent with the same URI.
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:10086"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, dial.getAction());
        assertEquals(Uri.parse("tel:10086"), dial.getData());

        // Empty and javascript: URLs are swallowed without starting anything.
        assertTrue(client.shouldOverrideUrlLoading(webView, ""));
        assertTrue(client.shouldOverrideUrlLoading(webView, "javascript:fetch('/steal')"));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // A blob: URL is handed to page script as a single-quoted string.
        assertTrue(client.shouldOverrideUrlLoading(webView, "blob:https://example.org/f1"));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("'blob:https://example.org/f1'"));
        // A quote in the URL is escaped with a backslash, so it cannot end the string and run the
        // code after it.
        client.shouldOverrideUrlLoading(webView, "blob:https://example.org/a');Android.retryLoad('");
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript()
                .contains("('blob:https://example.org/a\\');Android.retryLoad(\\'')"));
    }

    private static WebResourceRequest request(boolean mainFrame) {
        // A dynamic proxy in which isForMainFrame returns the given flag and every other call
        // returns the same Uri.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class},
                (proxy, method, args) -> method.getName().equals("isForMainFrame")
                        ? mainFrame : Uri.parse("https://example.org/"));
    }

    @Test
    public void loadErrors() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        SwipeRefreshLayout spinner = activity.findViewById(R.id.swipeRefreshLayout);
        webView.loadUrl("https://example.org/");
        spinner.setRefreshing(true);
        // A subframe error leaves the page and the spinner alone.
        client.onReceivedError(webView, request(false), null);
        assertEquals("https://example.org/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(spinner.isRefreshing());

        View overlay = activity.findViewById(R.id.loading_indicator);
        overlay.setVisibility(View.VISIBLE);
        // A main-frame error loads the error page, stops the spinner and hides the overlay.
        client.onReceivedError(webView, request(true), null);
        assertEquals(ERROR_PAGE, shadowOf(webView).getLastLoadedUrl());
        assertFalse(spinner.isRefreshing());
        assertEquals(View.GONE, overlay.getVisibility());

        boolean[] cancelled = {false};
        client.onReceivedSslError(webView, new SslErrorHandler() {
            @Override
            public void cancel() {
                cancelled[0] = true;
            }
        }, null);
        // An SSL error cancels the load.
        assertTrue(cancelled[0]);
        // Mixed content runs in compatibility mode.
        assertEquals(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE, webView.getSettings().getMixedContentMode());
    }

    @Test
    public void javaScriptDialogs() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        boolean[] confirmed = {false};
        // Alerts are shown in the app's own dialog and the handler returns true; OK confirms the
        // result.
        assertTrue(chrome.onJsAlert(webView, "", "hello", new JsResult(result -> confirmed[0] = result.getResult())));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(confirmed[0]);

        JsResult refused = new JsResult(null);
        chrome.onJsConfirm(webView, "", "sure?", refused);
        clickButton(DialogInterface.BUTTON_NEGATIVE);
        // The negative button cancels a confirm.
        assertTrue(shadowOf(refused).wasCancelled());

        JsResult dismissed = new JsResult(null);
        chrome.onJsConfirm(webView, "", "sure?", dismissed);
        // Dismissing the dialog without pressing a button also cancels.
        ShadowDialog.getLatestDialog().cancel();
        idle();
        assertTrue(shadowOf(dismissed).wasCancelled());

        JsPromptResult prompt = ShadowJsPromptResult.newInstance();
        chrome.onJsPrompt(webView, "", "name?", "guest", prompt);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The prompt's input field is the first child of the dialog's custom view, prefilled with
        // the page's default value.
        EditText input = (EditText) ((ViewGroup) dialog.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0);
        assertEquals("guest", input.getText().toString());
        input.setText("Li Lei");
        clickButton(DialogInterface.BUTTON_POSITIVE);
        // OK returns the entered text to the page.
        assertEquals("Li Lei", prompt.getStringResult());
    }

    private static PermissionRequest webRequest(List<String> answers, String... requested) {
        // Records each grant or deny in answers so that the order of replies can be checked.
        return new PermissionRequest() {
            @Override public Uri getOrigin() { return Uri.parse("https://example.org"); }
            @Override public String[] getResources() { return requested; }
            @Override public void grant(String[] resources) { answers.add("grant " + String.join(" ", resources)); }
            @Override public void deny() { answers.add("deny"); }
        };
    }

    @Test
    public void webPermissionRequestsFollowTheAppsPermissions() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        List<String> answers = new ArrayList<>();
        GeolocationPermissions.Callback geolocation = (origin, allow, retain) -> answers.add(origin + " " + allow);
        chrome.onGeolocationPermissionsShowPrompt("https://a.example", geolocation);
        // Without location permission, the page's request waits for the app's own permission
        // request.
        assertTrue(answers.isEmpty());
        answerPermissions(false);
        grant(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission already granted, the reply comes at once.
        chrome.onGeolocationPermissionsShowPrompt("https://b.example", geolocation);

        chrome.onPermissionRequest(webRequest(answers, PermissionRequest.RESOURCE_VIDEO_CAPTURE));
        // Each web capture resource maps to an app permission, and the page gets the resource only
        // if that app permission is granted.
        answerPermissions(true);
        chrome.onPermissionRequest(webRequest(answers, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        answerPermissions(false);
        assertEquals(Arrays.asList("https://a.example false", "https://b.example true",
                "grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE, "deny"), answers);

        answers.clear();
        chrome.onPermissionRequest(webRequest(answers, PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        // Two app requests are answered in turn, the first denied and the second granted. Only the
        // audio resource reaches the page, so a partial grant passes on just what was allowed.
        answerPermissions(false);
        answerPermissions(true);
        grant(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        // With both app permissions held, both resources are granted without asking.
        chrome.onPermissionRequest(webRequest(answers, PermissionRequest.RESOURCE_VIDEO_CAPTURE, PermissionRequest.RESOURCE_AUDIO_CAPTURE));
        assertEquals(Arrays.asList("grant " + PermissionRequest.RESOURCE_AUDIO_CAPTURE,
                "grant " + PermissionRequest.RESOURCE_VIDEO_CAPTURE + " " + PermissionRequest.RESOURCE_AUDIO_CAPTURE), answers);
    }

    @Test
    public void fullscreenVideoCoversThePage() {
        WebChromeClient chrome = shadowOf(webView).getWebChromeClient();
        View video = new FrameLayout(activity);
        boolean[] hidden = {false};
        chrome.onShowCustomView(video, () -> hidden[0] = true);
        // The full-screen view is added to the window's decor view and the WebView is hidden.
        assertSame(activity.getWindow().getDecorView(), video.getParent());
        assertEquals(View.GONE, webView.getVisibility());

        chrome.onHideCustomView();
        // Hiding removes the view, calls the page's callback and shows the WebView again.
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    @Test
    public void backGoesBackThenOffersToExit() {
        shadowOf(webView).setCanGoBack(true);
        // Back goes through the dispatcher: it uses history first, and otherwise shows an exit
        // confirmation.
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, shadowOf(webView).getGoBackInvocations());

        shadowOf(webView).setCanGoBack(false);
        activity.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(activity.isFinishing());
        clickButton(DialogInterface.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void lifecycleReachesTheWebView() {
        // A separate activity whose lifecycle is driven step by step.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        WebView view = controller.get().findViewById(R.id.webView);
        assertTrue(shadowOf(view).wasOnResumeCalled());
        controller.pause();
        assertTrue(shadowOf(view).wasOnPauseCalled());

        controller.stop().destroy();
        assertTrue(shadowOf(view).wasDestroyCalled());
        assertNull(view.getParent());
        // Destroy detaches the WebView, loads about:blank and destroys it.
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
    }
}
