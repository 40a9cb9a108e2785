package com.brarora.widgets;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * Password field with an eye icon at its end; a tap on the icon shows or hides the password.
 */
public class ShowHidePasswordEditText extends CustomEditText {

    private boolean passwordVisible;

    public ShowHidePasswordEditText(final Context context) {
        super(context);
        init();
    }

    public ShowHidePasswordEditText(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ShowHidePasswordEditText(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // The icon goes in the end (right) slot, index 2 of getCompoundDrawables, which the rest
        // of the class reads.
        setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_view, 0);
        setPasswordVisible(false);
    }

    /**
     * Swaps the transformation rather than the input type, so the field keeps its font, and puts
     * the cursor back where it was.
     */
    private void setPasswordVisible(boolean visible) {
        passwordVisible = visible;
        // getSelectionEnd is -1 when there is no selection, and then none is restored.
        int selection = getSelectionEnd();
        setTransformationMethod(visible ? null : PasswordTransformationMethod.getInstance());
        if (selection >= 0) setSelection(selection);
        Drawable toggle = getCompoundDrawables()[2];
        // mutate keeps the alpha change off other users of the shared system drawable. Half alpha
        // marks the hidden state.
        if (toggle != null) toggle.mutate().setAlpha(visible ? 255 : 128);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Drawable toggle = getCompoundDrawables()[2];
        // A touch released over the icon toggles; the event still goes to the field so pending
        // long-press handling ends as usual.
        if (toggle != null && event.getAction() == MotionEvent.ACTION_UP
                && event.getX() >= getWidth() - getPaddingRight() - toggle.getBounds().width()) {
            setPasswordVisible(!passwordVisible);
        }
        return super.onTouchEvent(event);
    }
}
