/*
 * A dialog button listener that forwards its stored text, the clicked dialog and the button index
 * to the module's copyResultFromDialog, doing no work of its own.
 */
package com.fenrofen.app;

import android.content.DialogInterface;

public final class DialogTextListener implements DialogInterface.OnClickListener {
    public final int selector;
    public final ImageProcessingModule module;
    public final String text;

    public DialogTextListener(ImageProcessingModule module, int selector, String text) {
        this.selector = selector;
        this.module = module;
        this.text = text;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.module.copyResultFromDialog(this.text, dialog, which);
    }
}
