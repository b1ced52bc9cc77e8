package com.fenrofen.app;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class OptionClickListener implements android.content.DialogInterface.OnClickListener {
    public final int selector;
    public final Object target;

    public OptionClickListener(int i, Object target) {
        this.selector = i;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.selector) {
            case 0:
                ImageProcessingModule.runSelectedOption((ArrayList) this.target, dialogInterface, i);
                return;
            default:
                ((MainActivity) this.target).onExitConfirmed(dialogInterface, i);
                return;
        }
    }
}
