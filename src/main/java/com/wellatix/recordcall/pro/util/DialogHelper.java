/*
 * Builds, but does not show, an alert dialog with a title, a message and an OK button, styled and
 * animated from app resources; returns null for a null context.
 */
package com.wellatix.recordcall.pro.util;

import android.content.Context;
import androidx.appcompat.app.AlertDialog;

import com.wellatix.recordcall.pro.R;

public class DialogHelper {
    public static AlertDialog createAlertDialog(Context context, String title, String message) {
        AlertDialog dialog = null;
        if (context != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
            // A null listener makes OK just close the dialog.
            builder.setTitle(title).setMessage(message).setPositiveButton(R.string.dialog_btn_ok, null);
            dialog = builder.create();
            if (dialog.getWindow() != null)
                dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        }
        return dialog;
    }
}
