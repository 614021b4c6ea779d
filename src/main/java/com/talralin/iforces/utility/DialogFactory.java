package com.talralin.iforces.utility;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import com.talralin.iforces.R;

/**
 * Builds the app's simple message dialogs; the caller shows them.
 */
public class DialogFactory {

    public static Dialog createSimpleOkErrorDialog(Context context, String title, String message) {
        return createSimpleOkListenerDialog(context, title, message, null);
    }

    public static Dialog createGenericErrorDialog(Context context, String message) {
        return createSimpleOkErrorDialog(context, context.getString(R.string.dialog_error_title), message);
    }

    /**
     * The listener runs when OK is pressed; null just closes the dialog.
     */
    public static Dialog createSimpleOkListenerDialog(Context context, String title, String message,
                                                      DialogInterface.OnClickListener listener) {
        return new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .create();
    }
}
