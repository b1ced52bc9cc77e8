/*
 * Defers a static MainActivity action and its string argument so they can be posted as a Runnable;
 * the selector chooses between running a blob script and handling a page Base64 download.
 */
package com.fenrofen.app;

public final class MainActivityTask implements Runnable {
    public final int selector;
    public final MainActivity activity;
    public final String data;

    public MainActivityTask(MainActivity activity, String data, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public final void run() {
        // 0 evaluates the blob script; every other value handles the Base64 download.
        switch (this.selector) {
            case 0:
                MainActivity.evaluateBlobScript(this.activity, this.data);
                return;
            default:
                MainActivity.JavaScriptInterface.handlePageBase64Download(this.activity, this.data);
                return;
        }
    }
}
