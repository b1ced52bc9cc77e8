package com.fenrofen.app;

public final class MainActivityTask implements Runnable {
    public final int selector;
    public final MainActivity activity;
    public final String url;

    public MainActivityTask(MainActivity mainActivity, String str, int selector) {
        this.selector = selector;
        this.activity = mainActivity;
        this.url = str;
    }

    @Override
    public final void run() {
        switch (this.selector) {
            case 0:
                MainActivity.evaluateBlobScript(this.activity, this.url);
                return;
            default:
                MainActivity.JavaScriptInterface.handleBase64Download2(this.activity, this.url);
                return;
        }
    }
}
