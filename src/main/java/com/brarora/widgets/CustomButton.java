/*
 * Button that loads one of the app's font assets, picked by an XML typeface code, and applies it
 * when built from a layout.
 */
package com.brarora.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.brarora.R;

public class CustomButton extends AppCompatButton {
    /**
     * Loaded font; stays null for an unmapped code or a failed load.
     */
    private Typeface typeface;

    /**
     * There are no attributes here, so the default typeface is kept.
     */
    public CustomButton(final Context context) {
        super(context);
    }

    public CustomButton(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(context, attrs);
    }

    public CustomButton(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(context, attrs);
    }

    /**
     * Reads the CustomFontView attributes, defaulting the typeface code to 0 (regular), and
     * recycles the array once the font has been applied.
     */
    private void loadAttributes(final Context context, final AttributeSet attrs) {
        final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomFontView);
        final String customFont = typedArray.getString(R.styleable.CustomFontView_customFont);
        final int typeface = typedArray.getInteger(R.styleable.CustomFontView_typeface, 0);
        loadTypeface(context, customFont, typeface);
        typedArray.recycle();
    }

    /**
     * Loads only while the field is null, which always holds during construction. Codes 0 and 3
     * map to regular, 1 bold, 2 semibold, 4 medium and 5 light.
     */
    private boolean loadTypeface(final Context context, final String customFont, final int typeface) {
        try {
            if (this.typeface == null) {
                switch (typeface) {
                    case 0:
                    case 3:
                        this.typeface = Typeface.createFromAsset(context.getAssets(), getResources().getString(R.string.app_font_regular));
                        break;
                    case 1:
                        this.typeface = Typeface.createFromAsset(context.getAssets(), getResources().getString(R.string.app_font_bold));
                        break;
                    case 2:
                        this.typeface = Typeface.createFromAsset(context.getAssets(), getResources().getString(R.string.app_font_semibold));
                        break;
                    case 4:
                        this.typeface = Typeface.createFromAsset(context.getAssets(), getResources().getString(R.string.app_font_medium));
                        break;
                    case 5:
                        this.typeface = Typeface.createFromAsset(context.getAssets(), getResources().getString(R.string.app_font_light));
                        break;
                }
            }
        } catch (final Exception e) {
            // A missing asset or resource is printed and returns false without calling
            // setTypeface, so the button keeps its default font.
            e.printStackTrace();
            return false;
        }
        // For an unmapped code such as 7, the field is still null and null is passed, so the text
        // uses the default typeface.
        setTypeface(this.typeface);
        return true;
    }
}
