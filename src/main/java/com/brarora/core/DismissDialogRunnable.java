package com.brarora.core;

import android.support.v7.app.l;

final class DismissDialogRunnable implements Runnable {
    private final l dialog;

    private DismissDialogRunnable(l dialog) {
        this.dialog = dialog;
    }

    static Runnable create(l dialog) {
        return new DismissDialogRunnable(dialog);
    }

    @Override
    public void run() {
        dialog.dismiss();
    }
}
