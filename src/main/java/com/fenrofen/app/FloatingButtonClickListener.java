package com.fenrofen.app;

import android.view.View;

public final class FloatingButtonClickListener implements View.OnClickListener {
    public final int selector;
    public final FloatingButtonModule module;

    public FloatingButtonClickListener(FloatingButtonModule module, int selector) {
        this.selector = selector;
        this.module = module;
    }

    @Override
    public final void onClick(View view) {
        switch (this.selector) {
            case 0:
                FloatingButtonModule.invokeReload(this.module, view);
                return;
            case 1:
                FloatingButtonModule.invokeLoadBaseUrl(this.module, view);
                return;
            case 2:
                FloatingButtonModule.invokeGoBack(this.module, view);
                return;
            case 3:
                FloatingButtonModule.invokeGoForward(this.module, view);
                return;
            case 4:
                FloatingButtonModule.invokeShowExitConfirmation(this.module, view);
                return;
            default:
                FloatingButtonModule.invokeClearAppCache(this.module, view);
                return;
        }
    }
}
