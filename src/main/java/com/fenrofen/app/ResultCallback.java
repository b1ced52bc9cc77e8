/*
 * Receives activity-result outputs and casts both the target and the result by selector: a
 * file-chooser ActivityResult, a multi-permission Map or a single-permission Boolean.
 */
package com.fenrofen.app;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

import java.util.Map;

public final class ResultCallback implements ActivityResultCallback {
    public final int selector;
    public final Object target;

    public ResultCallback(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void onActivityResult(Object obj) {
        // 0 and 1 need a FileUploadModule target and other values a DownloadModule; the result
        // type must match the contract the callback was registered with.
        switch (this.selector) {
            case 0:
                FileUploadModule.invokeFileChooserResult((FileUploadModule) this.target, (ActivityResult) obj);
                return;
            case 1:
                FileUploadModule.invokePermissionResult((FileUploadModule) this.target, (Map) obj);
                return;
            default:
                DownloadModule.onStoragePermissionResult((DownloadModule) this.target, (Boolean) obj);
                return;
        }
    }
}
