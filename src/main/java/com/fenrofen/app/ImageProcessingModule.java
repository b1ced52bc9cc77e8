/*
 * Saves web images to the device gallery and reads QR codes from them, for image URLs that are
 * either network addresses or inline data:image URIs. showImageOptions offers both actions in a
 * dialog. Network fetches and QR decoding run on a single background executor, and results, toasts
 * and dialogs are sent back to the main looper through ImageTask. Saving uses MediaStore on
 * Android 10 and later and direct file writes on older versions. On those older versions a missing
 * storage permission parks the bitmap in shared pending fields until processPendingTasks runs.
 */
package com.fenrofen.app;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageProcessingModule {
    /**
     * One worker thread, so URL downloads and QR scans queue up and run one at a time in
     * submission order, off the UI thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Implemented by the host so the module can ask for WRITE_EXTERNAL_STORAGE before Android 10;
     * processPendingTasks is the method that retries the parked save.
     */
    public interface PermissionRequestCallback {
        void requestStoragePermission();
    }

    private final Context context;
    private PermissionRequestCallback permissionRequestCallback;
    /**
     * Bitmap waiting for storage permission; it has meaning only while isPendingSave is true.
     */
    private Bitmap pendingBitmap;
    private boolean isPendingSave;

    public ImageProcessingModule(Context context) {
        this.context = context;
    }

    /**
     * Main-thread entry for ImageTask selector 0, which recognizeQRCodeTask posts with the decoded
     * text or null.
     */
    void forwardQRCodeResult(String result) {
        showQRCodeResult(result);
    }

    /**
     * Runs on the executor via ImageTask selector 1. A null decode result is still posted and
     * becomes a not-found toast, while a null bitmap gets its toast straight from here.
     */
    void recognizeQRCodeTask(String imageUrl) {
        try {
            Bitmap bitmap = getBitmapFromUrl(imageUrl);
            if (bitmap != null) {
                String qrResult = decodeQRCode(bitmap);
                // 回到主线程显示结果
                new Handler(Looper.getMainLooper()).post(new ImageTask(this, qrResult, 0));
            } else {
                showToast("\u672a\u8bc6\u522b\u5230\u4e8c\u7ef4\u7801");
            }
        } catch (Exception e) {
            showToast("");
        }
    }

    /**
     * Runs on the executor via ImageTask selector 5. Only an HTTP 200 response is accepted, so any
     * other status, such as 404, ends with a toast and cleared pending state before any body is
     * read.
     */
    void saveImageFromUrlTask(String imageUrl) {
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                showToast("\u4e0b\u8f7d\u56fe\u7247\u5931\u8d25");
                clearPendingState();
                return;
            }

            try (InputStream inputStream = connection.getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
                if (bitmap != null) {
                    // The bitmap is saved on this background thread; saveImageToGallery's toasts
                    // reach the UI through showToast's thread check.
                    saveImageToGallery(bitmap);
                } else {
                    showToast("");
                    clearPendingState();
                }
            }
        } catch (Exception e) {
            showToast("" + e.getMessage());
            clearPendingState();
        }
    }

    /**
     * Data URIs are decoded in memory with no network access. For other URLs an error status makes
     * getInputStream throw, which the caller catches, and decodeStream returns null when the bytes
     * are not an image.
     */
    private Bitmap getBitmapFromUrl(String imageUrl) throws IOException {
        if (imageUrl.startsWith("data:image")) {
            return decodeBase64Image(imageUrl);
        }

        URL url = new URL(imageUrl);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.connect();

        try (InputStream inputStream = connection.getInputStream()) {
            return BitmapFactory.decodeStream(inputStream);
        }
    }

    private Bitmap decodeBase64Image(String base64Data) {
        // Only the text after the first comma is kept as the Base64 payload, so for
        // "data:image/png;base64,<payload>" the header in parts[0] is dropped; a URI with no comma
        // yields null.
        String[] parts = base64Data.split(",");
        if (parts.length < 2) return null;

        byte[] decodedBytes = Base64.decode(parts[1], Base64.DEFAULT);
        return BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
    }

    private String decodeQRCode(Bitmap bitmap) {
        try {
            // One ARGB int per pixel, read row by row with a stride equal to the width, so a
            // 200×100 bitmap fills a 20,000-element array.
            int[] intArray = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(intArray, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());

            RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), intArray);
            BinaryBitmap binaryBitmap = new BinaryBitmap(new HybridBinarizer(source));

            try {
                // MultiFormatReader tries each barcode format it supports; NotFoundException means
                // no code was found and becomes null, which the caller shows as a not-found
                // message.
                MultiFormatReader reader = new MultiFormatReader();
                Result decodeResult = reader.decode(binaryBitmap);
                return decodeResult.getText();
            } catch (NotFoundException e) {
                return null;
            }
        } catch (Resources.NotFoundException e) {
            return null;
        }

    }

    /**
     * which is the tapped row index, and showImageOptions builds its rows in the same order as
     * options, so row 0 runs the save task and row 1 the QR task.
     */
    static void runSelectedOption(ArrayList<Pair<String, Runnable>> options, DialogInterface dialog,int which) {
        options.get(which).second.run();
    }

    void saveImageTask(String imageUrl) {
        saveImage(imageUrl);
    }

    void recognizeQRCodeFrom(String imageUrl) {
        recognizeQRCode(imageUrl);
    }

    /**
     * Data URIs are decoded and saved at once on the calling thread; other URLs go onto the
     * executor because they need a network fetch.
     */
    private void saveImage(String imageUrl) {
        if (imageUrl.startsWith("data:image")) {
            saveBase64Image(imageUrl);
        } else {
            saveImageFromUrl(imageUrl);
        }
    }

    private void copyToClipboard(String text) {
        ClipboardManager clipboard = (ClipboardManager)
                context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("", text));
        showToast("\u5df2\u590d\u5236\u5230\u526a\u8d34\u677f");
    }

    /**
     * Shaped like a dialog click handler so a button can trigger the copy; the dialog and button
     * index are ignored.
     */
    void copyResultFromDialog(String text, DialogInterface dialog, int which) {
        copyToClipboard(text);
    }

    private void recognizeQRCode(String imageUrl) {
        executor.execute(new ImageTask(this, imageUrl, 1));
    }

    /**
     * Errors do not escape: a Base64 or decode exception is caught and reported, and a null bitmap
     * is handled by saveImageToGallery, which clears pending state.
     */
    private void saveBase64Image(String base64Data) {
        try {
            String[] parts = base64Data.split(",");
            if (parts.length < 2) return;

            byte[] decodedBytes = Base64.decode(parts[1], Base64.DEFAULT);
            Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            saveImageToGallery(bitmap);
        } catch (Exception e) {
            showToast("" + e.getMessage());
            clearPendingState();
        }
    }

    /**
     * Must run on the main thread; showToast posts it there through ImageTask selector 2 when
     * called from the executor.
     */
    void showToastOnMain(String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    private void saveImageFromUrl(String imageUrl) {
        executor.execute(new ImageTask(this, imageUrl, 5));
    }

    /**
     * Android 10 (API 29, Q) and later insert through MediaStore, which needs no storage
     * permission for the app's own inserts; older versions need WRITE_EXTERNAL_STORAGE.
     */
    private void saveImageToGallery(Bitmap bitmap) {
        if (bitmap == null) {
            clearPendingState();
            return;
        }

        try {
            String fileName = "IMG_" +
                    new SimpleDateFormat("", Locale.getDefault())
                            .format(new Date()) + ".jpg";

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                saveUsingMediaStore(bitmap, fileName);
            } else {
                if (hasStoragePermission()) {
                    saveToExternalStorage(bitmap, fileName);
                } else {
                    // Without the permission the bitmap is parked so processPendingTasks can retry
                    // later. With no callback set there is no way to ask, so the parked state is
                    // dropped.
                    pendingBitmap = bitmap;
                    isPendingSave = true;
                    if (permissionRequestCallback != null) {
                        permissionRequestCallback.requestStoragePermission();
                        showToast("");
                    } else {
                        showToast("");
                        clearPendingState();
                    }
                }
            }
        } catch (Exception e) {
            showToast("" + e.getMessage());
            clearPendingState();
        }
    }

    private boolean hasStoragePermission() {
        return ContextCompat.checkSelfPermission(context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    private void saveToExternalStorage(Bitmap bitmap, String fileName) {
        // Public Pictures directory on shared storage; it is created if absent, and a failed
        // mkdirs stops the save.
        File picturesDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);

        if (!picturesDir.exists()) {
            if (!picturesDir.mkdirs()) {
                showToast("\u65e0\u6cd5\u521b\u5efa\u76ee\u5f55");
                clearPendingState();
                return;
            }
        }

        File imageFile = new File(picturesDir, fileName);

        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            byte[] bytes = bitmapToBytes(bitmap);
            fos.write(bytes);

            // The media-scanner broadcast makes the new file appear in gallery apps without
            // waiting for a rescan.
            context.sendBroadcast(new Intent(
                    Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(imageFile)));

            showToast("\u56fe\u7247\u5df2\u4fdd\u5b58\u5230\u76f8\u518c");
        } catch (IOException e) {
            showToast("" + e.getMessage());
        }
        // Reached after success and after an IOException alike, so once a write has been tried the
        // parked bitmap is not retried.
        clearPendingState();
    }

    private void saveUsingMediaStore(Bitmap bitmap, String fileName) {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // RELATIVE_PATH puts the item under Pictures; the insert returns null when the provider
        // refuses the row.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);

        Uri uri = context.getContentResolver().insert(
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                values);

        if (uri == null) {
            showToast("\u65e0\u6cd5\u4fdd\u5b58\u56fe\u7247");
            clearPendingState();
            return;
        }

        try (OutputStream os = context.getContentResolver().openOutputStream(uri)) {
            // A null stream skips the write and the success toast, but still falls through to
            // clearing the pending state.
            if (os != null) {
                os.write(bitmapToBytes(bitmap));
                showToast("\u56fe\u7247\u5df2\u4fdd\u5b58\u5230\u76f8\u518c");
            }
        } catch (IOException e) {
            showToast("" + e.getMessage());
        }
        clearPendingState();
    }

    /**
     * Always JPEG at quality 100, whatever the source format, matching the .jpg name and the
     * image/jpeg MIME type; JPEG carries no alpha channel.
     */
    private byte[] bitmapToBytes(Bitmap bitmap) {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
        return bos.toByteArray();
    }

    /**
     * A null result means decoding found nothing; otherwise the text goes into a dialog whose
     * positive button copies it.
     */
    private void showQRCodeResult(String result) {
        if (result == null) {
            showToast("\u672a\u53d1\u73b0\u4e8c\u7ef4\u7801");
            return;
        }

        new AlertDialog.Builder(context)
                .setTitle("")
                .setMessage(result)
                .setPositiveButton("", new DialogTextListener(this, 1, result))
                .setNegativeButton("", null)
                .show();
    }


    /**
     * Toasts must be shown from the main looper, so calls from the executor are reposted there as
     * ImageTask selector 2.
     */
    private void showToast(String message) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
        } else {
            new Handler(Looper.getMainLooper()).post(new ImageTask(this, message, 2));
        }
    }

    /**
     * URL chosen in the last options dialog; it is cleared together with the rest of the pending
     * state.
     */
    private String pendingImageUrl;

    public void clearPendingState() {
        pendingImageUrl = null;
        pendingBitmap = null;
        isPendingSave = false;
    }

    /**
     * A parked bitmap takes priority over a pending URL. saveImage either saves a data URI at once
     * or queues a task that holds its own reference to the string, so clearing pendingImageUrl
     * right afterwards does not cancel that save.
     */
    public void processPendingTasks() {
        if (isPendingSave && pendingBitmap != null) {
            saveImageToGallery(pendingBitmap);
            clearPendingState();
        } else if (pendingImageUrl != null) {
            saveImage(pendingImageUrl);
            clearPendingState();
        }
    }

    public void setPermissionRequestCallback(PermissionRequestCallback callback) {
        this.permissionRequestCallback = callback;
    }

    /**
     * pendingImageUrl is set before the dialog opens so processPendingTasks can still save it
     * later if nothing clears it first.
     */
    public void showImageOptions(String imageUrl) {
        pendingImageUrl = imageUrl;
        ArrayList<Pair<String, Runnable>> options = new ArrayList<>();
        options.add(new Pair<>("", new ImageTask(this, imageUrl,3)));
        options.add(new Pair<>("", new ImageTask(this, imageUrl,4)));

        // Row labels come from the pairs' first values, which keeps each row index equal to its
        // list index for runSelectedOption.
        CharSequence[] items = new CharSequence[options.size()];
        for (int i = 0; i < options.size(); i++) {
            items[i] = options.get(i).first;
        }

        new AlertDialog.Builder(context)
                .setTitle("")
                .setItems(items, new OptionClickListener(0,options))
                .show();
    }

    /**
     * ZXing input built from Android ARGB pixels: each pixel becomes one grayscale byte, stored
     * row-major at index y*width+x.
     */
    public static class RGBLuminanceSource extends LuminanceSource {
        private final byte[] luminances;
        private final int width;

        public RGBLuminanceSource(int width, int height, int[] pixels) {
            super(width, height);
            this.width = width;
            luminances = new byte[width * height];

            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int pixel = pixels[y * width + x];
                    int r = (pixel >> 16) & 0xff;
                    int g = (pixel >> 8) & 0xff;
                    int b = pixel & 0xff;
                    // A plain average of R, G and B, with alpha ignored: 0xFF336699 gives
                    // (51+102+153)/3 = 102. Values above 127 wrap to negative bytes, which ZXing
                    // reads back as unsigned.
                    luminances[y * width + x] = (byte)((r + g + b) / 3);
                }
            }
        }

        @Override
        public byte[] getRow(int y, byte[] row) {
            // Reuses the caller's buffer when it holds at least width bytes and allocates one
            // otherwise; either way, width bytes are copied from offset y*width.
            if (row == null || row.length < width) {
                row = new byte[width];
            }
            System.arraycopy(luminances, y * width, row, 0, width);
            return row;
        }

        @Override
        public byte[] getMatrix() {
            // Returns the internal array itself, not a copy, so any change a caller makes also
            // changes this source.
            return luminances;
        }
    }
}
