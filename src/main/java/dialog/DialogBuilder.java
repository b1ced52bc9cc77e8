package dialog;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import alert.AlertParams;

public class DialogBuilder {
    public final AlertParams params = new AlertParams();
    private final Context context;

    public DialogBuilder(Context context) {
        this.context = context;
    }

    public AlertDialog create() {
        return new AlertDialog.Builder(context)
                .setTitle(params.title)
                .setMessage(params.message)
                .setView(params.view)
                .setCancelable(params.cancelable)
                .setOnCancelListener(params.onCancelListener)
                .setPositiveButton(params.positiveButtonText, params.positiveButtonListener)
                .setNeutralButton(params.neutralButtonText, params.neutralButtonListener)
                .setNegativeButton(params.negativeButtonText, params.negativeButtonListener)
                .create();
    }
}
