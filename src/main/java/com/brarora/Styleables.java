package com.brarora;

// Names the styleable (res/values/attrs.xml) that the Custom* widgets read their font attributes from.
public final class Styleables {
    public static final class Attrs {
        public static final int[] app = R.styleable.CustomFontView;
    }
}
