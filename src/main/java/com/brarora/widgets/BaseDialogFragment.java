/*
 * Fragment-hosted dialog that always builds its dialog as a CustomBottomSheetDialog using the
 * fragment's context and theme.
 */
package com.brarora.widgets;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialogFragment;

public class BaseDialogFragment extends AppCompatDialogFragment {
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new CustomBottomSheetDialog(getContext(), getTheme());
    }
}
