/*
 * Wraps one call into DownloadModule as a Runnable so it can be posted to a thread or handler,
 * carrying the module and the URL to act on.
 */
package com.fenrofen.app;

public final class DownloadTask implements Runnable {
    public final int selector;
    public final DownloadModule module;
    public final String url;

    public DownloadTask(DownloadModule module, String url, int selector) {
        this.selector = selector;
        this.module = module;
        this.url = url;
    }

    @Override
    public final void run() {
        // Selector 0 runs the main download handler; every other value runs the follow-up handler
        // with the same URL.
        switch (this.selector) {
            case 0:
                DownloadModule.handleDownloadTask(this.module, this.url);
                return;
            default:
                DownloadModule.handleDownloadFollowUp(this.module, this.url);
                return;
        }
    }
}
