/*
 * One adapter class that MainActivity can hand to the splash screen, the activity-result API and
 * the HostCallback interface. The splash condition asks the activity whether the splash should
 * stay. The result callback casts each result to Boolean, the type a single-permission request
 * yields, and routes it by selector.
 */
package com.fenrofen.app;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.splashscreen.SplashScreen;

import callbacks.HostCallback;

public final class MainActivityCallback implements SplashScreen.KeepOnScreenCondition, ActivityResultCallback, HostCallback {
    public final int selector;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity mainActivity, int selector) {
        this.selector = selector;
        this.activity = mainActivity;
    }

    /**
     * Same answer for every selector: the splash stays while isSplashPending returns true.
     */
    @Override
    public boolean shouldKeepOnScreen() {
        return this.activity.isSplashPending();
    }

    @Override
    public void onActivityResult(Object obj) {
        // Selectors 1 to 3 are geolocation, camera and microphone; 0 and any other value go to the
        // image permission handler.
        switch (this.selector) {
            case 1:
                this.activity.onGeolocationPermissionResult((Boolean) obj);
                return;
            case 2:
                this.activity.onWebCameraPermissionResult((Boolean) obj);
                return;
            case 3:
                this.activity.onWebMicrophonePermissionResult((Boolean) obj);
                return;
            default:
                this.activity.onImagePermissionResult((Boolean) obj);
                return;
        }
    }
}
