/*
 * Wraps one WebView as the whole app: onCreate decodes the start URL, sets up the WebView with a
 * page client, a chrome client and a JavaScript bridge named "Android", and hands downloads,
 * uploads, image actions and the floating button to helper modules. Navigation to http(s), data,
 * blob and javascript URLs stays in the WebView; other schemes leave as VIEW intents, and
 * main-frame load errors swap in a bundled error page. Page requests for location, camera and
 * microphone wait in fields until the matching permission launcher reports back. A delayed
 * main-thread task clears the flag that holds the splash screen, and onDestroy tears everything
 * down once.
 */
package com.fenrofen.app;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.splashscreen.SplashScreen;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * Also acts as the image module's permission callback: requestStoragePermission starts the storage
 * request, and onImagePermissionResult either resumes or drops the module's queued work.
 */
public class MainActivity extends AppCompatActivity implements ImageProcessingModule.PermissionRequestCallback {

    private static final String TAG = "MainActivity";
    /**
     * Start page, and the site that isOwnPage counts as the app's own; when it is empty,
     * loadMainUrl and retryLoad load the error asset instead.
     */
    private String mBaseUrl;
    /**
     * Input to SecurityUtils.decryptUrl in onCreate; its result becomes mBaseUrl.
     */
    private static final String ENCRYPTED_URL = "";
    private DownloadModule downloadModule;
    private FileUploadModule uploadModule;
    private ImageProcessingModule imageProcessingModule;
    private WebView webView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private FloatingActionButton fab;
    private Runnable splashTimeoutTask;
    private Handler mainHandler;
    /**
     * Read through isSplashPending by the splash keep-on-screen condition; only onSplashTimeout
     * sets it, and nothing resets it.
     */
    private boolean isSplashDismissed = false;
    /**
     * Makes onDestroy run its teardown at most once.
     */
    private boolean isDestroyed = false;
    /**
     * True while a custom fullscreen view is shown; onDestroy uses it to decide whether
     * exitFullscreenSafely must run.
     */
    private boolean isFullscreen = false;
    private boolean isVideoFullscreen = false;

    private ActivityResultLauncher<String> locationPermissionLauncher;
    private ActivityResultLauncher<String> webCameraLauncher;
    private ActivityResultLauncher<String> webMicrophoneLauncher;
    private ActivityResultLauncher<String> storagePermissionLauncher;
    
    /**
     * Geolocation answer held while the location permission dialog is open;
     * onGeolocationPermissionResult invokes it with mGeoOrigin.
     */
    private GeolocationPermissions.Callback mGeoCallback;
    private String mGeoOrigin;
    /**
     * Both fields hold the same PermissionRequest when a page asks for camera and microphone
     * together; a non-null field means that step is still owed.
     */
    private PermissionRequest mWebMicrophoneRequest;
    private PermissionRequest mWebCameraRequest;
    /**
     * Resources granted so far for the current page request, gathered across the camera and
     * microphone steps and cleared at the start of each onPermissionRequest.
     */
    private final List<String> mWebGrantedResources = new ArrayList<>();
    /**
     * Count of blob fetch scripts started by handleBlobDownload that have not yet answered through
     * downloadBase64. Example: two blob downloads raise it to 2, the first two answers each pass
     * and lower it to 0, and a third passes only if isOwnPage is true.
     */
    private int pendingBlobDownloads;
    
    /**
     * Fullscreen view handed over by onShowCustomView and attached to the decor view; non-null
     * means it is still attached and its callback is owed.
     */
    private View customView;
    private WebChromeClient.CustomViewCallback customViewCallback;

    /**
     * Returns null until onCreate has decoded the URL.
     */
    public String getBaseUrl() {
        return mBaseUrl;
    }

    /**
     * On API 23 and up, reports true only when the active network has the INTERNET capability;
     * older releases fall back to NetworkInfo's connected-or-connecting state. A missing service
     * or no active network gives false.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Network network = cm.getActiveNetwork();
            if (network == null) return false;
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } else {
            NetworkInfo networkInfo = cm.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnectedOrConnecting();
        }
    }

    /**
     * Order matters: the splash is installed before super.onCreate, views are looked up after
     * setContentView, the modules exist before the WebView callbacks that use them are set, and
     * the permission launchers are registered here because registration must happen before the
     * activity starts. The first load comes last.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The splash API is used only on API 31 and up; older devices get AppTheme set directly
        // before any view is inflated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            SplashScreen splashScreen = SplashScreen.installSplashScreen(this);
            // The splash screen stays until the splash timeout marks it dismissed
            splashScreen.setKeepOnScreenCondition(this::isSplashPending);
        } else {
            setTheme(R.style.AppTheme);
        }
        super.onCreate(savedInstanceState);
        // Keeps the display on while this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); 

        // The start URL must be decoded before checkNetworkBeforeLoad or retryLoad read it.
        mBaseUrl = SecurityUtils.decryptUrl(ENCRYPTED_URL);

        setContentView(R.layout.activity_main);
        createWebViewCacheDirs();
        
        swipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        webView = findViewById(R.id.webView);
        fab = findViewById(R.id.fab);

        downloadModule = new DownloadModule(this);
        uploadModule = new FileUploadModule(this);
        imageProcessingModule = new ImageProcessingModule(this); 
        // Lets the image module ask for storage permission through requestStoragePermission.
        imageProcessingModule.setPermissionRequestCallback(this); 

        configureSwipeRefresh();
        initPermissionLaunchers();
        configureWebView();
        setupFloatingButton();
        setupBackPressHandler();
        // The splash timer starts before the first load, so the splash lasts its fixed time
        // whether or not the page has finished.
        setupSplashTimeout();
        checkNetworkBeforeLoad();
    }

    /**
     * Polled by the splash keep-on-screen condition; the splash stays as long as this returns
     * true.
     */
    boolean isSplashPending() {
        return !isSplashDismissed;
    }

    /**
     * Posts onSplashTimeout once, 2000 ms later on the main looper; the handler is kept so
     * onDestroy can remove the task if it has not run.
     */
    private void setupSplashTimeout() {
        mainHandler = new Handler(Looper.getMainLooper());
        splashTimeoutTask = this::onSplashTimeout;
        mainHandler.postDelayed(splashTimeoutTask, 2000); 
    }

    /**
     * Only flips the flag; the keep-on-screen condition reads false on its next check and the
     * splash goes away.
     */
    private void onSplashTimeout() {
        if (!isSplashDismissed) {
            isSplashDismissed = true;
        }
    }

    /**
     * Makes sure the cache folders, including WebView/Crashpad and WebView/temp, exist; folders
     * that already exist are left alone, and a null external cache (storage unavailable) is
     * skipped.
     */
    private void createWebViewCacheDirs() {
        new File(getCacheDir(), "").mkdirs();
        new File(getCacheDir(), "WebView/Crashpad").mkdirs();
        new File(getCacheDir(), "WebView/temp").mkdirs();
        File externalCache = getExternalCacheDir();
        if (externalCache != null) new File(externalCache, "").mkdirs();
    }

    /**
     * Each launcher passes the boolean grant result to its handler.
     */
    private void initPermissionLaunchers() {
        locationPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            this::onGeolocationPermissionResult);

        webCameraLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            this::onWebCameraPermissionResult);

        webMicrophoneLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            this::onWebMicrophonePermissionResult);

        storagePermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            this::onImagePermissionResult);
    }

    /**
     * Pull-to-refresh reloads the current page. The scroll listener enables the gesture only when
     * scrollY is 0, so a downward pull inside a scrolled page scrolls it instead of reloading.
     */
    private void configureSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(
            ContextCompat.getColor(this, R.color.material_blue_500),
            ContextCompat.getColor(this, R.color.material_green_500));
        swipeRefreshLayout.setProgressBackgroundColorSchemeColor(
            ContextCompat.getColor(this, R.color.material_grey_100));

        swipeRefreshLayout.setOnRefreshListener(this::reloadWebView);

        if (webView != null) {
            webView.getViewTreeObserver().addOnScrollChangedListener(() -> {
                // The listener can fire after onDestroy has set webView to null.
                if (webView != null) { 
                    swipeRefreshLayout.setEnabled(webView.getScrollY() == 0);
                }
            });
        }
    }

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility", "ObsoleteSdkInt"})
    private void configureWebView() {
        webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        WebSettings settings = webView.getSettings();
        
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setCacheMode(WebSettings.LOAD_DEFAULT);

        webView.setWebViewClient(new MyWebViewClient());
        webView.setWebChromeClient(new MyWebChromeClient(this));

        // A blob URL belongs to the page that created it, so its bytes are read inside the page by
        // handleBlobDownload; every other URL goes to the download module.
        webView.setDownloadListener((url, userAgent, contentDisposition, mimetype, contentLength) -> {
            if (url != null && url.startsWith("blob:")) {
                handleBlobDownload(url);
            } else {               
                downloadModule.startDownload(url);
            }
        });

        // Exposes the @JavascriptInterface methods to page scripts as window.Android; the injected
        // long-press and blob scripts call back through it.
        webView.addJavascriptInterface(new JavaScriptInterface(this), "Android");
        // Native fallback for images that the WebView's own hit test recognises.
        webView.setOnLongClickListener(this::handleWebViewLongPress);
    }

    public class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Used on API 24 and up; blob URLs here fall through to handleUrlLogic and stay in the
            // WebView, so their downloads arrive through the download listener.
            return handleUrlLogic(request.getUrl().toString());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // On older WebViews, navigating to a blob URL is turned straight into a download.
            if (url.startsWith("blob:")) {
                handleBlobDownload(url);
                return true;
            }
            return handleUrlLogic(url);
        }

        private boolean handleUrlLogic(String url) {
            if (isInvalidUrl(url)) return true;
            if (shouldHandleInternally(url)) return false;
            handleCustomURL(url);
            return true;
        }

        /**
         * Case-insensitive prefix match on two javascript: forms; other javascript: URLs pass on
         * to shouldHandleInternally.
         */
        private boolean isInvalidUrl(String url) {
            if (url == null || url.isEmpty()) return true;
            String lowerUrl = url.toLowerCase();
            return lowerUrl.startsWith("javascript:fetch") || lowerUrl.startsWith("javascript:document.location");
        }

        private boolean shouldHandleInternally(String url) {
            return url.startsWith("http://") || url.startsWith("https://") ||
                   url.startsWith("data:") || url.startsWith("blob:") || url.startsWith("javascript:");
        }

        /**
         * Clearing the component and selector keeps the intent implicit, and the BROWSABLE
         * category limits it to activities that accept browser links. NEW_TASK starts the target
         * in its own task. When no handler exists, startActivity throws and a toast is shown
         * instead.
         */
        private void handleCustomURL(String url) {
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setComponent(null);
                intent.setSelector(null);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (Exception e) {
                showToast("无法打开链接");
            }
        }

        @Override
        @SuppressLint("WebViewClientOnReceivedSslError")
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            // Every SSL error stops that load; no certificate error is ever allowed to proceed.
            handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            showSimpleLoadingOverlay();
            if (swipeRefreshLayout != null && !swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(true);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            hideSimpleLoadingOverlay();
            injectLongPressJS(view);
            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                swipeRefreshLayout.setRefreshing(false);
            }
        }

        /**
         * On a contextmenu event, an IMG sends its src and a CANVAS sends a PNG data URL, or the
         * literal "canvas_error" when toDataURL throws, for example on a canvas tainted by
         * cross-origin content. The default menu is suppressed only for these two element types.
         */
        private void injectLongPressJS(WebView view) {
            String js = "document.addEventListener('contextmenu', function(e) {" +
                    "   var target = e.target;" +
                    "   if (target.nodeName === 'IMG') {" +
                    "       e.preventDefault();" +
                    "       window.Android.onImageLongPress(target.src);" +
                    "   } " +
                    "   else if (target.nodeName === 'CANVAS') {" +
                    "       e.preventDefault();" +
                    "       try {" +
                    "           var dataUrl = target.toDataURL('image/png');" +
                    "           window.Android.onImageLongPress(dataUrl);" +
                    "       } catch (ex) {" +
                    "           console.error('Canvas error:', ex);" +
                    "           window.Android.onImageLongPress('canvas_error');" +
                    "       }" +
                    "   }" +
                    "});";
            view.evaluateJavascript(js, null);
        }

        /**
         * Looks the indicator up each time; a layout without it is ignored.
         */
        private void showSimpleLoadingOverlay() {
            ProgressBar progressBar = findViewById(R.id.loading_indicator);
            if (progressBar != null) progressBar.setVisibility(View.VISIBLE);
        }

        private void hideSimpleLoadingOverlay() {
            ProgressBar progressBar = findViewById(R.id.loading_indicator);
            if (progressBar != null) progressBar.setVisibility(View.GONE);
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            if (request.isForMainFrame()) {
                hideSimpleLoadingOverlay();
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) swipeRefreshLayout.setRefreshing(false);
                showErrorPage();
            }
        }
    }

    /**
     * Loads the bundled error page into the same WebView, replacing what is shown.
     */
    private void showErrorPage() {
        webView.loadUrl("file:///android_asset/error_page.html");
    }

    /**
     * Builds a self-invoking script that fetches the blob in the page's context, reads it as a
     * data URL and passes it to Android.downloadBase64; failures send "error:" plus the message
     * instead. Backslashes are doubled before quotes are escaped, so a'b becomes a\'b and the
     * quoted literal stays intact; escaping quotes first would double the backslash just added.
     */
    private void handleBlobDownload(String blobUrl) {
        String js = "(function(blobUrl) {" +
                "  try {" +
                "    fetch(blobUrl)" +
                "      .then(response => response.blob())" +
                "      .then(blob => {" +
                "        const reader = new FileReader();" +
                "        reader.onloadend = function() {" +
                "          Android.downloadBase64(reader.result);" +
                "        };" +
                "        reader.readAsDataURL(blob);" +
                "      })" +
                "      .catch(error => {" +
                "        console.error('下载失败:', error);" +
                "        Android.downloadBase64('error:' + error.message);" +
                "      });" +
                "  } catch(e) {" +
                "    console.error('Blob错误:', e);" +
                "    Android.downloadBase64('error:' + e.message);" +
                "  }" +
                "})('" + blobUrl.replace("\\", "\\\\").replace("'", "\\'") + "')";

        // Raised before the script runs so its answer is expected; runOnUiThread runs the call at
        // once when already on the main thread.
        pendingBlobDownloads++;
        runOnUiThread(() -> webView.evaluateJavascript(js, null));
    }

    // The app's own pages: its bundled assets and the base URL's site
    boolean isOwnPage() {
        // A null WebView or a page with no URL yet counts as not the app's own.
        String url = webView == null ? null : webView.getUrl();
        if (url == null) return false;
        if (url.startsWith("file:///android_asset/")) return true;
        Uri page = Uri.parse(url);
        Uri base = Uri.parse(mBaseUrl == null ? "" : mBaseUrl);
        return base.getHost() != null && base.getHost().equalsIgnoreCase(page.getHost())
                && TextUtils.equals(base.getScheme(), page.getScheme()) && base.getPort() == page.getPort();
    }

    /**
     * Runs the script with no result callback and does not switch threads, so callers must already
     * be on the main thread.
     */
    static void evaluateBlobScript(MainActivity activity, String js) {
        activity.webView.evaluateJavascript(js, null);
    }

    /**
     * Reaches activity state both through the weak reference and, being an inner class, directly
     * through the enclosing fields such as customView and webView.
     */
    public class MyWebChromeClient extends WebChromeClient {
        private final WeakReference<MainActivity> activityReference;

        public MyWebChromeClient(MainActivity activity) {
            this.activityReference = new WeakReference<>(activity);
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            MainActivity activity = activityReference.get();
            if (activity != null) {
                activity.isFullscreen = true;
                activity.isVideoFullscreen = false;
                activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                activity.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                checkVideoFullscreen(activity, view);
            }
            if (customView != null) { callback.onCustomViewHidden(); return; }
            customView = view;
            customViewCallback = callback;
            ((FrameLayout) getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            webView.setVisibility(View.GONE);
            if (activity != null && activity.isVideoFullscreen) {
                setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        }
        
        /**
         * Searches the view tree first; if no video surface is found, it asks the page whether a
         * video is in webkit fullscreen. The answer comes back JSON-encoded, so a match is the
         * string "true".
         */
        private void checkVideoFullscreen(MainActivity activity, View view) {
            if (isVideoView(view)) {
                activity.isVideoFullscreen = true;
                setLandscapeOrientation(activity);
            } else {
                String js = "document.querySelector('video:-webkit-full-screen') !== null";
                activity.webView.evaluateJavascript(js, value -> {
                    if ("true".equals(value)) {
                        activity.isVideoFullscreen = true;
                        activity.runOnUiThread(() -> setLandscapeOrientation(activity));
                    }
                });
            }
        }
        
        // Searches the custom view tree for a video surface
        private boolean isVideoView(View view) {
            // Depth-first search of the descendants, not the view itself, for a class name that
            // contains "VideoSurface".
            if (view instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) view;
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child.getClass().getName().contains("VideoSurface")) return true;
                    if (child instanceof ViewGroup && isVideoView(child)) return true;
                }
            }
            return false;
        }

        private void setLandscapeOrientation(MainActivity activity) {
            activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        @Override
        public void onHideCustomView() {
            MainActivity activity = activityReference.get();
            if (activity != null) {
                activity.isFullscreen = false;
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : 0;
                activity.getWindow().getDecorView().setSystemUiVisibility(flag);
                activity.getWindow().setStatusBarColor(ContextCompat.getColor(activity, R.color.white));
                activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                activity.isVideoFullscreen = false;
            }
            if (customView == null) return;
            ((FrameLayout) getWindow().getDecorView()).removeView(customView);
            customView = null;
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
            webView.setVisibility(View.VISIBLE);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                callback.invoke(origin, true, false);
            } else {
                mGeoCallback = callback;
                mGeoOrigin = origin;
                locationPermissionLauncher.launch(android.Manifest.permission.ACCESS_FINE_LOCATION);
            }
        }

        @Override
        public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
            showSecureDialog("", message, null, result, null);
            return true;
        }

        @Override
        public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
            showSecureDialog("", message, null, result, null);
            return true;
        }

        @Override
        public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
            // result::confirm is passed as the callback, so OK sends the typed text to
            // JsPromptResult.confirm(String).
            showSecureDialog("", message, defaultValue, result, result::confirm);
            return true;
        }

        // Strips line breaks and limits the length of page-supplied dialog text
        private String safeText(String text, int maxLength) {
            if (text == null) return "";
            text = text.replace("", "").replace("\r", "").trim();
            // Keeps at most maxLength characters; a 600-character message keeps its first 500, and
            // null gives "".
            return text.substring(0, Math.min(text.length(), maxLength));
        }

        /**
         * If the activity is gone or going, the result is cancelled so the page's call returns.
         * Title, message and default text are capped at 50, 500 and 100 characters. Prompt dialogs
         * show only the prefilled input field; the message is set only when there is no input.
         * setCancelable(false) stops the back key and outside taps from dismissing it.
         */
        private void showSecureDialog(String title, String message, String defaultText, JsResult result, Consumer<String> callback) {
            MainActivity activity = activityReference.get();
            if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
                safeCancelResult(result);
                return;
            }
            String safeTitle = safeText(title, 50);
            String safeMessage = safeText(message, 500);
            String safeDefaultText = safeText(defaultText, 100);

            activity.runOnUiThread(() -> {
                // Checked again because the activity may have finished between posting and
                // running.
                if (activity.isFinishing() || activity.isDestroyed()) return;

                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setCancelable(false);
                builder.setTitle(TextUtils.isEmpty(safeTitle) ? "" : safeTitle);

                EditText input = null;
                if (callback != null) {
                    input = new EditText(activity);
                }
                if (input != null) {
                    input.setText(safeDefaultText);
                    builder.setView(input);
                } else {
                    builder.setMessage(safeMessage);
                }

                EditText inputFinal = input;
                DialogInterface.OnClickListener confirmListener = (dialog, which) -> {
                    if (callback != null) {
                        safeAccept(callback, inputFinal.getText().toString());
                    } else {
                        safeConfirm(result);
                    }
                };
                builder.setPositiveButton("", confirmListener);

                if (result != null) {
                    builder.setNegativeButton("", (dialog, which) -> cancelSecureDialog(result, dialog, which));
                    builder.setOnCancelListener(dialog -> cancelSecureDialogOnDismiss(result, dialog));
                }

                builder.create().show();
            });
        }

        /**
         * Calls the prompt callback only on API 24 and up; any exception it throws is swallowed.
         */
        private void safeAccept(Consumer<String> callback, String text) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) callback.accept(text);
            } catch (Exception e) {}
        }

        /**
         * Swallows exceptions, such as one from a result that has already been answered.
         */
        private void safeConfirm(JsResult result) { try { result.confirm(); } catch (Exception e) {} }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // The module's return value tells the WebView whether filePathCallback will be
            // answered.
            return uploadModule.onShowFileChooser(filePathCallback, fileChooserParams);
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // Example for video plus audio: both fields hold the request, and the camera is
            // checked or asked for. The camera result adds VIDEO_CAPTURE if granted, sees the
            // microphone still owed, and calls askWebMicrophone. The microphone result adds
            // AUDIO_CAPTURE and answers with whatever was gathered.
            List<String> requestedResources = Arrays.asList(request.getResources());
            boolean requestVideo = requestedResources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
            boolean requestAudio = requestedResources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE);

            // A request is answered once: the microphone is asked after the camera, then both are granted together
            mWebGrantedResources.clear();
            // Set before the camera step, so onWebCameraPermissionResult knows whether to go on to
            // the microphone or answer right away.
            mWebMicrophoneRequest = requestAudio ? request : null;
            if (requestVideo) {
                mWebCameraRequest = request;
                if (ContextCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) onWebCameraPermissionResult(true);
                else webCameraLauncher.launch(android.Manifest.permission.CAMERA);
            } else if (requestAudio) {
                askWebMicrophone();
            }
        }

        /**
         * Tolerates a null result; the other helpers assume a non-null one, and all of them
         * swallow exceptions.
         */
        private void safeCancelResult(JsResult result) { if (result != null) try { result.cancel(); } catch (Exception e) {} }
        private void safeCancel(JsResult result) { try { result.cancel(); } catch (Exception e) {} }
        private void cancelSecureDialog(JsResult result, DialogInterface dialog, int which) { safeCancel(result); }
        private void cancelSecureDialogOnDismiss(JsResult result, DialogInterface dialog) { safeCancel(result); }
    }

    @SuppressLint("JavascriptInterface")
    public static class JavaScriptInterface {
        private final WeakReference<MainActivity> activityRef;
        public JavaScriptInterface(MainActivity activity) { this.activityRef = new WeakReference<>(activity); }

        @JavascriptInterface 
        public void downloadBase64(String base64Data) {
            MainActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && activity.downloadModule != null) {
                activity.runOnUiThread(() -> handlePageBase64Download(activity, base64Data));
            }
        }

        static void handlePageBase64Download(MainActivity activity, String base64Data) {
            // Another site's page is heard only with a blob download that the app started
            if (activity.pendingBlobDownloads > 0) activity.pendingBlobDownloads--;
            else if (!activity.isOwnPage()) return;
            // Passed on only after the pending count or isOwnPage has allowed it; the count goes
            // down for any page that answers while it is above zero.
            activity.downloadModule.handleBase64Download(base64Data);
        }

        @JavascriptInterface 
        public void onImageLongPress(String imageUrl) {
            MainActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed() && activity.imageProcessingModule != null) {
                activity.runOnUiThread(() -> activity.imageProcessingModule.showImageOptions(imageUrl));
            }
        }

        @JavascriptInterface 
        public void retryLoad() {
            MainActivity activity = activityRef.get();
            if (activity != null && !activity.isFinishing() && !activity.isDestroyed()) {
                activity.runOnUiThread(() -> {
                    if (!TextUtils.isEmpty(activity.mBaseUrl)) {
                        activity.webView.loadUrl(activity.mBaseUrl);
                    } else {
                        activity.webView.loadUrl("file:///android_asset/error_page.html");
                    }
                });
            }
        }
    }

    /**
     * Granted: the image module runs its queued work. Denied: a toast is shown and the queue is
     * cleared.
     */
    void onImagePermissionResult(Boolean granted) {
        if (granted) {
            if (imageProcessingModule != null) {
                imageProcessingModule.processPendingTasks();
            }
        } else {
            showToast("");
            if (imageProcessingModule != null) imageProcessingModule.clearPendingState();
        }
    }

    @Override
    public void requestStoragePermission() {
        storagePermissionLauncher.launch(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    void onGeolocationPermissionResult(Boolean granted) {
        // Answers the held geolocation prompt with the user's choice; with no held prompt, the
        // result is ignored.
        if (mGeoCallback != null) {
            mGeoCallback.invoke(mGeoOrigin, granted, false);
            if (!granted) showToast("");
        }
    }

    void onWebCameraPermissionResult(Boolean granted) {
        // Adds VIDEO_CAPTURE if granted, then either goes on to the microphone or answers now. The
        // field is cleared afterwards so a late result does nothing.
        if (mWebCameraRequest != null) {
            if (granted) mWebGrantedResources.add(PermissionRequest.RESOURCE_VIDEO_CAPTURE);
            if (mWebMicrophoneRequest != null) askWebMicrophone();
            else answerWebRequest(mWebCameraRequest);
            mWebCameraRequest = null;
        }
    }

    private void askWebMicrophone() {
        // Skips the dialog when RECORD_AUDIO is already held and goes straight to the result
        // handler.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) onWebMicrophonePermissionResult(true);
        else webMicrophoneLauncher.launch(android.Manifest.permission.RECORD_AUDIO);
    }

    void onWebMicrophonePermissionResult(Boolean granted) {
        // Always the last step of a page request that includes audio, so it answers whatever has
        // been gathered.
        if (mWebMicrophoneRequest != null) {
            if (granted) mWebGrantedResources.add(PermissionRequest.RESOURCE_AUDIO_CAPTURE);
            answerWebRequest(mWebMicrophoneRequest);
            mWebMicrophoneRequest = null;
        }
    }

    private void answerWebRequest(PermissionRequest request) {
        // Grants exactly the gathered list, or denies when it is empty. Example: camera denied and
        // microphone granted gives a grant of AUDIO_CAPTURE only.
        if (mWebGrantedResources.isEmpty()) request.deny();
        else request.grant(mWebGrantedResources.toArray(new String[0]));
    }

    private void setupFloatingButton() {
        // The module instance is not kept; only its setup call is made here.
        new FloatingButtonModule(this, fab, webView).setupFloatingButton();
    }

    private void setupBackPressHandler() {
        // Back walks the WebView history first; only when there is no history left does it ask
        // whether to exit.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView != null && webView.canGoBack()) {
                    webView.goBack();
                } else {
                    showExitConfirmation();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    private void showExitConfirmation() {
        // The negative button has no listener, so it just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("");
        builder.setMessage("确定要退出应用吗？");
        builder.setPositiveButton("", this::onExitConfirmed);
        builder.setNegativeButton("", null);
        builder.create().show();
    }

    void onExitConfirmed(DialogInterface dialog, int which) {
        // Ends the activity and removes its task from the recent-apps list.
        finishAndRemoveTask(); 
    }

    private void checkNetworkBeforeLoad() {
        // Checked once at startup; an offline start shows the error page.
        if (isNetworkAvailable()) loadMainUrl();
        else showErrorPage();
    }

    private void loadMainUrl() {
        if (!TextUtils.isEmpty(mBaseUrl)) {
            webView.loadUrl(mBaseUrl);
        } else {
            webView.loadUrl("file:///android_asset/error_page.html");
        }
    }

    private void showToast(String message) {
        Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onDestroy() {
        if (isDestroyed) return;
        isDestroyed = true;
        try {
            if (mainHandler != null) {
                 mainHandler.removeCallbacksAndMessages(null);
                 splashTimeoutTask = null;
                 mainHandler = null;
            }
            
            if (imageProcessingModule != null) {
                 imageProcessingModule.clearPendingState();
                 imageProcessingModule = null;
            }
            
            if (isFullscreen) {
                 exitFullscreenSafely();
            }

            if (downloadModule != null) { downloadModule.cleanup(); downloadModule = null; }
            if (uploadModule != null) { uploadModule.cleanup(); uploadModule = null; }
            if (swipeRefreshLayout != null) {
                 swipeRefreshLayout.setOnRefreshListener(null);
                 swipeRefreshLayout = null;
            }
            
            cleanupWebViewSafely();

            mGeoCallback = null;
            mWebCameraRequest = null;
            mWebMicrophoneRequest = null;
            fab = null;
        } catch (Exception e) {
        } finally {
            super.onDestroy();
        }
    }

    private void exitFullscreenSafely() {
        // Detaches the custom view, notifies its callback and restores the window flags and
        // WebView visibility; each step is skipped if already undone, and errors are ignored.
        try {
            if (customView != null) {
                ((FrameLayout) getWindow().getDecorView()).removeView(customView);
                customView = null;
            }
            if (customViewCallback != null) {
                customViewCallback.onCustomViewHidden();
                customViewCallback = null;
            }
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            isFullscreen = false;
            isVideoFullscreen = false;
            if (webView != null) {
                 webView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
        }
    }

    private void cleanupWebViewSafely() {
        // Default clients replace the custom ones so later callbacks no longer reach this
        // activity, and the bridge is removed before the blank page loads. The view is detached
        // from its parent before destroy(); if any step throws, destroy() is still tried once.
        if (webView == null) return;
        try {
            webView.stopLoading();
            webView.clearHistory();
            webView.clearCache(true);
            webView.setWebViewClient(new WebViewClient());
            webView.setWebChromeClient(new WebChromeClient());
            webView.removeJavascriptInterface("Android");
            webView.loadUrl("about:blank");
            if (webView.getParent() instanceof ViewGroup) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            webView.destroy();
            webView = null;
        } catch (Exception e) {
            if (webView != null) {
                try { webView.destroy(); } catch (Exception ignored) {}
                webView = null;
            }
        }
    }

    private void reloadWebView() {
        // Target of the pull-to-refresh gesture; it reloads the current page, including the error
        // page.
        if (webView != null) webView.reload();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Forwards the activity lifecycle so the WebView can pause and resume its own processing.
        if (webView != null) webView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (webView != null) webView.onPause();
    }

    private boolean handleWebViewLongPress(View v) {
        // Returns false for anything but an image or an image link, so the normal long press goes
        // on; for images, the URL from the hit test goes to the image module and the press is
        // consumed.
        WebView.HitTestResult result = webView.getHitTestResult();
        if (result.getType() != WebView.HitTestResult.IMAGE_TYPE &&
                result.getType() != WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE) {
            return false;
        }
        String imageUrl = result.getExtra();
        imageProcessingModule.showImageOptions(imageUrl);
        return true;
    }
}
