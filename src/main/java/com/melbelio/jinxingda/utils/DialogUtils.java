/*
 * Builds and shows an AlertDialog with a title, a message and up to two buttons in one call, and
 * returns the shown dialog so callers can dismiss it later.
 */
package com.melbelio.jinxingda.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class DialogUtils {

    /**
     * Shows a dialog with the given texts; a null button text leaves that button out.
     */
    public static AlertDialog showAlert(Context context, String title, String message,
                                        String positiveText, DialogInterface.OnClickListener positiveListener,
                                        String negativeText, DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context).setTitle(title).setMessage(message);
        if (positiveText != null) {
            builder.setPositiveButton(positiveText, positiveListener);
        }
        if (negativeText != null) {
            builder.setNegativeButton(negativeText, negativeListener);
        }
        // show() creates and displays the dialog in one step; a button with a null listener still
        // closes the dialog, because AlertDialog buttons dismiss it after the click.
        return builder.show();
    }
}
