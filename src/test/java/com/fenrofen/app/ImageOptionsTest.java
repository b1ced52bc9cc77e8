/*
 * Tests the long-press image menu. A long press on an image offers two options, saving it to the
 * gallery or reading a QR code. The tests check the saved JPEG, the not-found toast and the
 * clipboard copy of a decoded code. Images reach the app as PNG data URLs through the page bridge,
 * as the injected script would send them.
 */
package com.fenrofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.WebView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;

public class ImageOptionsTest extends AppTestBase {

    static String pngDataUrl(Bitmap bitmap) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG ignores the quality argument, so the pixels reach the app unchanged.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        // NO_WRAP keeps line breaks out of the data URL.
        return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
    }

    private void longPressInPage(String imageUrl) {
        new MainActivity.JavaScriptInterface(activity).onImageLongPress(imageUrl);
        idle();
    }

    @Test
    public void aLongPressOnAnImageOffersItsOptions() {
        shadowOf(webView).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.UNKNOWN_TYPE, null));
        // A press on something other than an image is not handled and shows no menu.
        assertFalse(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        shadowOf(webView).setHitTestResult(
                ShadowWebView.createHitTestResult(WebView.HitTestResult.IMAGE_TYPE, "https://example.org/a.png"));
        assertTrue(shadowOf(webView).getOnLongClickListener().onLongClick(webView));
        // An image hit is handled and offers exactly two options; the tests use 0 to save and 1 to
        // scan.
        assertEquals(2, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems().length);
    }

    @Test
    public void aPictureWithoutACodeSaysSo() throws Exception {
        Bitmap blank = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        longPressInPage(pngDataUrl(blank));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        // Scanning finishes off the main thread, so the test waits for the toast.
        assertEquals("未发现二维码", waitForToast());
    }

    @Test
    public void savesAPictureToTheGallery() {
        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        ShadowContentResolver resolver = shadowOf(activity.getContentResolver());
        // The tests expect the gallery insert to get row 1, so the written image bytes collect in
        // saved.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), saved);
        Bitmap red = Bitmap.createBitmap(32, 24, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        longPressInPage(pngDataUrl(red));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);

        assertEquals("图片已保存到相册", ShadowToast.getTextOfLatestToast());
        // The picture is saved as JPEG even though the source was PNG.
        assertEquals("image/jpeg", resolver.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.MediaColumns.MIME_TYPE));
        Bitmap jpeg = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        // The saved image keeps the source's size.
        assertEquals(32, jpeg.getWidth());
        assertEquals(24, jpeg.getHeight());
    }

    @Test
    public void readsAQrCodeAndCopiesIt() throws Exception {
        String text = "https://example.org/pay?id=42";
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 160, 160);
        Bitmap qr = Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888);
        // Each module of the code becomes a black or white pixel, giving a 160×160 image that a
        // decoder can read.
        for (int y = 0; y < 160; y++) {
            for (int x = 0; x < 160; x++) {
                qr.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        longPressInPage(pngDataUrl(qr));
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(options).clickOnItem(1);
        // The result dialog replaces the options dialog once scanning completes.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != options);

        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(text, shadowOf(result).getMessage().toString());
        // The positive button copies the decoded text to the clipboard.
        clickButton(DialogInterface.BUTTON_POSITIVE);
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(text, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
