package com.belbezo.android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface.OnCancelListener;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

/**
 * Borderless progress dialog: a turning spinner above a message, shown at the screen's centre.
 */
public class ProgressHUD extends Dialog {

    public ProgressHUD(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Creates and shows the dialog. The spinner turns whether or not the task is indeterminate.
     */
    public static ProgressHUD show(Context context, CharSequence message, boolean indeterminate,
            boolean cancelable, OnCancelListener cancelListener) {
        ProgressHUD dialog = new ProgressHUD(context, R.style.ProgressHUD);
        // Content must be set before findViewById, which only searches the set layout and would
        // return null here.
        dialog.setContentView(R.layout.progress_hud);
        ((TextView) dialog.findViewById(R.id.message)).setText(message);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        // Started before show; the animation begins once the view is first drawn.
        dialog.findViewById(R.id.spinnerImageView).startAnimation(
                AnimationUtils.loadAnimation(context, R.anim.spinner));
        dialog.show();
        return dialog;
    }
}
