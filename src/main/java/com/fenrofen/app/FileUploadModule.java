/*
 * Connects a WebView's file-chooser request to Android's system pickers and answers the WebView's
 * callback exactly once. onShowFileChooser stores the pending callback and picker params, then
 * either opens the picker straight away or requests upload permissions and arms a 15-second
 * timeout. The permission result, the picker result, the timeout and cleanup all reach
 * resetUploadState, which clears the shared fields. The constructor registers the result
 * launchers, so it has to run before the activity reaches STARTED, which the androidx result API
 * requires. All callbacks run on the main thread.
 */
package com.fenrofen.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import util.PermissionUtils;

/**
 * 文件上传模块 - 处理文件选择和上传
 */
public class FileUploadModule {
    private static final String TAG = "FileUploadModule";
    /**
     * Fallback in milliseconds: if the permission dialog has not answered within this time, the
     * WebView callback gets null.
     */
    private static final long UPLOAD_TIMEOUT_MS = 15000;

    private final AppCompatActivity activity;
    private ActivityResultLauncher<Intent> fileChooserLauncher;
    private ActivityResultLauncher<String[]> permissionLauncher;

    /**
     * Pending WebView callback; non-null means a request is still unanswered. It is cleared before
     * or right after each answer so that no path answers twice.
     */
    private ValueCallback<Uri[]> uploadMessages;
    /**
     * Camera output target. It is used as the result only when the picker returns RESULT_OK
     * without any data.
     */
    private Uri cameraPhotoUri;
    private WebChromeClient.FileChooserParams fileChooserParams;

    /**
     * Bound to the main looper, so the timeout runs on the same thread as the result callbacks and
     * shares their fields without locking.
     */
    private Handler uploadTimeoutHandler;
    private Runnable uploadTimeoutRunnable;

    public FileUploadModule(AppCompatActivity activity) {
        this.activity = activity;
        initActivityResultLaunchers();
        initTimeoutHandler();
    }

    private void initActivityResultLaunchers() {
        fileChooserLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> handleFileChooserResult(result.getResultCode(), result.getData())
        );

        permissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestMultiplePermissions(),
                this::handlePermissionResult
        );
    }

    private void initTimeoutHandler() {
        uploadTimeoutHandler = new Handler(Looper.getMainLooper());
        uploadTimeoutRunnable = () -> invokeTimeout(this);
    }

    /**
     * Answers the pending callback with null, as a cancel, then clears state; it does nothing if
     * the callback was already answered.
     */
    static void invokeTimeout(FileUploadModule module) {
        if (module.uploadMessages != null) {
            module.uploadMessages.onReceiveValue(null);
            module.resetUploadState();
        }
    }

    /**
     * Static forwarders that pass an ActivityResult or a permission map on to the instance's
     * private handlers.
     */
    static void invokeFileChooserResult(FileUploadModule module, ActivityResult activityResult) {
        module.handleFileChooserResult(activityResult.getResultCode(), activityResult.getData());
    }

    static void invokePermissionResult(FileUploadModule module, Map<String, Boolean> permissions) {
        module.handlePermissionResult(permissions);
    }

    public boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback,
                                      WebChromeClient.FileChooserParams fileChooserParams) {
        // A new request replaces any unanswered one, which first gets null, so the WebView is not
        // left waiting.
        if (uploadMessages != null) {
            uploadMessages.onReceiveValue(null);
            resetUploadState();
        }

        uploadMessages = filePathCallback;
        this.fileChooserParams = fileChooserParams;

        // checkPermissions also launches the permission request when it returns false, so the
        // timeout below covers that pending dialog.
        if (checkPermissions()) {
            openFileChooser();
        } else {
            uploadTimeoutHandler.postDelayed(uploadTimeoutRunnable, UPLOAD_TIMEOUT_MS);
        }

        // Returning true tells the WebView this object now owns the callback and will invoke it.
        return true;
    }

    private boolean checkPermissions() {
        // Below API 23 permissions are granted at install, so no runtime check is made there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                PermissionUtils.checkUploadPermissions(activity) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions();
            return false;
        }

        return true;
    }

    private void requestPermissions() {
        permissionLauncher.launch(PermissionUtils.uploadPermissions());
    }

    private void openFileChooser() {
        // Permissions are settled by this point, so the timeout must not cancel the picker the
        // user is about to see.
        uploadTimeoutHandler.removeCallbacks(uploadTimeoutRunnable);

        try {
            Intent cameraIntent = createCameraIntent();

            Intent contentIntent = new Intent(Intent.ACTION_GET_CONTENT);
            contentIntent.addCategory(Intent.CATEGORY_OPENABLE);
            contentIntent.setType("*/*");

            Intent chooserIntent = Intent.createChooser(contentIntent, "选择文件");
            if (cameraIntent != null) {
                // The camera capture is offered next to the document picker, but only if a camera
                // intent could be built.
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent});
            }

            fileChooserLauncher.launch(chooserIntent);
        } catch (Exception e) {
            showToast("无法打开文件选择器");
            uploadTimeoutHandler.removeCallbacks(uploadTimeoutRunnable);
            resetUploadState();
        }
    }

    @SuppressLint("QueryPermissionsNeeded")
    private Intent createCameraIntent() {
        try {
            boolean isVideo = false;
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            if (acceptTypes != null) {
                for (String type : acceptTypes) {
                    if (type != null && type.startsWith("video/")) {
                        isVideo = true;
                        break;
                    }
                }
            }

            Intent intent = isVideo
                    ? new Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                    : new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // The file and URI are created only when some app can handle the capture. The
            // authority must match a declared FileProvider, or getUriForFile throws and the catch
            // returns null.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                File mediaFile = isVideo ? createVideoFile() : createImageFile();
                cameraPhotoUri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".provider", mediaFile);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraPhotoUri);

                if (isVideo) {
                    // Quality 1 asks for high quality, and the limit is in seconds.
                    intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                    intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, 60);
                }

                return intent;
            }
        } catch (Exception e) {
            showToast("创建相机Intent失败");
        }
        return null;
    }

    private File createImageFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // createTempFile inserts random characters before the suffix, so two captures within the
        // same second still get distinct files.
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    private File createVideoFile() throws IOException {
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
        String videoFileName = "VIDEO_" + timeStamp + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_MOVIES);
        return File.createTempFile(videoFileName, ".mp4", storageDir);
    }

    private void handleFileChooserResult(int resultCode, Intent data) {
        // The callback is taken and the field cleared before answering, so a late timeout or a
        // second result finds nothing to answer.
        ValueCallback<Uri[]> callback = uploadMessages;
        if (callback == null) return;

        Uri[] results = null;
        uploadMessages = null;
        uploadTimeoutHandler.removeCallbacks(uploadTimeoutRunnable);

        if (resultCode == Activity.RESULT_OK) {
            // A camera that writes to EXTRA_OUTPUT usually returns no URI, so an empty OK result
            // falls back to the prepared camera file.
            if (data == null || (data.getData() == null && data.getClipData() == null)) {
                if (cameraPhotoUri != null) {
                    try {
                        results = new Uri[]{cameraPhotoUri};
                    } catch (Exception e) {
                        showToast("无法访问相机文件");
                    }
                } else {
                    showToast("未选择文件");
                }
            } else {
                // ClipData is checked first because multi-select returns it; for example, three
                // chosen files give a 3-element array. Any non-OK result leaves results null,
                // which the WebView reads as a cancel.
                if (data.getClipData() != null) {
                    ClipData clipData = data.getClipData();
                    results = new Uri[clipData.getItemCount()];
                    for (int i = 0; i < clipData.getItemCount(); i++) {
                        results[i] = clipData.getItemAt(i).getUri();
                    }
                } else if (data.getData() != null) {
                    results = new Uri[]{data.getData()};
                }
            }
        }

        // A failure inside the WebView callback is swallowed so the reset below still runs.
        try {
            callback.onReceiveValue(results);
        } catch (Exception e) {
            // 忽略回调异常
        }

        resetUploadState();
    }

    private void handlePermissionResult(Map<String, Boolean> permissions) {
        uploadTimeoutHandler.removeCallbacks(uploadTimeoutRunnable);

        boolean allGranted = true;
        // Every entry must be true; an empty map counts as all granted.
        for (Boolean granted : permissions.values()) {
            if (!granted) {
                allGranted = false;
                break;
            }
        }

        if (allGranted) {
            // The timeout may already have answered the request, so the picker opens only if a
            // callback is still pending.
            if (uploadMessages != null) {
                openFileChooser();
            }
        } else {
            showToast("权限被拒绝");
            // A denial answers the pending callback with null, as a cancel.
            if (uploadMessages != null) {
                uploadMessages.onReceiveValue(null);
            }
            resetUploadState();
        }
    }

    private void resetUploadState() {
        // The null checks matter because cleanup sets these fields to null.
        if (uploadTimeoutHandler != null && uploadTimeoutRunnable != null) {
            uploadTimeoutHandler.removeCallbacks(uploadTimeoutRunnable);
        }
        uploadMessages = null;
        cameraPhotoUri = null;
        fileChooserParams = null;
    }

    private void showToast(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Drops all queued timeout messages and the launcher references; after this, no new request
     * can be started.
     */
    public void cleanup() {
        resetUploadState();
        if (uploadTimeoutHandler != null) {
            uploadTimeoutHandler.removeCallbacksAndMessages(null);
            uploadTimeoutHandler = null;
        }
        uploadTimeoutRunnable = null;
        fileChooserLauncher = null;
        permissionLauncher = null;
    }
}
