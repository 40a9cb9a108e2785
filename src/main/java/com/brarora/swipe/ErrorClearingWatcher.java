package com.brarora.swipe;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Clears the error shown on a field as soon as the user edits its text.
 */
public class ErrorClearingWatcher implements TextWatcher {

    private EditText field;

    public ErrorClearingWatcher(EditText field) {
        this.field = field;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // This fires on every change, including text set in code, so an error has to be set after
        // the text it refers to.
        field.setError(null);
    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
