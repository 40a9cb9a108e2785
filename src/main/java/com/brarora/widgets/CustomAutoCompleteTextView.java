/*
 * Auto-complete text field that completes one token at a time, such as one entry in a
 * comma-separated list, and applies an app font chosen by an XML attribute. A tokenizer set
 * through setTokenizer drives filtering, validation and replacement. enoughToFilter and
 * performFiltering send only the token under the cursor to the adapter's filter, replaceText swaps
 * that token for the chosen suggestion, and performValidation walks every token from the end.
 * Without a tokenizer, filtering never starts.
 */
package com.brarora.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.method.QwertyKeyListener;
import android.util.AttributeSet;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.Filter;
import android.widget.MultiAutoCompleteTextView;

import com.brarora.R;

public class CustomAutoCompleteTextView extends AppCompatAutoCompleteTextView {
    /**
     * Font applied by loadTypeface; stays null when the typeface attribute has an unmapped value.
     */
    private Typeface typeface;
    /**
     * Splits the text into tokens; null until setTokenizer is called.
     */
    private MultiAutoCompleteTextView.Tokenizer tokenizer;

    /**
     * No attributes are read here, so no app font is applied.
     */
    public CustomAutoCompleteTextView(final Context context) {
        super(context);
    }

    public CustomAutoCompleteTextView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public CustomAutoCompleteTextView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
    }

    /**
     * Reads the font choice from the CustomFontView styleable, defaulting to 0 (regular) when the
     * attribute is absent, and recycles the array only after the font has been applied.
     */
    private void loadAttributes(final Context context, final AttributeSet attrs) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFontView);
        final String customFont = typedArray.getString(R.styleable.CustomFontView_customFont);
        final int typeface = typedArray.getInteger(R.styleable.CustomFontView_typeface, 0);
        loadTypeface(context, customFont, typeface);
        typedArray.recycle();
    }

    /**
     * Maps the typeface code to a font asset: 0 and 3 give regular, 1 bold, 2 semibold, 4 medium
     * and 5 light, while any other code leaves the field null. An exception while loading, such as
     * a missing asset, is printed and returns false before setTypeface runs.
     */
    private boolean loadTypeface(final Context context, final String customFont, final int typeface) {
        try {
            switch (typeface) {
                case 0:
                case 3:
                    if (this.typeface == null) {
                        this.typeface = Typeface.createFromAsset(context.getAssets(), getResources().getString(R.string.app_font_regular));
                    }
                    break;
                case 1:
                    if (this.typeface == null) {
                        this.typeface = Typeface.createFromAsset(context.getAssets(), getResources().getString(R.string.app_font_bold));
                    }
                    break;
                case 2:
                    if (this.typeface == null) {
                        this.typeface = Typeface.createFromAsset(context.getAssets(), getResources().getString(R.string.app_font_semibold));
                    }
                    break;
                case 4:
                    if (this.typeface == null) {
                        this.typeface = Typeface.createFromAsset(context.getAssets(), getResources().getString(R.string.app_font_medium));
                    }
                    break;
                case 5:
                    if (this.typeface == null) {
                        this.typeface = Typeface.createFromAsset(context.getAssets(), getResources().getString(R.string.app_font_light));
                    }
                    break;
            }
        } catch (final Exception e) {
            e.printStackTrace();
            return false;
        }
        setTypeface(this.typeface);
        return true;
    }

    /**
     * Filters just the given range and passes this view as the listener, so results reach the
     * standard completion popup; keyCode is not used.
     */
    protected void filterRange(final CharSequence charSequence, final int start, final int end, final int keyCode) {
        getFilter().filter(charSequence.subSequence(start, end), this);
    }

    @Override
    protected CharSequence convertSelectionToString(final Object obj) {
        // Expects suggestion items to be Strings and strips every "@", so "@name" is inserted as
        // "name".
        return ((String) obj).replace("@", "");
    }


    @Override
    public boolean enoughToFilter() {
        final Editable text = getText();
        final int selectionEnd = getSelectionEnd();
        if (selectionEnd < 0) {
            return false;
        }
        // Counts only the characters of the current token. With threshold 2 and a comma tokenizer,
        // the text "hi, ab" with the cursor at 6 has its token start at 4, giving 2, so filtering
        // proceeds.
        if (this.tokenizer == null || selectionEnd - this.tokenizer.findTokenStart(text, selectionEnd) < getThreshold()) {
            return false;
        }
        return true;
    }

    @Override
    public void onInitializeAccessibilityEvent(final AccessibilityEvent accessibilityEvent) {
        super.onInitializeAccessibilityEvent(accessibilityEvent);
        // Reports the MultiAutoCompleteTextView class name to accessibility services, matching the
        // token-based behaviour.
        accessibilityEvent.setClassName(MultiAutoCompleteTextView.class.getName());
    }

    @Override
    public void onInitializeAccessibilityNodeInfo(final AccessibilityNodeInfo accessibilityNodeInfo) {
        super.onInitializeAccessibilityNodeInfo(accessibilityNodeInfo);
        accessibilityNodeInfo.setClassName(MultiAutoCompleteTextView.class.getName());
    }

    @Override
    protected void performFiltering(final CharSequence charSequence, final int keyCode) {
        // enoughToFilter has already checked the tokenizer, so it is non-null on this path.
        if (enoughToFilter()) {
            final int selectionEnd = getSelectionEnd();
            final int start = this.tokenizer.findTokenStart(charSequence, selectionEnd);
            filterRange(charSequence, start, selectionEnd, keyCode);
            return;
        }
        // The token is too short or there is no tokenizer, so the popup is closed and a null
        // filter clears pending results.
        dismissDropDown();
        final Filter filter = getFilter();
        if (filter != null) {
            filter.filter(null);
        }
    }

    @Override
    public void performValidation() {
        final Validator validator = getValidator();
        if (validator != null && this.tokenizer != null) {
            int start;
            final Editable text = getText();
            int length = getText().length();
            // Walks the tokens from the end backwards, so each replacement only changes text at or
            // after start and leaves the offsets still to be visited unchanged.
            while (length > 0) {
                start = this.tokenizer.findTokenStart(text, length);
                final CharSequence subSequence = text.subSequence(start, this.tokenizer.findTokenEnd(text, start));
                if (TextUtils.isEmpty(subSequence)) {
                    // An empty token is removed together with whatever follows it up to length,
                    // such as a trailing separator.
                    text.replace(start, length, "");
                } else if (!validator.isValid(subSequence)) {
                    // An invalid token is replaced by the validator's fixed text, terminated again
                    // by the tokenizer.
                    text.replace(start, length, this.tokenizer.terminateToken(validator.fixText(subSequence)));
                }
                length = start;
            }
        }
    }

    @Override
    protected void replaceText(final CharSequence charSequence) {
        // Ends any input-method composition first so the replacement is not merged into a
        // composing span.
        clearComposingText();
        final int selectionEnd = getSelectionEnd();
        // Requires a tokenizer; the replaced token runs from its start up to the cursor.
        final int start = this.tokenizer.findTokenStart(getText(), selectionEnd);
        final Editable text = getText();
        // Records the typed text as replaced so QwertyKeyListener can restore it on a following
        // backspace.
        QwertyKeyListener.markAsReplaced(text, start, selectionEnd, TextUtils.substring(text, start, selectionEnd));
        text.replace(start, selectionEnd, this.tokenizer.terminateToken(charSequence));
    }

    public void setTokenizer(final MultiAutoCompleteTextView.Tokenizer tokenizer) {
        this.tokenizer = tokenizer;
    }

}
