/*
 * Lets one listener class serve several floating-menu views: each instance stores a selector and,
 * on click, forwards the clicked view to one FloatingButtonModule action.
 */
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
        // Mapping: 0 reloads, 1 loads the base URL, 2 goes back, 3 goes forward and 4 shows the
        // exit prompt; 5 and any other value clear the cache.
        switch (this.selector) {
            case 0:
                this.module.invokeReload(view);
                return;
            case 1:
                this.module.invokeLoadBaseUrl(view);
                return;
            case 2:
                this.module.invokeGoBack(view);
                return;
            case 3:
                this.module.invokeGoForward(view);
                return;
            case 4:
                this.module.invokeShowExitConfirmation(view);
                return;
            default:
                this.module.invokeClearAppCache(view);
                return;
        }
    }
}
