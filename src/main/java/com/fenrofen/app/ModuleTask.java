/*
 * Runnable that calls a static handler on a target cast from Object, so one class can schedule
 * work for both DownloadModule and FileUploadModule.
 */
package com.fenrofen.app;

public final class ModuleTask implements Runnable {
    public final int selector;
    public final Object target;

    public ModuleTask(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void run() {
        // The target's runtime type must match the selector: 0 expects a DownloadModule and any
        // other value a FileUploadModule, or the cast throws ClassCastException.
        switch (this.selector) {
            case 0:
                DownloadModule.handlePendingDownload((DownloadModule) this.target);
                return;
            default:
                FileUploadModule.invokeTimeout((FileUploadModule) this.target);
                return;
        }
    }
}
