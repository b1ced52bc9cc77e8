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
                FloatingButtonModule.invokeFinishApp(this.module, dialogInterface, i);
                return;
            case 1:
                FloatingButtonModule.invokeDeepClear(this.module, dialogInterface, i);
                return;
            case 2:
                FloatingButtonModule.invokeQuickClear(this.module, dialogInterface, i);
                return;
            default:
                FloatingButtonModule.invokeDeepClearConfirmed(this.module, dialogInterface, i);
                return;
        }
    }
}
