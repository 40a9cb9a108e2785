/*
 * Makes the circular image view from the hdodenhof library available as
 * com.brarora.widgets.CircleImageView; each constructor passes its arguments unchanged to the
 * matching superclass constructor.
 */
package com.brarora.widgets;

import android.content.Context;
import android.util.AttributeSet;

/**
 * Round avatar image, drawn by the hdodenhof CircleImageView it extends.
 */
public class CircleImageView extends de.hdodenhof.circleimageview.CircleImageView {

    public CircleImageView(Context context) {
        super(context);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
