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
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.selector) {
            case 0:
                this.module.invokeFinishApp(dialogInterface, i);
                return;
            case 1:
                this.module.invokeDeepClear(dialogInterface, i);
                return;
            case 2:
                this.module.invokeQuickClear(dialogInterface, i);
                return;
            default:
                this.module.invokeDeepClearConfirmed(dialogInterface, i);
                return;
        }
    }
}
