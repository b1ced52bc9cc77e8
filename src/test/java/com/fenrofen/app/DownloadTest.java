/*
 * Tests the download path end to end. A local HTTP server serves one file, the WebView's download
 * listener is fired with its URL, and the test checks the toast, the MediaStore insert and the
 * bytes written. Bytes the app writes to the first Downloads row are captured in saved. Data URLs
 * sent through the page bridge are checked too, including that a page from another site only gets
 * one saved after it has started a blob download.
 */
package com.fenrofen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.provider.MediaStore;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class DownloadTest extends AppTestBase {
    private static final byte[] REPORT = "quarterly report".getBytes(StandardCharsets.UTF_8);

    private ShadowContentResolver resolver;
    private final ByteArrayOutputStream saved = new ByteArrayOutputStream();
    private HttpServer server;

    @Before
    public void startServer() throws Exception {
        resolver = shadowOf(activity.getContentResolver());
        // The tests expect the app's first insert to get row 1, so the bytes written to that row
        // collect in saved.
        resolver.registerOutputStream(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, 1), saved);

        // Port 0 lets the system choose a free port, which is read back when building the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/files/report", exchange -> {
            // This header supplies the file name the app should use.
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"report.txt\"");
            exchange.getResponseHeaders().add("Content-Type", "text/plain");
            exchange.sendResponseHeaders(200, REPORT.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(REPORT);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String download(String path) throws InterruptedException {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + path;
        // User agent, disposition and MIME type are blank, so the name and type must come from the
        // server's response.
        shadowOf(webView).getDownloadListener().onDownloadStart(url, "", "", "", 0);
        // The download finishes on a background thread, so the result is read from the toast once
        // it appears.
        return waitForToast();
    }

    private ContentValues onlyInsert() {
        assertEquals(1, resolver.getInsertStatements().size());
        return resolver.getInsertStatements().get(0).getContentValues();
    }

    @Test
    public void savesAServedFileUnderDownloadsWithItsName() throws Exception {
        assertEquals("已保存到下载目录：report.txt", download("/files/report"));
        ContentValues values = onlyInsert();
        assertEquals("report.txt", values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
        assertEquals("Download", values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
        assertArrayEquals(REPORT, saved.toByteArray());
    }

    @Test
    public void anHttpErrorSavesNothing() throws Exception {
        // No context handles /missing, so the server answers 404.
        assertEquals("下载失败", download("/missing"));
        assertTrue(resolver.getInsertStatements().isEmpty());
    }

    @Test
    public void savesADataUrlFromThePageAndReportsAnError() {
        MainActivity.JavaScriptInterface bridge = new MainActivity.JavaScriptInterface(activity);
        bridge.downloadBase64("error:Failed to fetch");
        assertEquals("下载失败", ShadowToast.getTextOfLatestToast());
        assertTrue(resolver.getInsertStatements().isEmpty());

        // The assertions below expect this payload to decode to REPORT.
        bridge.downloadBase64("data:text/plain;base64,cXVhcnRlcmx5IHJlcG9ydA==");
        assertTrue(onlyInsert().getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".txt"));
        assertArrayEquals(REPORT, saved.toByteArray());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("已保存到下载目录："));
    }

    @Test
    public void anotherSitesPageSavesOnlyTheBlobDownloadItStarted() {
        MainActivity.JavaScriptInterface bridge = new MainActivity.JavaScriptInterface(activity);
        // After another site's page loads, a data URL that the page did not start is turned away.
        webView.loadUrl("https://other.example/");
        bridge.downloadBase64("data:text/plain;base64,cXVhcnRlcmx5IHJlcG9ydA==");
        idle();
        assertTrue(resolver.getInsertStatements().isEmpty());

        // A blob link passing through the client first lets the next data URL be saved.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "blob:https://other.example/f1");
        bridge.downloadBase64("data:text/plain;base64,cXVhcnRlcmx5IHJlcG9ydA==");
        assertArrayEquals(REPORT, saved.toByteArray());
    }
}
