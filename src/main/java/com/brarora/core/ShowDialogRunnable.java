/*
 * Runnable that shows one dialog when run; AppUtils.showDialog posts it so the dialog appears
 * later on that looper.
 */
package com.brarora.core;

import android.support.v7.app.AppCompatDialog;

final class ShowDialogRunnable implements Runnable {
    private final AppCompatDialog dialog;

    private ShowDialogRunnable(AppCompatDialog dialog) {
        this.dialog = dialog;
    }

    static Runnable create(AppCompatDialog dialog) {
        return new ShowDialogRunnable(dialog);
    }

    @Override
    public void run() {
        dialog.show();
    }
}
