/*
 * Tests the page's file chooser. The WebChromeClient must take the request and ask for upload
 * permissions if they are missing. It then opens a system chooser that offers the camera and
 * answers the page's callback with what was picked, a captured photo's URI, or null. The tests
 * also check that a new request answers an older pending one with null, and that an unanswered
 * request gets null after a timeout.
 */
package com.fenrofen.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class FileUploadTest extends AppTestBase {
    private static final Uri PHOTO = Uri.parse("content://media/external/images/1");
    private static final Uri VIDEO = Uri.parse("content://media/external/video/2");

    /** What the page's callback received: [] until it is called, then its value. */
    private static final class PageCallback implements android.webkit.ValueCallback<Uri[]> {
        Uri[][] received;

        @Override
        public void onReceiveValue(Uri[] value) {
            // Wrapped in a one-element array so that a null answer can be told apart from no call
            // at all.
            received = new Uri[][]{value};
        }
    }

    /**
     * Asks for several images, with capture off.
     */
    private static final WebChromeClient.FileChooserParams IMAGES = new WebChromeClient.FileChooserParams() {
        @Override public int getMode() { return MODE_OPEN_MULTIPLE; }
        @Override public String[] getAcceptTypes() { return new String[]{"image/*"}; }
        @Override public boolean isCaptureEnabled() { return false; }
        @Override public CharSequence getTitle() { return null; }
        @Override public String getFilenameHint() { return null; }
        @Override public Intent createIntent() { return null; }
    };

    private PageCallback showChooser() {
        PageCallback callback = new PageCallback();
        // True means the client has taken charge of the callback.
        assertTrue(shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, callback, IMAGES));
        idle();
        return callback;
    }

    /** Shows the chooser with the permissions granted and a camera app installed, then answers it. */
    private Uri[] choose(int resultCode, Intent data) {
        PageCallback callback = showChooser();
        // The chooser must carry the camera capture intent as its first extra choice.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        Parcelable[] initial = chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, ((Intent) initial[0]).getAction());
        assertNull(callback.received);
        // Delivers the result as the system would when the chooser closes.
        shadowOf(activity).receiveResult(chooser.intent, resultCode, data);
        idle();
        return callback.received[0];
    }

    @Test
    public void theChooserAnswersWhatWasPicked() {
        // Granted up front so that no permission request stands between the page's request and the
        // chooser.
        grant(Manifest.permission.CAMERA, Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new android.content.pm.ActivityInfo();
        camera.activityInfo.packageName = "org.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers a camera app so that the capture intent resolves.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        assertArrayEquals(new Uri[]{PHOTO}, choose(Activity.RESULT_OK, new Intent().setData(PHOTO)));

        Intent both = new Intent();
        both.setClipData(new ClipData("picked", new String[]{"image/*"}, new ClipData.Item(PHOTO)));
        both.getClipData().addItem(new ClipData.Item(VIDEO));
        assertArrayEquals(new Uri[]{PHOTO, VIDEO}, choose(Activity.RESULT_OK, both));

        // RESULT_OK with no data means the camera took the photo, so the answer is the file URI
        // the app prepared for it.
        Uri[] captured = choose(Activity.RESULT_OK, null);
        // The file name, which starts with JPEG_, varies per call and is cut off before comparing.
        assertEquals("content://com.fenrofen.app.provider/pictures", captured[0].toString().replaceAll("/JPEG_.*", ""));

        // Cancelling answers null.
        assertNull(choose(Activity.RESULT_CANCELED, null));
    }

    @Test
    public void permissionsAreAskedForFirst() {
        // Nothing is granted here, so showing the chooser first asks for permissions.
        PageCallback denied = showChooser();
        answerPermissions(false);
        assertNull(denied.received[0]);
        assertEquals("权限被拒绝", ShadowToast.getTextOfLatestToast());

        showChooser();
        answerPermissions(true);
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
    }

    @Test
    public void anUnansweredRequestEndsInNull() {
        PageCallback first = showChooser();
        PageCallback second = showChooser();
        // A second request answers the first, still pending, with null.
        assertNull(first.received[0]);
        assertNull(second.received);
        // Fifteen seconds of looper time pass with no answer, so the pending request gets null.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
        assertNull(second.received[0]);
    }
}
