/*
 * Routes a dialog button press to one FloatingButtonModule handler, chosen by the selector given
 * at construction, and passes on the dialog and the pressed button.
 */
package com.fenrofen.app;

import android.content.DialogInterface;

public final class FloatingButtonDialogListener implements DialogInterface.OnClickListener {
    public final int selector;
    public final FloatingButtonModule module;

    public FloatingButtonDialogListener(FloatingButtonModule module, int selector) {
        this.selector = selector;
        this.module = module;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // 0 finishes the app, 1 starts a deep clear and 2 a quick clear; 3 and every other value
        // run the confirmed deep clear.
        switch (this.selector) {
            case 0:
                this.module.invokeFinishApp(dialog, which);
                return;
            case 1:
                this.module.invokeDeepClear(dialog, which);
                return;
            case 2:
                this.module.invokeQuickClear(dialog, which);
                return;
            default:
                this.module.invokeDeepClearConfirmed(dialog, which);
                return;
        }
    }
}
