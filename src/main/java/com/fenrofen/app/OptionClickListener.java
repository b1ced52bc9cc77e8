/*
 * Dialog click listener whose untyped target is read by selector: an options list for image-menu
 * choices, or the MainActivity for the exit prompt.
 */
package com.fenrofen.app;

import android.content.DialogInterface;

import java.util.ArrayList;

public final class OptionClickListener implements DialogInterface.OnClickListener {
    public final int selector;
    public final Object target;

    public OptionClickListener(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // 0 requires the target to be the ArrayList of label/action pairs and any other value a
        // MainActivity; a mismatch throws ClassCastException.
        switch (this.selector) {
            case 0:
                ImageProcessingModule.runSelectedOption((ArrayList) this.target, dialog, which);
                return;
            default:
                ((MainActivity) this.target).onExitConfirmed(dialog, which);
                return;
        }
    }
}
