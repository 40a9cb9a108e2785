/*
 * Runnable that dismisses one dialog when run; AppUtils.dismissDialog posts it so the dismissal
 * happens later on that looper.
 */
package com.brarora.core;

import android.support.v7.app.AppCompatDialog;

final class DismissDialogRunnable implements Runnable {
    private final AppCompatDialog dialog;

    private DismissDialogRunnable(AppCompatDialog dialog) {
        this.dialog = dialog;
    }

    static Runnable create(AppCompatDialog dialog) {
        return new DismissDialogRunnable(dialog);
    }

    @Override
    public void run() {
        dialog.dismiss();
    }
}
