/*
 * Packs one ImageProcessingModule call and its string argument into a Runnable, so it can go to
 * the executor or to a main-looper Handler; the string is a URL, a message or QR text, depending
 * on the selector.
 */
package com.fenrofen.app;

public final class ImageTask implements Runnable {
    public final int selector;
    public final ImageProcessingModule module;
    public final String url;

    public ImageTask(ImageProcessingModule module, String url, int selector) {
        this.selector = selector;
        this.module = module;
        this.url = url;
    }

    @Override
    public final void run() {
        // 0 shows a QR result, 1 scans, 2 shows a toast, 3 saves and 4 starts a scan; 5 and any
        // other value download and save from a URL.
        switch (this.selector) {
            case 0:
                this.module.forwardQRCodeResult(this.url);
                return;
            case 1:
                this.module.recognizeQRCodeTask(this.url);
                return;
            case 2:
                this.module.showToastOnMain(this.url);
                return;
            case 3:
                this.module.saveImageTask(this.url);
                return;
            case 4:
                this.module.recognizeQRCodeFrom(this.url);
                return;
            default:
                this.module.saveImageFromUrlTask(this.url);
                return;
        }
    }
}
