/*
 * A shared base for the Robolectric tests. Before each test it starts MainActivity and finds its
 * WebView. Its helpers drain the main looper, poll for results of background work, answer the
 * app's runtime permission requests and click buttons on the latest dialog. The tests run the main
 * looper by hand, so posted work only happens when a helper drains it.
 */
package com.fenrofen.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** MainActivity as the app starts it, with its WebView. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected MainActivity activity;
    protected WebView webView;

    @Before
    public void launch() {
        // Drives the activity through create, start and resume so that its views and WebView are
        // set up.
        activity = Robolectric.setupActivity(MainActivity.class);
        webView = activity.findViewById(R.id.webView);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Work that a module hands to its executor ends in a post to the main thread. */
    static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // Polls up to 250 times at 20 ms, about five seconds, and runs posted main-thread work
        // each time. On timeout it returns quietly, and the caller's assertion fails instead.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    static String waitForToast() throws InterruptedException {
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        // Null when no toast appeared within the wait.
        return ShadowToast.getTextOfLatestToast();
    }

    /** Answers the runtime permission request that the app made last, as the system does. */
    void answerPermissions(boolean granted) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        // Every permission in the request gets the same answer.
        Arrays.fill(results, granted ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).internalCallDispatchActivityResult(
                "@android:requestPermissions:", request.requestCode, Activity.RESULT_OK, answer);
        idle();
    }

    static void grant(String... permissions) {
        // Granted on the application, so later checks pass without any request being made.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
    }

    static void clickButton(int which) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be either AlertDialog type, depending on which builder made it.
        if (dialog instanceof androidx.appcompat.app.AlertDialog) {
            ((androidx.appcompat.app.AlertDialog) dialog).getButton(which).performClick();
        } else {
            ((android.app.AlertDialog) dialog).getButton(which).performClick();
        }
        idle();
    }
}
