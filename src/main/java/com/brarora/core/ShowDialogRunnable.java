package com.brarora.core;

import android.support.v7.app.l;

final class ShowDialogRunnable implements Runnable {
    private final l dialog;

    private ShowDialogRunnable(l dialog) {
        this.dialog = dialog;
    }

    static Runnable create(l dialog) {
        return new ShowDialogRunnable(dialog);
    }

    @Override
    public void run() {
        dialog.show();
    }
}
