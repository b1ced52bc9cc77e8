/*
 * Saves files that the page asks to download into the public Downloads folder and reports each
 * outcome with a toast. URLs go through startDownload. Before Q it may first park the URL in
 * pendingDownloadUrl and ask for write permission, and on a grant the parked URL is retried
 * through the main handler. Fetching and saving run on one background thread, so downloads run one
 * at a time in arrival order. Data URLs from page script arrive through handleBase64Download and
 * are decoded and saved on the caller's thread. Both paths end in saveToDownloads.
 */
package com.fenrofen.app;

import android.Manifest;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 下载模块 - 把网页中的下载保存到公共下载目录
 */
public class DownloadModule {
    /**
     * A single worker thread, so a second download waits until the first has been fully read and
     * saved.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Carries work back to the main thread after a background download.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private final AppCompatActivity activity;
    private final ActivityResultLauncher<String> storagePermissionLauncher;
    /**
     * Holds only one URL, so a second request made before the permission answer arrives replaces
     * the first.
     */
    private String pendingDownloadUrl;

    @SuppressWarnings("unchecked")
    public DownloadModule(AppCompatActivity activity) {
        this.activity = activity;
        // registerForActivityResult must be called before the activity reaches STARTED.
        storagePermissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), new ResultCallback(2, this));
    }

    public void startDownload(String url) {
        // From Android Q, MediaStore.Downloads needs no storage permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && ContextCompat.checkSelfPermission(activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            pendingDownloadUrl = url;
            storagePermissionLauncher.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            return;
        }
        // Permission is settled by this point, so the URL goes straight to the background thread.
        executor.execute(new DownloadTask(this, url, 0));
    }

    static void handleDownloadTask(DownloadModule module, String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.connect();

            // Any status other than 200, such as a 404 for a path the server does not know, ends
            // with the failure toast and nothing is written.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                module.showToast("下载失败");
                return;
            }

            String mimeType = connection.getContentType();
            // The name comes from the Content-Disposition header when present. For example,
            // attachment; filename="report.txt" yields report.txt; otherwise the name is taken
            // from the URL and the MIME type.
            String fileName = URLUtil.guessFileName(url,
                    connection.getHeaderField("Content-Disposition"), mimeType);
            try (InputStream inputStream = connection.getInputStream()) {
                // The whole body is read into memory before saving, so a file must fit in the
                // heap.
                module.saveToDownloads(inputStream.readAllBytes(), fileName, mimeType);
            }
            // This runs on the executor thread, so the success step is posted back to the main
            // thread.
            module.mainHandler.post(new DownloadTask(module, fileName, 1));
        } catch (IOException e) {
            module.showToast("下载失败");
        }
    }

    static void handleDownloadFollowUp(DownloadModule module, String fileName) {
        module.showToast("已保存到下载目录：" + fileName);
    }

    static void onStoragePermissionResult(DownloadModule module, Boolean granted) {
        if (granted) {
            // On a grant the parked URL is retried on the main thread; startDownload then finds
            // the permission granted and hands the URL to the executor.
            module.mainHandler.post(new ModuleTask(0, module));
        } else {
            module.showToast("存储权限被拒绝");
            // Denial drops the parked URL so that a later grant cannot restart it.
            module.pendingDownloadUrl = null;
        }
    }

    static void handlePendingDownload(DownloadModule module) {
        String url = module.pendingDownloadUrl;
        // Cleared before retrying so the URL is used once; startDownload may park it again if
        // permission is still missing.
        module.pendingDownloadUrl = null;
        if (url != null) {
            module.startDownload(url);
        }
    }

    /** Takes what handleBlobDownload's script sends: a data:<mime>;base64,<payload> URL, or error:<message>. */
    public void handleBase64Download(String data) {
        if (data.startsWith("error:")) {
            showToast("下载失败");
            return;
        }
        try {
            // For data:text/plain;base64,... the MIME type is text/plain, the text between the
            // five-character prefix and the first semicolon. A string with no semicolon throws
            // here and ends in the failure toast.
            String mimeType = data.substring("data:".length(), data.indexOf(';'));
            // Everything after the first comma is the Base64 payload.
            byte[] bytes = Base64.decode(data.substring(data.indexOf(',') + 1), Base64.DEFAULT);
            String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
            // For text/plain the extension map gives txt, so the name is download_<current
            // millis>.txt; an unknown type gives a name with no extension.
            String fileName = "download_" + System.currentTimeMillis()
                    + (extension != null ? "." + extension : "");
            saveToDownloads(bytes, fileName, mimeType);
            handleDownloadFollowUp(this, fileName);
        } catch (Exception e) {
            showToast("下载失败");
        }
    }

    private void saveToDownloads(byte[] bytes, String fileName, String mimeType) throws IOException {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS);

            // From Q the file goes through MediaStore into the Download folder, which needs no
            // storage permission.
            Uri uri = activity.getContentResolver().insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("MediaStore insert failed: " + fileName);
            }
            // The row is created first, and its content is then written through the returned URI.
            try (OutputStream os = activity.getContentResolver().openOutputStream(uri)) {
                os.write(bytes);
            }
        } else {
            // Before Q the file is written straight into the public folder, which needs the write
            // permission that startDownload requested.
            File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            if (!downloadsDir.exists() && !downloadsDir.mkdirs()) {
                throw new IOException("Cannot create " + downloadsDir);
            }
            try (FileOutputStream fos = new FileOutputStream(new File(downloadsDir, fileName))) {
                fos.write(bytes);
            }
        }
    }

    private void showToast(String message) {
        // Posted to the UI thread so this can be called from the executor thread.
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }

    public void cleanup() {
        // Interrupts any running download and drops queued ones; posted follow-ups are removed on
        // the next line.
        executor.shutdownNow();
        mainHandler.removeCallbacksAndMessages(null);
        pendingDownloadUrl = null;
    }
}
