package com.fenrofen.app;

import androidx.activity.result.ActivityResultCallback;

import callbacks.HostCallback;
import splash.SplashCondition;

public final class MainActivityCallback implements SplashCondition, ActivityResultCallback, HostCallback {
    public final int selector;
    public final MainActivity activity;

    public MainActivityCallback(MainActivity mainActivity, int selector) {
        this.selector = selector;
        this.activity = mainActivity;
    }

    @Override
    public boolean shouldKeepOnScreen() {
        return MainActivity.isSplashPending(this.activity);
    }

    @Override
    public void onActivityResult(Object obj) {
        switch (this.selector) {
            case 1:
                MainActivity.onGeolocationPermissionResult(this.activity, (Boolean) obj);
                return;
            case 2:
                MainActivity.onWebCameraPermissionResult(this.activity, (Boolean) obj);
                return;
            case 3:
                MainActivity.onWebMicrophonePermissionResult(this.activity, (Boolean) obj);
                return;
            default:
                MainActivity.onImagePermissionResult(this.activity, (Boolean) obj);
                return;
        }
    }
}
